/*
 * Starts the application and shows one screen at a time, holding the settings and progress in
 * static fields that are stored as one six-byte record in the record store "rmsdat". startApp
 * shows the menu canvas once. showScreen drops all three screen references and then builds the
 * requested one: 0 level, 1 menu, 2 info. The menu reads the record through loadRecord when it
 * starts and writes it back through saveRecord after each change.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet
{
    public LevelCanvas levelCanvas;
    public InfoScreen infoScreen;
    public TextRenderer menuCanvas;
    /**
     * Instance flag set by the menu worker after the first intro; while this midlet lives, later
     * menu canvases skip the logo, the music prompt and the splashes.
     */
    public boolean introDone;

    public static byte vibration;
    /**
     * 0 means off, and 1 to 3 choose a volume in TextRenderer.
     */
    public static byte musicLevel;
    public static byte soundMode;
    public static byte difficulty;
    public static byte progress;
    /**
     * Not part of the saved record.
     */
    public static byte theme;
    public static byte level;
    /**
     * When set, the next menu canvas goes straight to screen 0; the canvas then clears it.
     */
    public static boolean startNextLevel;
    /**
     * Keeps startApp from building the menu again when the application resumes after a pause.
     */
    static boolean started;

    public midlet()
    {
        levelCanvas = null;
        menuCanvas = null;
        infoScreen = null;
        introDone = false;
    }

    static
    {
        startNextLevel = false;
        level = 0;
        soundMode = 1;
        musicLevel = 1;
        vibration = 1;
        difficulty = 0;
        progress = 0;
        theme = 0;
        started = false;
    }

    @Override
    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        started = false;
    }

    @Override
    protected final void pauseApp()
    {
    }

    /**
     * Runs destroyApp and then notifyDestroyed; any exception is ignored.
     */
    public final void exitApp()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e)
        {
        }
    }

    /**
     * All three references are cleared before the collection, so the old screen can be freed
     * before the new one is built. A screen number other than 0, 1 or 2 leaves the display
     * unchanged.
     */
    public final void showScreen(int screen)
    {
        levelCanvas = null;
        menuCanvas = null;
        infoScreen = null;
        System.gc();
        switch (screen)
        {
            case 0:
                levelCanvas = new LevelCanvas(this);
                Display.getDisplay(this).setCurrent(levelCanvas);
                return;

            case 1:
                menuCanvas = new TextRenderer(this);
                Display.getDisplay(this).setCurrent(menuCanvas);
                break;

            case 2:
                infoScreen = new InfoScreen(this);
                Display.getDisplay(this).setCurrent(infoScreen);
                break;
        }
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        if (!started)
        {
            started = true;
            showScreen(1);
        }
    }

    /**
     * Record layout: 0 music, 1 soundMode, 2 progress, 3 vibration, 4 difficulty, 5 level. The first
     * run stores the current values with progress 0. Any failure leaves the statics unchanged.
     */
    public static void loadRecord()
    {
        RecordStore store;
        byte[] data;

        data = null;

        try
        {
            store = RecordStore.openRecordStore("rmsdat", true);
            data = new byte[6];
            if (store.getNumRecords() < 1)
            {
                data[0] = musicLevel;
                data[1] = soundMode;
                data[2] = 0;
                data[3] = vibration;
                data[4] = difficulty;
                data[5] = level;
                store.addRecord(data, 0, data.length);
            } else
            {
                // Record id 1 is the first record added, and it is read into the six-byte buffer.
                store.getRecord(1, data, 0);
            }
            store.closeRecordStore();
            musicLevel = data[0];
            soundMode = data[1];
            progress = data[2];
            vibration = data[3];
            difficulty = data[4];
            level = data[5];
        } catch (Exception e)
        {
        }
    }

    /**
     * Writes all six values over record 1. setRecord needs that record to exist, which loadRecord
     * ensures on the first run; otherwise the exception is swallowed and nothing is saved.
     */
    public static void saveRecord()
    {
        RecordStore store;
        byte[] data;

        data = null;
        try
        {
            data = new byte[6];
            data[0] = musicLevel;
            data[1] = soundMode;
            data[2] = progress;
            data[3] = vibration;
            data[4] = difficulty;
            data[5] = level;
            store = RecordStore.openRecordStore("rmsdat", true);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
    }
}
