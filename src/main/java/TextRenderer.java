/*
 * Runs the title sequence and the nested menu of the game on a full-screen canvas, and draws text
 * with a bitmap font over tiled boxes. The constructor reads the string tables and the menu
 * matrices from two resource files. It then starts a worker thread that loads images, asks about
 * music, shows splash images and runs the menu loop until an entry leaves the menu, after which it
 * hands over to another screen through midlet.showScreen. Key events only record input in
 * pendingKey, action and actionPending, and the worker consumes it, so those fields are shared by
 * the event thread and the worker. paint chooses what to draw from state, and every menu table is
 * indexed as [node][entry].
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TextRenderer extends Canvas
{
    /**
     * Paired by index with keyTextIds in fillHelp, so both need the same length.
     */
    public static final String[] keyLabels = {"4", "6", "2", "1"};

    /**
     * Owning application: its static settings are read and saved here, and its showScreen replaces
     * this canvas.
     */
    midlet midlet;

    /**
     * Screen size taken once full-screen mode is on and kept current by sizeChanged; the layout in
     * paint is computed from these.
     */
    int width, height;

    /**
     * Small system font from the static block; paint centers the loading line with its height.
     */
    public static Font font;

    public static int fontHeight;

    /**
     * Drawn centered behind the music prompt in state 10; it is loaded only while the intro has
     * not run yet.
     */
    public Image logoImage;

    /**
     * Selects what paint draws: 0 loading line, 1 menu over splashImage, 2 splash or about, 10
     * music prompt; 3 marks help, and -1 and other values fall to the black default.
     */
    int state;

    /**
     * Counted down by one on each menu loop pass while it is positive.
     */
    int timer;

    /**
     * Visible row number highlighted in the current node, kept from 0 to total(menuNode) - 1 by
     * handleAction.
     */
    int cursor;

    /**
     * Menu node on screen, used as the first index into every menu table; node 0 is the top menu.
     */
    int menuNode;

    /**
     * Soft key latch read by handlePending: 1 left, 2 right, -1 none.
     */
    int pendingKey;

    /**
     * Set by keyPressed and cleared by the worker before it acts, so each key press is handled at
     * most once.
     */
    boolean actionPending;

    /**
     * Game action code from LevelCanvas.mapKeyToAction: 2 or 4 up, 6 or 8 down, 5 select.
     */
    int action;

    /**
     * Set by menu code 5; the worker then skips the remaining intro steps and ends the
     * application.
     */
    boolean exitRequested;

    /**
     * The worker's menu loop keeps handling input while this is true; clearing it leaves the
     * canvas.
     */
    boolean inMenu;

    /**
     * Music prompt choice: 0 is the upper row (texts[25]), 1 the lower row (texts[26]), which
     * turns music off.
     */
    int selectedOption;

    /**
     * Font sheet that every glyph is cut from, at rectangles given by glyphMetrics.
     */
    public static Image fontImage;

    /**
     * Image drawn centered in states 1 and 2: the numbered splashes during the intro and then the
     * menu background.
     */
    Image splashImage;

    Thread thread;

    /**
     * Strings from txt.bin, indexed by the byte ids in labelIds, headerIds and keyTextIds.
     */
    public static String[] texts;

    /**
     * Index into texts of each entry's label.
     */
    private byte[][] labelIds;

    /**
     * Visible rows that each entry takes; a 0 hides the entry, and the running totals turn a
     * visible row number into an entry in findIndex.
     */
    private byte[][] itemCounts;

    /**
     * Entry of the target node whose first visible row becomes the cursor after this entry is
     * selected.
     */
    private byte[][] rowIndex;

    /**
     * Node shown after this entry is selected.
     */
    private byte[][] nextNodes;

    /**
     * Code that handleAction runs when this entry is selected.
     */
    private byte[][] actionCodes;

    /**
     * Index into texts of the description for the key label at the same position in keyLabels.
     */
    private final byte[] keyTextIds = {21, 22, 20, 23};

    /**
     * Index into texts of each node's title, indexed by menuNode.
     */
    private byte[] headerIds;

    /**
     * Tile for drawTiled; being static, it stays loaded for later instances.
     */
    public static Image bgImage;

    /**
     * Characters present in the font sheet; a character's position is its row in glyphMetrics.
     */
    public static char[] glyphChars;

    /**
     * Per glyph, as drawText uses it: [0] sheet x, [1] sheet y, [2] width, [3] height, [4] spacing
     * added to the advance, [5] vertical offset.
     */
    public static byte[][] glyphMetrics;

    /**
     * VolumeControl levels for music levels 1 to 3, looked up at musicLevel - 1.
     */
    public static int[] volumeLevels;

    /**
     * MIDI player built by loadMidi; it is null before then and after stopPlayer.
     */
    Player player;

    /**
     * Cleared when the music prompt is confirmed, which ends the prompt loop.
     */
    boolean running;

    /**
     * Resets every field, takes the screen size in full-screen mode, loads the data files and
     * starts the worker thread. The constructor returns at once while the thread drives this
     * screen, and a load error is swallowed, so any table that was not read stays null.
     */
    public TextRenderer(final midlet midlet)
    {
        logoImage = null;
        headerIds = new byte[]{13, 1, 12, 2, 11, 3, 2, 44, 45,
                32};
        labelIds = null;
        itemCounts = null;
        rowIndex = null;
        nextNodes = null;
        actionCodes = null;
        this.midlet = null;
        timer = 0;
        exitRequested = false;
        splashImage = null;
        state = 0;
        inMenu = false;
        cursor = 0;
        menuNode = 0;
        actionPending = false;
        pendingKey = -1;
        running = true;
        selectedOption = 0;
        this.midlet = midlet;
        // Full-screen mode must be on before getWidth and getHeight are read, so that the sizes
        // cover the whole display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        try
        {
            loadData();
        } catch (Exception e)
        {
        }
        // Entry 1 of node 2 is given no rows, so findIndex, total and paint all skip it.
        itemCounts[2][1] = 0;
        thread = new Thread()
        {
            // Set in the instance initializer at the end of this class, which runs before start.
            private final TextRenderer owner;
            private final midlet app;

            public final void run()
            {
                // The first paint uses state 0 and shows the loading line texts[29] while the
                // images load.
                owner.repaintNow();
                if (bgImage == null)
                {
                    try
                    {
                        bgImage = Image.createImage("/d.png");
                    } catch (Exception ignored)
                    {
                    }
                }
                try
                {
                    if (fontImage == null)
                    {
                        fontImage = Image.createImage("/font.png");
                    }
                } catch (Exception ignored)
                {
                }
                try
                {
                    if (owner.logoImage == null && !app.introDone)
                    {
                        owner.logoImage = Image.createImage("/logo.png");
                    }
                } catch (Exception ignored)
                {
                }
                // With startNextLevel set, the whole intro and menu are skipped. Resources are
                // released and screen 0 is shown.
                if (!midlet.startNextLevel)
                {
                    boolean showInfo;

                    owner.state = 0;
                    owner.splashImage = null;
                    // The stored settings and progress are needed below, so the record is loaded
                    // first.
                    midlet.loadRecord();
                    // With no saved progress, entry 1 of the top menu is hidden, and entry 0 leads
                    // to node 7 with code 1, so selecting it leaves the menu for screen 0.
                    if (midlet.progress == 0)
                    {
                        TextRenderer.getCounts(owner)[0][1] = 0;
                        TextRenderer.getNext(owner)[0][0] = 7;
                        TextRenderer.getActions(owner)[0][0] = 1;
                    }
                    // With progress 1 the menu opens on visible row 1 instead of row 0.
                    if (midlet.progress == 1)
                    {
                        owner.cursor = 1;
                    }
                    if (!owner.exitRequested)
                    {
                        // The player is created before the prompt so that the choice can start it
                        // straight away.
                        TextRenderer.initMusic(owner);
                        if (!app.introDone)
                        {
                            optionLoop:
                            {
                                // State 10 shows the music prompt; a stored music level of 0
                                // preselects the lower row, which means off.
                                owner.state = 10;
                                if (midlet.musicLevel == 0)
                                {
                                    owner.selectedOption = 1;
                                }
                                // Polls every 100 ms: action 2 moves up, 8 moves down, 5 confirms,
                                // and the choice stays within 0 and 1.
                                do
                                {
                                    if (!owner.running)
                                    {
                                        break optionLoop;
                                    }
                                    if (owner.actionPending)
                                    {
                                        owner.actionPending = false;
                                        switch (owner.action)
                                        {
                                            case 2:
                                                owner.selectedOption--;
                                                if (owner.selectedOption < 0)
                                                {
                                                    owner.selectedOption = 0;
                                                }
                                                break;

                                            case 8:
                                                owner.selectedOption++;
                                                if (owner.selectedOption > 1)
                                                {
                                                    owner.selectedOption = 1;
                                                }
                                                break;

                                            case 5:
                                                owner.running = false;
                                                // The lower row turns music off. The upper row
                                                // switches it on at level 1 only when it was off, so
                                                // a stored level of 2 or 3 is kept. The choice is
                                                // saved at once.
                                                if (owner.selectedOption == 1)
                                                {
                                                    midlet.musicLevel = 0;
                                                } else if (midlet.musicLevel == 0)
                                                {
                                                    midlet.musicLevel = 1;
                                                }
                                                midlet.saveRecord();
                                                break;
                                        }
                                    }
                                    owner.repaintNow();
                                    try
                                    {
                                        Thread.sleep(100L);
                                    } catch (Exception ignored)
                                    {
                                    }
                                } while (true);
                            }
                        }
                        try
                        {
                            if (midlet.musicLevel != 0)
                            {
                                TextRenderer.startMusic(owner);
                            }
                        } catch (Exception ignored)
                        {
                        }
                    }
                    if (!app.introDone)
                    {
                        // Shows splash0.png to splash2.png for up to 100 × 20 ms = 2 s each; a
                        // missing image is skipped, and a key press or exit request ends the whole
                        // series.
                        for (int i = 0; i < 3; i++)
                        {
                            boolean skipped = false;
                            owner.splashImage = null;
                            try
                            {
                                owner.splashImage = Image.createImage("/splash" + Integer.toString(i) + ".png");
                            } catch (Exception ignored)
                            {
                            }
                            if (owner.splashImage != null)
                            {
                                owner.state = 2;
                                owner.repaintNow();
                                for (int j = 0; j < 100; j++)
                                {
                                    if (!owner.actionPending && !owner.exitRequested)
                                    {
                                        try
                                        {
                                            Thread.sleep(20L);
                                        } catch (Exception ignored)
                                        {
                                        }
                                    } else
                                    {
                                        // The key is used up here so that it does not also act in
                                        // the menu.
                                        owner.actionPending = false;
                                        skipped = true;
                                        break;
                                    }
                                }
                            }
                            if (skipped)
                            {
                                break;
                            }
                        }
                    }
                    if (!owner.exitRequested)
                    {
                        try
                        {
                            // splash.png stays in splashImage as the background of the menu in
                            // state 1.
                            owner.splashImage = Image.createImage("/splash.png");
                        } catch (Exception ignored)
                        {
                        }
                        owner.repaintNow();
                    }
                    if (!app.introDone && !owner.exitRequested)
                    {
                        // The 50 × 100 ms = 5 s title wait runs once per application run, because
                        // introDone stays set on the midlet; any key cuts it short.
                        app.introDone = true;
                        int l = 0;
                        while (l < 50)
                        {
                            try
                            {
                                Thread.sleep(100L);
                            } catch (Exception ignored)
                            {
                            }
                            if (!owner.actionPending && !owner.exitRequested)
                            {
                                l++;
                            } else
                            {
                                owner.actionPending = false;
                                break;
                            }
                        }
                    }
                    if (!owner.exitRequested)
                    {
                        owner.inMenu = true;
                        // A soft key pressed during the intro is dropped so that it cannot select
                        // a menu row.
                        owner.pendingKey = -1;
                        owner.state = 1;
                    }
                    // Each pass turns a soft key into an action first, then handles at most one
                    // action; with no action it sleeps 50 ms. The screen is repainted on every
                    // pass.
                    while (true)
                    {
                        if (owner.inMenu)
                        {
                            if (owner.pendingKey >= 0)
                            {
                                owner.handlePending();
                            }
                            if (owner.actionPending)
                            {
                                owner.actionPending = false;
                                owner.handleAction();
                            } else
                            {
                                try
                                {
                                    Thread.sleep(50L);
                                } catch (Exception ignored)
                                {
                                }
                            }
                            owner.repaintNow();
                            if (owner.timer > 0)
                            {
                                owner.timer--;
                            }
                        } else
                        {
                            // However the menu was left, music is stopped and the tables are freed
                            // before the next screen is built.
                            TextRenderer.stopMusic(owner);
                            owner.release();
                            if (owner.exitRequested)
                            {
                                try
                                {
                                    app.exitApp();
                                } catch (Exception ignored)
                                {
                                }
                                return;
                            }
                            showInfo = false;
                            // States 2 (about) and 3 (help) have filled the InfoScreen buffers, so
                            // screen 2 shows them; any other exit clears the buffers and texts and
                            // goes to screen 0.
                            switch (owner.state)
                            {
                                case 2:
                                case 3:
                                    showInfo = true;
                                    break;
                            }

                            if (showInfo)
                            {
                                app.showScreen(2);
                                return;
                            }
                            owner.state = 0;
                            InfoScreen.textBuffer.setLength(0);
                            InfoScreen.titleBuffer.setLength(0);
                            // State -1 falls to the default branch of paint, which draws a black
                            // screen.
                            owner.state = -1;
                            TextRenderer.texts = null;
                            app.showScreen(0);
                            return;
                        }
                    }
                }
                // The flag is cleared so that the next menu canvas runs the full sequence again.
                midlet.startNextLevel = false;
                InfoScreen.textBuffer.setLength(0);
                InfoScreen.titleBuffer.setLength(0);
                owner.state = -1;
                TextRenderer.texts = null;
                TextRenderer.stopMusic(owner);
                owner.release();
                System.gc();
                try
                {
                    // Waits 400 ms after the collection before the level screen is created.
                    sleep(400L);
                } catch (Exception ignored)
                {
                }
                app.showScreen(0);
            }

            {
                // Runs as part of construction, before start, and captures the outer canvas and
                // the midlet.
                this.owner = TextRenderer.this;
                this.app = midlet;
            }
        };
        thread.start();
    }

    /**
     * Drops the logo, splash and menu tables so they can be collected; after this the menu cannot
     * be painted or selected. Static data such as texts, fontImage and bgImage stays.
     */
    public final void release()
    {
        logoImage = null;
        labelIds = null;
        itemCounts = null;
        rowIndex = null;
        nextNodes = null;
        actionCodes = null;
        splashImage = null;

    }

    /**
     * Returns the entry whose running row total first reaches targetIndex + 1, or -1 when the node
     * has fewer rows. Example with counts {1, 0, 1}: row 0 gives entry 0; row 1 reaches a total of
     * 2 only at entry 2, so the hidden entry 1 is skipped.
     */
    private int findIndex(int targetIndex, int row)
    {
        int total = 0;
        for (int i = 0; i < itemCounts[row].length; i++)
        {
            total += itemCounts[row][i];
            if (total == targetIndex + 1)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Visible rows before entry index, which is the cursor position of that entry; with counts {1,
     * 0, 1}, index 2 gives 1.
     */
    private int sumBefore(int index, int row)
    {
        int total = 0;
        for (int i = 0; i < index; i++)
        {
            total += itemCounts[row][i];
        }
        return total;
    }

    /**
     * Number of visible rows in a node.
     */
    private int total(int row)
    {
        int total = 0;
        for (int i = 0; i < itemCounts[row].length; i++)
        {
            total += itemCounts[row][i];
        }
        return total;
    }

    public final void paint(Graphics gra)
    {
        // drawText leaves the clip on its last glyph, so the clip is widened to the full screen
        // first.
        gra.setClip(0, 0, width, height);
        gra.setFont(font);
        switch (state)
        {
            case 0:
                gra.setColor(0, 0, 0);
                gra.fillRect(0, 0, width, height);
                gra.setColor(255, 255, 255);
                gra.setFont(font);
                if (texts != null)
                {
                    // Anchor 0x11 is HCENTER | TOP, and the y value centers one line of fontHeight
                    // vertically.
                    gra.drawString(texts[29], width / 2, (height - fontHeight) / 2, 0x11);
                }
                break;

            case 2:
                gra.setColor(0, 0, 0);
                gra.fillRect(0, 0, width, height);
                if (splashImage != null)
                {
                    gra.setColor(0, 0, 0);
                    gra.drawRect(0, 0, width - 1, height - 1);
                    // Anchor 0x03 is HCENTER | VCENTER, so the image is centered on the screen.
                    gra.drawImage(splashImage, width / 2, height / 2, 0x03);
                }
                return;

            case 1:
                gra.setColor(0, 0, 0);
                gra.fillRect(0, 0, width, height);
                if (splashImage != null)
                {
                    gra.setColor(0, 0, 0);
                    gra.drawRect(0, 0, width - 1, height - 1);
                    gra.drawImage(splashImage, width / 2, height / 2, 0x03);
                }
                if (inMenu)
                {
                    gra.setFont(font);
                    int itemTotal = total(menuNode);
                    // Outside node 0 the rows move down one line, below the title.
                    int rowOffset = 1;
                    if (menuNode == 0)
                    {
                        rowOffset = 0;
                    }
                    int lineCount = Math.min(rowOffset + itemTotal, 8);
                    gra.setClip(0, 0, width, height);
                    gra.setColor(0xFF614112);
                    // Example: a node other than 0 with 3 rows gives lineCount 4 and 4 × 16 + 4 +
                    // 0 + 16 = 84 pixels; node 0 with 3 rows gives 3 × 16 + 4 + 4 + 16 = 72.
                    int boxHeight = lineCount * 16 + 4 + (1 - rowOffset) * 16 / 4 + 16;
                    drawTiled(gra, 12, 84, width - 24, boxHeight);
                    // first visible row, at most 7 rows are shown
                    int firstRow = cursor - 2;
                    // The window keeps the cursor third from the top where possible; with 10 rows
                    // and the cursor on row 9, cursor - 2 = 7 is pulled back to 3, showing rows 3
                    // to 9.
                    if (firstRow + 7 > itemTotal)
                    {
                        firstRow = itemTotal - 7;
                    }
                    if (firstRow < 0)
                    {
                        firstRow = 0;
                    }
                    drawText(texts[headerIds[menuNode]], 24, 92, gra, true);
                    for (int l = 0; l < itemTotal; l++)
                    {
                        if (l < firstRow)
                        {
                            continue;
                        }
                        if (l - firstRow >= 7)
                        {
                            break;
                        }
                        // Turns the visible row number into the entry index used for the label.
                        int item = findIndex(l, menuNode);
                        if (cursor == l)
                        {
                            drawText("*", 20, 92 + (l + rowOffset - firstRow) * 16 + 4, gra, true);
                            // The right star ends 20 pixels from the edge, using the width of
                            // glyph 0.
                            drawText("*", width - 20 - glyphMetrics[0][2], 92 + (l + rowOffset - firstRow) * 16 + 4, gra, true);
                        }
                        // Row l is drawn at y = 92 + (l + rowOffset - firstRow) × 16 + 4, one
                        // 16-pixel line per row.
                        drawText(texts[labelIds[menuNode][item]], 40, 92 + (l + rowOffset - firstRow) * 16 + 4, gra, true);
                    }
                }
                break;

            case 10:
                gra.setColor(0, 0, 0);
                gra.fillRect(0, 0, width, height);
                gra.setColor(255, 255, 255);
                if (logoImage != null)
                {
                    gra.drawImage(logoImage, width / 2, height / 2, 0x03);
                }
                // A 64-pixel box near the bottom holds the question texts[17] and the two choices.
                drawTiled(gra, 2, (((height - 32) - 16) - 16), width - 4, 64);
                drawText(texts[17], 14, (height - 48) - 8, gra, true);
                if (selectedOption == 0)
                {
                    gra.setColor(255, 255, 0);
                } else
                {
                    gra.setColor(255, 255, 255);
                }
                // The star's y is height - 40 for choice 0 and height - 24 for choice 1, which
                // matches the y of the two choice lines.
                drawText("*", 20, height - (2 - selectedOption) * 16 - 8, gra, true);
                int firstEnd = drawText(texts[25], 40, (height - 32) - 8, gra, true);
                int secondEnd = drawText(texts[26], 40, (height - 16) - 8, gra, true);
                // drawText returns the end x of each line, so the right star sits 20 pixels past
                // the wider choice, less one glyph width.
                drawText("*", 20 + Math.max(secondEnd, firstEnd) - glyphMetrics[0][2], height - (2 - selectedOption) * 16 - 8, gra, true);

                break;

            default:
                // Clears the whole screen, plus one extra pixel row.
                gra.setClip(0, 0, getWidth(), getHeight() + 1);
                gra.setColor(0, 0, 0);
                gra.fillRect(0, 0, getWidth(), getHeight() + 1);
                break;
        }
    }

    /**
     * Runs on the event thread and only records input for the worker to handle.
     */
    public final void keyPressed(int keyCode)
    {
        // soft keys
        if (keyCode == -6)
        {
            pendingKey = 1;
        }
        if (keyCode == -7)
        {
            pendingKey = 2;
        }
        // LevelCanvas.mapKeyToAction returns -99999 for keys without an action, and that clears
        // any pending action; a soft key can set both pendingKey and an action.
        int action = LevelCanvas.mapKeyToAction(keyCode, this);
        if (action == -99999)
        {
            actionPending = false;
            return;
        }
        this.action = action;
        actionPending = true;
    }

    /**
     * Applies one pending action to the menu: 2 or 4 move up, 6 or 8 move down, 5 selects or, in
     * states 2 and 3, goes back to state 1.
     */
    public final void handleAction()
    {
        int row;
        switch (action)
        {
            case 2:
            case 4:
                if (state == 1)
                {
                    // Moving up stops at row 0 and does not wrap.
                    cursor--;
                    if (cursor < 0)
                    {
                        cursor = 0;
                        return;
                    }
                }
                break;

            case 5:
                if (state != 2 && state != 3)
                {
                    if (state == 1)
                    {
                        // The entry and its code are read first, then the node changes and the
                        // cursor is placed on the rowIndex entry of the new node. The code runs
                        // last, so codes 7, 8 and 9 adjust the cursor inside the new node.
                        row = findIndex(cursor, menuNode);
                        byte code = actionCodes[menuNode][row];
                        int node = menuNode;
                        menuNode = nextNodes[node][row];
                        cursor = sumBefore(rowIndex[node][row], menuNode);
                        switch (code)
                        {
                            case 1:
                            case 6:
                            case 18:
                            case 19:
                                // These codes leave state at 1, so the worker goes on to screen 0.
                                inMenu = false;
                                break;

                            case 2:
                                // A new game resets progress and level in the saved record before
                                // going to screen 0.
                                midlet.progress = 0;
                                midlet.level = 0;
                                midlet.saveRecord();
                                inMenu = false;
                                break;

                            case 3:
                                fillHelp();
                                state = 3;
                                inMenu = false;
                                break;

                            case 4:
                                InfoScreen.titleBuffer.setLength(0);
                                InfoScreen.textBuffer.setLength(0);
                                InfoScreen.titleBuffer.append(texts[4]);
                                // About text: texts[19], then the MIDlet-Version attribute of the
                                // application, then texts[24].
                                InfoScreen.textBuffer.append(texts[19] + midlet.getAppProperty("MIDlet-Version") + texts[24]);
                                state = 2;
                                inMenu = false;
                                break;

                            case 5:
                                exitRequested = true;
                                inMenu = false;
                                break;

                            case 7:
                                // Highlights the row that matches the current music level, with
                                // row 0 meaning off.
                                cursor = midlet.musicLevel;
                                break;

                            // Starts on the second row when soundMode is nonzero.
                            case 9:
                                if (midlet.soundMode != 0)
                                {
                                    cursor++;
                                }
                                break;

                            // Starts on the second row when vibration is 0.
                            case 8:
                                if (midlet.vibration == 0)
                                {
                                    cursor++;
                                }
                                break;

                            case 16:
                                // Codes 16, 17 and 10 set music levels 2, 3 and 1 and restart
                                // playback at that volume; code 11 turns music off.
                                midlet.musicLevel = 2;
                                restartMusic();
                                midlet.saveRecord();
                                break;

                            case 17:
                                midlet.musicLevel = 3;
                                restartMusic();
                                midlet.saveRecord();
                                break;

                            case 10:
                                midlet.musicLevel = 1;
                                restartMusic();
                                midlet.saveRecord();
                                break;

                            case 11:
                                midlet.musicLevel = 0;
                                pauseMusic();
                                midlet.saveRecord();
                                break;

                            case 15:
                                midlet.soundMode = 0;
                                midlet.saveRecord();
                                break;

                            case 14:
                                midlet.soundMode = 1;
                                midlet.saveRecord();
                                break;

                            case 13:
                                midlet.vibration = 0;
                                midlet.saveRecord();
                                break;

                            case 12:
                                midlet.vibration = 1;
                                midlet.saveRecord();
                                break;

                            default:

                                break;
                        }
                    }
                } else
                {
                    state = 1;
                    return;
                }
                break;

            case 6:
            case 8:
                // Moving down stops at the last visible row of the node.
                if (state == 1 && cursor < total(menuNode) - 1)
                {
                    cursor++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the help page in the InfoScreen buffers: title texts[5], then texts[18], one line per
     * key as "label: description", then texts[36], a blank line and texts[15].
     */
    private void fillHelp()
    {
        InfoScreen.titleBuffer.setLength(0);
        InfoScreen.textBuffer.setLength(0);
        InfoScreen.titleBuffer.append(texts[5]);
        InfoScreen.textBuffer.append(texts[18]);
        for (int index = 0; index < keyLabels.length; index++)
        {
            InfoScreen.textBuffer.append(keyLabels[index]);
            InfoScreen.textBuffer.append(": ");
            InfoScreen.textBuffer.append(texts[keyTextIds[index]]);
            InfoScreen.textBuffer.append("\n");
        }

        InfoScreen.textBuffer.append(texts[36]);
        InfoScreen.textBuffer.append("\n");
        InfoScreen.textBuffer.append("\n");
        InfoScreen.textBuffer.append(texts[15]);
    }

    /**
     * Reads an int row count, an int column count and then rows × cols bytes in row order. Every
     * row has the length of row 0, and the dimensions are read left to right, so the row count
     * comes first.
     */
    private static byte[][] readByteMatrix(DataInputStream stream) throws Exception
    {
        byte[][] matrix = new byte[stream.readInt()][stream.readInt()];
        for (int i = 0; i < matrix.length; i++)
        {
            for (int j = 0; j < matrix[0].length; j++)
            {
                matrix[i][j] = stream.readByte();
            }
        }

        return matrix;
    }

    /**
     * Reads an int count followed by that many 2-byte chars.
     */
    private static char[] readCharArray(DataInputStream stream)
            throws Exception
    {
        char[] array = new char[stream.readInt()];
        for (int index = 0; index < array.length; index++)
        {
            array[index] = stream.readChar();
        }
        return array;
    }

    /**
     * Same layout as readByteMatrix, but each cell is a signed 16-bit short widened to int.
     */
    private static int[][] readShortMatrix(DataInputStream stream) throws Exception
    {
        int[][] matrix = new int[stream.readInt()][stream.readInt()];
        for (int i = 0; i < matrix.length; i++)
        {
            for (int j = 0; j < matrix[0].length; j++)
            {
                matrix[i][j] = stream.readShort();
            }
        }
        return matrix;
    }

    /**
     * txt.bin holds an int count and UTF strings for texts, then the same for LevelCanvas.strings.
     * local.bin is read strictly in order: five menu matrices, the glyph characters and metrics,
     * then the sprite and tile tables for LevelCanvas and Monster. A read error stops loading, and
     * every table after that point keeps its old value.
     */
    private void loadData() throws Exception
    {
        DataInputStream textStream = null;
        DataInputStream localStream = null;

        InputStream textRes = this.getClass().getResourceAsStream("/txt.bin");
        textStream = new DataInputStream(textRes);
        int textCount = textStream.readInt();
        texts = null;
        texts = new String[textCount];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = textStream.readUTF();
        }

        LevelCanvas.strings = new String[textStream.readInt()];
        for (int i = 0; i < LevelCanvas.strings.length; i++)
        {
            LevelCanvas.strings[i] = textStream.readUTF();
        }

        textStream.close();

        InputStream levelRes = this.getClass().getResourceAsStream("/local.bin");
        localStream = new DataInputStream(levelRes);

        labelIds = readByteMatrix(localStream);
        itemCounts = readByteMatrix(localStream);
        rowIndex = readByteMatrix(localStream);
        nextNodes = readByteMatrix(localStream);
        actionCodes = readByteMatrix(localStream);

        // Each static table is set to null before the new one is read, so the old one can be
        // collected during the read.
        glyphChars = null;
        glyphMetrics = null;
        glyphChars = readCharArray(localStream);
        glyphMetrics = readByteMatrix(localStream);

        LevelCanvas.playerSprites = null;
        LevelCanvas.playerSprites = readShortMatrix(localStream);

        LevelCanvas.actorSprites = null;
        LevelCanvas.actorSprites = readShortMatrix(localStream);

        LevelCanvas.tileMasks = null;
        LevelCanvas.tileMasks = readShortMatrix(localStream);

        LevelCanvas.tileDefs = null;
        LevelCanvas.tileDefs = readShortMatrix(localStream);

        Monster.sprites = null;
        Monster.sprites = readShortMatrix(localStream);

        Monster.stats = null;
        Monster.stats = readByteMatrix(localStream);

        Monster.frames = null;
        Monster.frames = readByteMatrix(localStream);

        localStream.close();
    }

    // ## Audio ##
    private void loadMidi()
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/h.mid"), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (IOException e)
        {
        } catch (MediaException e)
        {
        }
    }

    /**
     * Clamps musicLevel to 0..3, then maps levels 1, 2 and 3 to volumes 50, 80 and 93. Any
     * exception, including a player without a VolumeControl, is ignored.
     */
    private void applyVolume()
    {
        if (midlet.musicLevel < 0)
        {
            midlet.musicLevel = 0;
        }

        if (midlet.musicLevel > 3)
        {
            midlet.musicLevel = 3;
        }

        try
        {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volumeLevels[midlet.musicLevel - 1]);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * A started player is stopped, and after a 600 ms pause it loops without end. Volume is set
     * after start. Does nothing once stopPlayer has run.
     */
    private void restartMusic()
    {
        if (player == null) return;

        try
        {
            if (player.getState() == Player.STARTED)
            {
                player.stop();
            }
        } catch (Exception ignore)
        {
        }

        try
        {
            Thread.sleep(600L);
        } catch (Exception ignore)
        {
        }

        try
        {
            if (player.getState() != Player.STARTED)
            {
                player.setLoopCount(-1);
                player.start();
            }

            applyVolume();
        } catch (Exception e)
        {
        }
    }

    /**
     * stop keeps the player realized, so restartMusic can start it again later.
     */
    private void pauseMusic()
    {
        if (player == null)
        {
            return;
        }

        try
        {
            player.stop();
        } catch (Exception e)
        {
        }
    }

    /**
     * Closes the player and sets it to null, which makes every later music call return at once.
     */
    private void stopPlayer()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Called when the canvas becomes visible again; music resumes only in the menu state and when
     * music is on.
     */
    public final void showNotify()
    {
        if (state == 1 && midlet.musicLevel != 0)
        {
            restartMusic();
        }
    }

    /**
     * Music is paused whenever the canvas is hidden.
     */
    public final void hideNotify()
    {
        pauseMusic();
    }

    /**
     * Keeps the layout fields in step with the display.
     */
    public final void sizeChanged(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Like drawText, but also clipped to the box from x 0 to right and y top to bottom. Returns -1
     * without drawing when y is below bottom.
     */
    public static int drawTextClipped(String text, int x, int y, Graphics gra, boolean glyph,
                                      int right, int top, int bottom)
    {
        if (y > bottom)
        {
            return -1;
        }
        char[] textChars = text.toUpperCase().toCharArray();
        int textLen;
        textLen = textChars.length;
        int x1 = x;
        for (int i = 0; i < textLen; i++)
        {
            char textChar = textChars[i];
            int idx = 0;

            for (int ci = glyphChars.length - 1; ci >= 0; ci--)
            {
                if (glyphChars[ci] == textChar)
                {
                    idx = ci;
                    break;
                }
            }

            if (glyph)
            {
                gra.setClip(x1, y + glyphMetrics[idx][5], glyphMetrics[idx][2], glyphMetrics[idx][3]);
                // The glyph clip is intersected with the box, so a glyph that is partly outside it
                // is cut off.
                gra.clipRect(0, top, right, bottom - top);
                gra.drawImage(fontImage, x1 - glyphMetrics[idx][0], y - glyphMetrics[idx][1] + glyphMetrics[idx][5],
                        0x14);
            }
            x1 += glyphMetrics[idx][2] + glyphMetrics[idx][4] - 1;
        }
        return x1;
    }

    /**
     * Clips to the box and tiles bgImage from its top-left corner, with one extra column and row
     * so that sizes not divisible by the tile are covered. For example, width 100 with 32-pixel
     * tiles draws 4 columns, or 128 pixels, and the clip trims the excess. A frame inset by 3
     * pixels follows, and the clip is still set on return.
     */
    public static void drawTiled(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        int colCount = w / bgImage.getWidth();
        int rowCount = h / bgImage.getHeight();

        for (int i = 0; i < colCount + 1; i++)
        {
            for (int j = 0; j < rowCount + 1; j++)
            {
                g.drawImage(bgImage, x + (i * bgImage.getWidth()), y + (j * bgImage.getHeight()), 20);
            }
        }
        g.setColor(0xF9ef3b);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Uppercases the text and draws each character from the font sheet, returning the x after the
     * last glyph; with draw false it only measures. A character not found in glyphChars uses glyph
     * 0, and the search runs from the end, so the last match wins. For each glyph the clip is the
     * glyph's rectangle at (x1, y + [5]), and the sheet is shifted so that its pixel ([0], [1])
     * lands there. The pen then moves by width + spacing - 1, for example 7 + 2 - 1 = 8. The clip
     * is left on the last glyph.
     */
    public static int drawText(String text, int x, int y, Graphics gra, boolean draw)
    {
        char[] textChars = text.toUpperCase().toCharArray();
        int textLen;
        textLen = textChars.length;
        int x1 = x;
        for (int i = 0; i < textLen; i++)
        {
            char textChar = textChars[i];
            int idx = 0;

            for (int ci = glyphChars.length - 1; ci >= 0; ci--)
            {
                if (glyphChars[ci] == textChar)
                {
                    idx = ci;
                    break;
                }
            }

            if (draw)
            {
                gra.setClip(x1, y + glyphMetrics[idx][5], glyphMetrics[idx][2], glyphMetrics[idx][3]);
                gra.drawImage(fontImage, x1 - glyphMetrics[idx][0], y - glyphMetrics[idx][1] + glyphMetrics[idx][5],
                        0x14);
            }
            x1 += glyphMetrics[idx][2] + glyphMetrics[idx][4] - 1;
        }
        return x1;
    }

    /**
     * Static defaults; fontHeight is taken here from the chosen font.
     */
    static
    {
        fontImage = null;
        volumeLevels = new int[]{50, 80, 93};
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        texts = null;
        bgImage = null;
        glyphChars = null;
        glyphMetrics = null;
    }

    /**
     * Give the worker thread the private menu tables.
     */
    static byte[][] getCounts(TextRenderer renderer)
    {
        return renderer.itemCounts;
    }

    static byte[][] getNext(TextRenderer renderer)
    {
        return renderer.nextNodes;
    }

    static byte[][] getActions(TextRenderer renderer)
    {
        return renderer.actionCodes;
    }

    /**
     * Wrap the private music methods for the worker thread.
     */
    static void initMusic(TextRenderer renderer)
    {
        renderer.loadMidi();
    }

    static void startMusic(TextRenderer renderer)
    {
        renderer.restartMusic();
    }

    static void stopMusic(TextRenderer renderer)
    {
        renderer.stopPlayer();
    }

    /**
     * The left soft key selects the highlighted row. The right soft key, outside the top menu,
     * moves to the last row and selects it. The latch is cleared after one use.
     */
    public final void handlePending()
    {
        switch (pendingKey)
        {
            case 1:
                action = 5;
                actionPending = true;
                break;

            case 2:
                if (menuNode != 0)
                {
                    cursor = total(menuNode) - 1;
                    action = 5;
                    actionPending = true;
                }
                break;
        }
        pendingKey = -1;
    }

    /**
     * serviceRepaints blocks until paint has run, so each state change is drawn before the worker
     * continues or sleeps.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
}
