/*
 * Runs one level of a tile-based side-scroller on a full-screen canvas, from loading up to the
 * closing menu choice. A background thread started by the constructor reads the level resource,
 * sprite sheets and MIDI players, then shows an intro scene until fire is pressed. It then ticks
 * the game about every 60 ms: queued key requests, player physics against 8x8 tile masks, actors,
 * bullets, effects and timed tile triggers, and finally the camera and a wrap-around back buffer
 * that paint() combines with sprites and the HUD. Key callbacks on the UI thread only set flags
 * that the loop thread reads. Most level data is static and shared by the helpers, so loadLevel
 * must run before any of them index it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class LevelCanvas extends Canvas {
  /**
   * Per-step deltas for the five effect slots in pickups: advanceEffects adds column 0 to the
   * slot's y and column 1 to its x (subtracting for type 0), and frees the slot once the step
   * reaches the table length of 16.
   */
  public static int[][] spriteOffsets;
  /**
   * Indices into actors whose Monster.stats[type][4] has bit 2 set; only these get update() from
   * updateActors, and pinnedActorCount gives the number of valid entries.
   */
  public static byte[] pinnedActors;
  public static int pinnedActorCount;
  /**
   * Indices of actors with stats bit 4; touchActor tests only these against the player's body box.
   */
  public static byte[] hitActors;
  public static int hitActorCount;
  /**
   * Indices of actors with stats bit 1; only these can be hit by the player's bullets in
   * updateHazards.
   */
  public static byte[] solidActors;
  public static int solidActorCount;
  /**
   * Size of the playfield and of the back buffer; the loop thread sets both to the canvas size
   * before loading.
   */
  int viewHeight;
  int viewWidth;
  /**
   * Player animation frames indexed by pickPlayerFrame: [0] selects the sheet in spriteImages, [1]
   * and [2] give the source offset inside it, [3] and [4] the width and height, and [5] the
   * horizontal anchor that paint subtracts after centring on the 12-pixel body.
   */
  public static int[][] playerSprites;
  /**
   * Rows of {sheet, source x, source y, width, height} for drawHudSprite; paint clips row 3 from
   * the bottom to show health, repeats row 5 once per ammo unit and places row 6 in the lower
   * right corner.
   */
  int[][] hudLayout = {
    {32, 0, 0, 17, 20},
    {32, 17, 0, 20, 16},
    {32, 52, 0, 15, 14},
    {32, 37, 0, 15, 14},
    {32, 67, 0, 19, 19},
    {32, 42, 15, 5, 5},
    {32, 53, 14, 13, 7}
  };
  /**
   * Solid colours chosen by tileDefs[id][0] in drawTile; entry 0 is overwritten with the theme's
   * third palette colour while sheets load, and it also fills map regions when useBackdrop is off.
   */
  public static int[] fillColors;
  /**
   * Ammo given by a kind-4 pickup; paint draws one ammoIcons position per unit, so ammo must stay
   * at six or below.
   */
  public int ammoRefill;
  /**
   * 29-entry ramps read by buildRopeFrames: for segment i at full swing, horizRamp[i] is the
   * sideways displacement and vertRamp[i] the height it reaches, both before the 24/32 scaling.
   */
  int[] horizRamp;
  int[] vertRamp;
  /**
   * Order in which a rope steps through its frames; each rope's column 2 is a position in this
   * array, advanced once per tick by advanceRope.
   */
  int[] frameSeq;
  /**
   * Rope segment offsets as [frame][segment] in 4-pixel units; frames below stepCount swing to the
   * right, and the next stepCount frames are the same shapes mirrored to the left.
   */
  int[][] xOffsets;
  int[][] yOffsets;
  /**
   * Twelve sample points on the 12x36 player box, at the left and right edges and at heights 0, 8,
   * 16, 24, 32 and 36; collides and touchingHazard test each of them.
   */
  public static final int[][] collisionOffsets;
  /**
   * String indices for the menu rows; drawMenu adds 1 - soundMode to row 1, so that row shows one
   * of two labels depending on the sound mode.
   */
  public int[] menuOrder;
  /**
   * Pickup sprites indexed by pickup kind, with the same column layout as playerSprites except
   * that drawPickup adds [5] to the x position.
   */
  public static int[][] actorSprites;
  /**
   * One byte per map chunk in row-major order; a nonzero byte means the chunk's tiles are stored
   * in tileSprites and tileCodes, in the order these bytes appear.
   */
  public byte[] chunkPresent;
  public static int chunkTilesX;
  public static int chunkTilesY;
  /**
   * How far left of, or above, the view a pickup's origin may lie and still be drawn; both become
   * one tile (24) once the loop thread starts.
   */
  public int cullMarginX;
  public int cullMarginY;
  /**
   * Foreground code per stored tile, an index into tileDefs; a negative value means nothing is
   * there, and trigger handling rewrites entries while the level runs.
   */
  public static byte[] tileCodes;
  /**
   * Collision masks: entries 0 to 7 are row bitmasks over an 8x8 grid of 3-pixel cells with bit 7
   * at the left, [8] marks tiles that touchingHazard reports (a value of 2 also kills in
   * collides), and [9] names a movement direction the tile lets through.
   */
  public static int[][] tileMasks;
  /**
   * First index of each chunk's tiles, as [chunkX][chunkY]; empty chunks get 10000 plus an offset
   * into decorTiles, and since every index helper only adds the in-chunk offset, any result of
   * 10000 or more means a decor tile.
   */
  public static int[][] chunkStart;
  /**
   * Twenty-five bullet slots of {x, y, direction, ticks left, hitsPlayer}; a negative tick count
   * marks a free slot.
   */
  public static int[][] bullets;
  /**
   * X offsets (row 0) and y offsets (row 1) of the six ammo pips relative to the ammo frame drawn
   * at (155, 1).
   */
  int[][] ammoIcons = {{2, 7, 12, 12, 7, 2}, {4, 1, 4, 10, 13, 10}};
  int chunksX;
  /**
   * Last pixel coordinate of the map (width minus one), or -1 before loadLevel; maxPixelY is the
   * same for the height.
   */
  public static int maxPixelX;
  int tilesX;
  int chunksY;
  public static int maxPixelY;
  int tilesY;
  /**
   * One row per animated tile: {tile x, tile y, stored tile index, trigger code, state}; the main
   * loop dispatches on the code each tick.
   */
  public static int[][] triggers;
  /**
   * Tile definitions: [0] fill colour index (negative for none), [1] mask index into tileMasks,
   * [2] sprite sheet (negative for none), [3] and [4] source offset, [5] and [6] offset inside the
   * tile, and [7] and [8] the clip size.
   */
  public static int[][] tileDefs;
  /**
   * Background sprite per stored tile; drawing adds 109 to reach its tileDefs row and paints it
   * under the tileCodes layer.
   */
  public byte[] tileSprites;
  /**
   * Tile ids shown in empty chunks. It holds one chunk width for the whole map height, and because
   * the 10000 offset depends only on the chunk row, all empty chunks in one chunk row show the
   * same decor.
   */
  public byte[] decorTiles;
  /**
   * Pickup slot minus 125 for each stored tile holding a pickup, or -126 for none; adding 125
   * gives the slot, or a negative number when the tile is empty.
   */
  public static byte[] tileActorIndex;
  int maxScrollX;
  /**
   * Where the player's top-left should sit inside the view; updateCameraOffsets changes them with
   * movement, and updateCamera subtracts them from the player position.
   */
  int cameraOffsetX;
  int cameraOffsetY;
  int maxScrollY;
  static Monster[] actors;
  /**
   * One row per theme, indexed by midlet.theme: gradient start colour, gradient end colour, and
   * the colour copied into fillColors[0].
   */
  public static int[][] palettes;
  /**
   * Theme used by each level; its length is also the number of levels, so the closing scene plays
   * after the last index and the level number wraps to 0 after it.
   */
  public static final int[] themeForLevel = {0, 0, 0, 1, 1, 2, 2, 2};
  public boolean climbing;
  /**
   * Events raised during a tick, each bit being 1 << a sound id from soundIds; playPendingSound
   * turns them into at most one sound.
   */
  static int eventFlags;
  boolean inAir;
  /**
   * During play, holds the map tiles for the view, wrapped at (scrollX, scrollY); on intro screens
   * it holds the gradient and ground row that drawTransition copies to the screen.
   */
  public Image backBuffer;
  Graphics backGraphics;
  /**
   * Consecutive presses that map to action 10; reaching ten ends the level as won.
   */
  int comboCount;
  /**
   * Request set by keyPressed and served by handleMenuInput on the loop thread: 1 toggles the
   * menu, 2 toggles the sound mode, -1 means none.
   */
  int pendingRequest;
  /**
   * Counts ticks only while the menu is closed, so trigger timing, blinking and the
   * every-fourth-tick work pause with the menu.
   */
  int frameCounter;
  /**
   * Ticks of invulnerability left; loseLife does nothing while it is above 0, and paint draws a
   * blinking circle meanwhile.
   */
  public static int invulnTimer;
  public boolean useBackdrop;
  Display display;
  int animCounter;
  boolean soundsOff;
  Image backdropImage;
  int screenHeight;
  boolean facingLeft;
  /**
   * Player speed in 1/85 pixel per tick; on intro screens, velocityX is the walker's pixel step
   * and velocityY its 0..11 animation phase.
   */
  int velocityX;
  int velocityY;
  /**
   * Player's top-left in whole pixels, shared with the static helpers; playerPosX and playerPosY
   * hold the same point in 1/85 pixel units, and updatePlayer keeps the two in step.
   */
  public static int playerX;
  int playerPosX;
  int spawnX;
  public static int playerY;
  int playerPosY;
  int spawnY;
  /**
   * Bitmask per sprite sheet of the themes it is loaded for, tested with 1 << theme.
   */
  public static byte[] spriteThemeMask;
  int lastAction;
  boolean shooting;
  boolean moveDown;
  boolean moveLeft;
  boolean keyUpPending;
  boolean moveRight;
  boolean moveUp;
  boolean actionHeld;
  /**
   * Sound ids in priority order: playPendingSound plays the first whose bit is set in eventFlags,
   * and loadSounds creates a player for each in the slot of the same number.
   */
  public static final int[] soundIds;
  boolean launchPending;
  boolean endCinematic;
  /**
   * Index into ropes of the rope being ridden, or -1; lastRideActor keeps the previous one, so a
   * new grab can be told apart from staying on.
   */
  int rideActor;
  int lastRideActor;
  /**
   * Rope segment (0 to 28) the player holds; up and down move it by one per tick.
   */
  int rideFrame;
  /**
   * Index of a type 2 or 3 actor the player rests on this tick, or -1; a jump may start from it.
   */
  public int bounceActor;
  String[] messageLines;
  private static Random rng;
  public static int health;
  public int ammo = 0;
  public static int livesLeft;
  private Image digitsImage;
  int stepCount;
  /**
   * One row per rope: {x, y, position in frameSeq}.
   */
  int[][] ropes;
  public int menuSelection;
  /**
   * Slots 0 to 4 hold short-lived effects {type 0 or 1, x, y, step}; from slot 5 on they hold the
   * level's pickups {kind, x, y}, with a negative kind once taken.
   */
  public static int[][] pickups;
  Image[] spriteImages;
  /**
   * Buffer column and row where the view's top-left is stored; both stay in [0, view size), and
   * updateScrollBuffer moves them as the camera moves.
   */
  int scrollX;
  int scrollY;
  int hintTimer;
  boolean inMenu;
  public Player[] soundPlayers;
  /**
   * Map pixel at the view's top-left; bufferX and bufferY are the map pixel the back buffer
   * currently shows there, and updateScrollBuffer brings them to cameraX and cameraY.
   */
  int cameraX;
  int bufferX;
  int cameraY;
  int bufferY;
  /**
   * Set by collides when a blocking point lay in a tile that lets the current direction through;
   * updatePlayer keeps platformDir while it stays set.
   */
  public boolean stickyWall;
  int loadProgress;
  int loadTotal;
  int coinTarget;
  /**
   * Eight score popups of {x, y, points, ticks left}; a count of 0 or below means unused.
   */
  public int[][] popups;
  int coinsCollected;
  /**
   * While true, the next updateScrollBuffer redraws the whole view instead of strips;
   * needsCameraInit then decides whether the buffer follows the camera or the camera snaps back to
   * the buffer.
   */
  boolean cameraPrimed;
  boolean needsCameraInit;
  boolean dead;
  /**
   * Ticks until respawn while dead. respawnPlayer runs at 0 and the count then drops to -1, the
   * value at which updatePlayer and handleActionKey work again.
   */
  int respawnCountdown;
  boolean trialMode;
  /**
   * -1 blank screen, 0 loading bar, 1 play, 2 level over with a banner, 10 intro or closing scene.
   */
  int gameState;
  /**
   * Direction kept while touching a pass-through tile (1 up, 2 right, 3 down, 4 left); it replaces
   * the movement direction given to collides.
   */
  int platformDir;
  public Image bulletImage;
  int messageScroll;
  public static String[] strings;
  Thread loopThread;
  boolean vibrate;
  boolean gameRunning;
  boolean titleRunning;
  int screenWidth;
  /**
   * Set by showNotify; on its next tick, the loop restarts the music when the sound mode is 0.
   */
  boolean needRedraw;
  boolean gameWon;

  static {
    palettes = new int[][]{
      {-65536, -19409, -16777216},
      {-65536, -19409, -16777216},
      {-15526893, -14671838, -14671838}
    };
    livesLeft = 0;
    health = 0;
    invulnTimer = 0;
    // -1 marks the map size as unknown until loadLevel sets it.
    maxPixelX = -1;
    maxPixelY = -1;
    chunkTilesX = 0;
    chunkTilesY = 0;
    spriteThemeMask = new byte[]{
      1, 1, 1, 7, 7, 7, 2, 2, 7, 4, 7, 7, 7, 7,
      3, 3, 3, 2, 2, 2, 4, 4, 4, 3, 7, 7, 4, 7,
      7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0
    };
    actorSprites = null;
    spriteOffsets = new int[][]{
      {-48, 0}, {-12, 8}, {-12, 12}, {-12, 12},
      {12, 12}, {12, 12}, {12, 12}, {12, 12},
      {8, 12}, {8, 12}, {8, 12}, {0, 0},
      {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    bullets = new int[25][5];
    rng = new Random();
    fillColors = new int[]{-5643786, -5588224, -65366, -5635892};
    tileDefs = null;
    playerSprites = null;
    playerX = 30;
    playerY = 30;
    collisionOffsets = new int[][]{
      {0, 36}, {12, 36}, {0, 0}, {12, 0}, {0, 8}, {12, 8},
      {0, 24}, {12, 24}, {0, 16}, {12, 16}, {0, 32}, {12, 32}
    };
    tileMasks = null;
    soundIds = new int[]{14, 4, 12, 5, 1, 2, 3, 6, 7, 8, 9, 10, 11, 13};
    eventFlags = 0;
  }

  /**
   * Sets all per-level defaults and starts the loop thread, which runs the rest of the canvas's
   * lifetime.
   */
  public LevelCanvas(final midlet app) {
    this.ammoRefill = 6;
    this.launchPending = false;
    this.popups = new int[8][4];
    this.digitsImage = null;
    this.stepCount = 19;
    this.frameSeq = null;
    this.horizRamp = new int[]{
      0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4, 5, 5, 6,
      7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };
    this.vertRamp = new int[]{
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
      14, 15, 16, 17, 18, 19, 20, 21, 22, 22, 23, 23, 24,
      24, 25
    };
    this.xOffsets = null;
    this.yOffsets = null;
    this.ropes = null;
    this.rideActor = -1;
    this.lastRideActor = -1;
    this.rideFrame = 0;
    this.spawnX = 30;
    this.spawnY = 30;
    this.coinTarget = 0;
    this.coinsCollected = 0;
    this.loadProgress = 0;
    this.loadTotal = 36;
    this.gameWon = false;
    this.chunksX = 0;
    this.chunksY = 0;
    this.tilesX = 0;
    this.tilesY = 0;
    this.bounceActor = -1;
    // dead with a countdown of 0 makes the first play tick call respawnPlayer, which spends one of
    // the four lives set by resetGame and leaves three.
    this.dead = true;
    this.respawnCountdown = 0;
    this.bulletImage = null;
    this.useBackdrop = true;
    this.cullMarginX = -1;
    this.cullMarginY = -1;
    this.gameRunning = true;
    this.titleRunning = true;
    this.backGraphics = null;
    this.inAir = false;
    this.maxScrollX = 0;
    this.maxScrollY = 0;
    // Only used until the first move; updateCameraOffsets then replaces them based on the view
    // size.
    this.cameraOffsetX = 128;
    this.cameraOffsetY = 100;
    // Both true, so the first updateScrollBuffer adopts the camera position and draws the whole
    // view.
    this.cameraPrimed = true;
    this.needsCameraInit = true;
    this.scrollX = 0;
    this.scrollY = 0;
    this.actionHeld = false;
    this.keyUpPending = false;
    this.lastAction = 0;
    this.animCounter = 0;
    this.frameCounter = 0;
    this.cameraX = 0;
    this.cameraY = 0;
    this.bufferX = 0;
    this.bufferY = 0;
    // 2550 is 30 pixels in 1/85 units, matching playerX and playerY.
    this.playerPosX = 2550;
    this.playerPosY = 2550;
    this.facingLeft = true;
    this.velocityY = 1;
    this.velocityX = 0;
    this.stickyWall = false;
    this.climbing = false;
    this.platformDir = 0;
    this.gameState = -1;
    this.hintTimer = -1;
    this.comboCount = 0;
    this.moveDown = false;
    this.moveUp = false;
    this.moveLeft = false;
    this.moveRight = false;
    this.shooting = false;
    this.inMenu = false;
    this.trialMode = false;
    this.needRedraw = true;
    this.pendingRequest = -1;
    this.menuOrder = new int[]{0, 3, 1, 2};
    this.menuSelection = 0;
    this.vibrate = false;
    this.soundPlayers = null;
    this.soundsOff = false;
    this.messageLines = null;
    this.endCinematic = false;
    eventFlags = 0;

    // With music level 0, trial mode hides menu row 1 and blocks the sound toggle.
    if (midlet.musicLevel == 0) {
      trialMode = true;
    }

    setFullScreenMode(true);
    loopThread = new Thread() {
      private final LevelCanvas canvas;
      private final midlet midletRef;

      {
        this.canvas = LevelCanvas.this;
        this.midletRef = app;
      }

      public final void run() {
        try {
          Thread.sleep(1000L);
        } catch (Exception e) {
        }

        this.canvas.display = Display.getDisplay(this.midletRef);
        // The theme must be set before anything theme-dependent loads: the MIDI music, the
        // gradients and the sheet mask.
        midlet.theme = (byte) LevelCanvas.themeForLevel[midlet.level];
        // The rope frame tables must exist before loadLevel places ropes and before any rope is
        // advanced or drawn.
        this.canvas.buildRopeFrames();
        this.canvas.screenWidth = this.canvas.getWidth();
        this.canvas.screenHeight = this.canvas.getHeight();
        this.canvas.viewWidth = this.canvas.screenWidth;
        this.canvas.viewHeight = this.canvas.screenHeight;

        try {
          LevelCanvas.setDigitsImage(this.canvas, Image.createImage("/liczby.png"));
        } catch (Exception e) {
        }

        this.canvas.cullMarginX = 24;
        this.canvas.cullMarginY = 24;

        try {
          this.canvas.loadLevel();
        } catch (Exception e) {
        }

        // Bullet sprite: a 4x4 black square with a blue dot; paint draws it with anchor 3, centred
        // on both axes.
        this.canvas.bulletImage = Image.createImage(4, 4);
        Graphics graphics;
        (graphics = this.canvas.bulletImage.getGraphics()).setClip(0, 0, 4, 4);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 4, 4);
        graphics.setColor(110, 110, 255);
        graphics.fillRoundRect(1, 1, 2, 2, 2, 2);
        LevelCanvas.clearBullets();
        // Starts 72 pixels above the map bottom, in 1/85 units; respawnPlayer later moves the
        // player to the spawn point.
        this.canvas.playerPosY = (LevelCanvas.maxPixelY - 72) * 85;
        this.canvas.gameState = 0;
        if (midlet.musicLevel > 0) {
          this.canvas.loadSounds();
        }

        if (this.canvas.useBackdrop) {
          this.canvas.backdropImage = null;
          // A 24-pixel-wide, map-high vertical gradient; drawMapRegion repeats it every 24 pixels
          // across the view.
          this.canvas.createGradientImage(24, LevelCanvas.maxPixelY, LevelCanvas.palettes[midlet.theme][0], LevelCanvas.palettes[midlet.theme][1], 1, true);
        }

        this.canvas.spriteImages = new Image[34];

        for (int i = 0; i < this.canvas.spriteImages.length; ++i) {
          System.gc();

          try {
            // a sprite sheet is only loaded for the themes it is flagged for
            if ((LevelCanvas.spriteThemeMask[i] & 1 << midlet.theme) != 0) {
              this.canvas.spriteImages[i] = Image.createImage(new StringBuffer().append("/").append(Integer.toString(i)).append(".png").toString());
            }
          } catch (Exception e) {
          }

          LevelCanvas.fillColors[0] = LevelCanvas.palettes[midlet.theme][2];
          // loadProgress drives the loading bar, and the blocking repaint shows it at once.
          this.canvas.loadProgress = i + 1;
          this.canvas.repaintNow();

          try {
            Thread.sleep(40L);
          } catch (Exception e) {
          }
        }

        // Map size in pixels, used by updateCamera to keep the view inside the map.
        this.canvas.maxScrollX = this.canvas.chunksX * LevelCanvas.chunkTilesX * 24;
        this.canvas.maxScrollY = this.canvas.chunksY * LevelCanvas.chunkTilesY * 24;
        // Each tick sleeps 60 ms minus the time since the last tick, kept within [0, 60]. If a
        // tick's work took 25 ms, the sleep is 35 ms; a tick longer than 60 ms is followed by no
        // sleep.
        long currentTimeMillis = System.currentTimeMillis();
        this.canvas.startLevel();
        this.canvas.gameState = 10;

        // Intro loop: keyPressed ends it when fire (action 5) arrives in state 10.
        while (this.canvas.titleRunning) {
          if (this.canvas.needRedraw) {
            if (midlet.musicLevel > 0 && midlet.soundMode == 0) {
              this.canvas.startMusic();
            }

            this.canvas.needRedraw = false;
          }

          try {
            Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + currentTimeMillis)));
          } catch (Exception e) {
          }

          currentTimeMillis = System.currentTimeMillis();
          this.canvas.tickTransition();
          this.canvas.repaintNow();
        }

        this.canvas.gameState = -1;
        this.canvas.repaintNow();
        System.gc();
        // Sheet 30 is freed for play; loadEndImage loads it again before the closing scene.
        this.canvas.clearSlotThirty();
        // startLevel leaves a screen-sized backBuffer, so normally that one is kept; the first
        // updateScrollBuffer paints the map over its gradient.
        if (this.canvas.backBuffer == null) {
          this.canvas.backBuffer = Image.createImage(this.canvas.viewWidth, this.canvas.viewHeight);
          this.canvas.backGraphics = this.canvas.backBuffer.getGraphics();
        }

        this.canvas.gameState = 1;
        this.canvas.resetGame();
        this.canvas.inMenu = false;

        while (this.canvas.gameRunning) {
          if (this.canvas.needRedraw) {
            if (midlet.musicLevel > 0 && midlet.soundMode == 0) {
              this.canvas.startMusic();
            }

            this.canvas.needRedraw = false;
          }

          try {
            Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + currentTimeMillis)));
          } catch (Exception e) {
          }

          currentTimeMillis = System.currentTimeMillis();
          // Plays a sound for events raised during the previous tick and clears them.
          LevelCanvas.playPendingSound(this.canvas);
          // Requests from keyPressed are applied here on the loop thread, between ticks rather
          // than during one.
          if (this.canvas.pendingRequest >= 0) {
            this.canvas.handleMenuInput();
          }

          if (this.canvas.actionHeld) {
            this.canvas.handleActionKey();
          }

          // While the menu is open, nothing moves and frameCounter stops, but the screen is still
          // repainted.
          if (!this.canvas.inMenu) {
            if (this.canvas.dead) {
              // For example, after a death the countdown runs from 32, so the player reappears 32
              // ticks later; the decrement after respawnPlayer leaves -1.
              if (this.canvas.respawnCountdown == 0) {
                this.canvas.respawnPlayer();
                --this.canvas.respawnCountdown;
              } else {
                --this.canvas.respawnCountdown;
              }
            }

            // Actors update before touchActor, so a carried player moves by the actor's move of
            // this tick, and pickups and the camera then use the final position.
            this.canvas.updatePlayer();
            this.canvas.updateActors();
            if (this.canvas.frameCounter % 4 == 0) {
              LevelCanvas.cycleSpriteStates();
            }

            LevelCanvas.advanceEffects();
            this.canvas.touchActor();
            // Pickups are scanned every fourth tick, or every tick while moving vertically faster
            // than 12 pixels per tick, so none are passed over; a full-speed fall is 1280 / 85 =
            // 15 pixels per tick.
            if (this.canvas.frameCounter % 4 == 0 || Math.abs(this.canvas.velocityY) / 85 > 12) {
              // Collects every overlapping pickup, one per call, until none is left.
              while (this.canvas.collectNearbyPickup() >= 0) {
              }
            }

            // The camera moves first and the buffer then catches up with it; the triggers below
            // draw into the buffer using cameraX and cameraY, which equal bufferX and bufferY only
            // after this.
            this.canvas.updateCamera();
            this.canvas.updateScrollBuffer();
            if (LevelCanvas.invulnTimer > 0) {
              --LevelCanvas.invulnTimer;
            }

            // Phases for triggers with 128-, 64- and 32-tick cycles.
            int phase128 = this.canvas.frameCounter % 128;
            int phase64 = this.canvas.frameCounter % 64;
            int phase32 = this.canvas.frameCounter % 32;
            int t = LevelCanvas.triggers.length;

            while (--t >= 0) {
              // tile code to redraw at the trigger, -2 when nothing changed
              int newCode = -2;
              switch (LevelCanvas.triggers[t][3]) {
                // Flips the tile between 107 and 100 every 16 ticks.
                case 100:
                  if (phase32 == 0) {
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 107;
                    newCode = 107;
                  } else if (phase32 == 16) {
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 100;
                    newCode = 100;
                  }
                  break;
                // Fires a bullet every 64 ticks from the tile's left edge (101) or right edge
                // (102), 16 pixels down; it lives 20 ticks and hits the player.
                case 101:
                  if (phase64 == 10) {
                    LevelCanvas.fireBullet(LevelCanvas.triggers[t][0] * 24, LevelCanvas.triggers[t][1] * 24 + 16, -1, 20, 1, false);
                  }
                  break;
                case 102:
                  if (phase64 == 10) {
                    LevelCanvas.fireBullet(LevelCanvas.triggers[t][0] * 24 + 24, LevelCanvas.triggers[t][1] * 24 + 16, 1, 20, 1, false);
                  }
                  break;
                // Every fourth tick: state 0 waits for the player to stand on the tile, then
                // starts at 8, and each later step counts down, showing 108 at state 6 and
                // removing the tile at 4. With a start at tick T, the tile turns 108 at T+12 and
                // disappears at T+20. At state 1 it waits until the player is away, then restores
                // 103 and returns to 0.
                case 103:
                  if (this.canvas.frameCounter % 4 == 0) {
                    int state;
                    if ((state = LevelCanvas.triggers[t][4]) == 0) {
                      if (LevelCanvas.isStandingAt(LevelCanvas.triggers[t][0], LevelCanvas.triggers[t][1])) {
                        LevelCanvas.triggers[t][4] = 8;
                      }
                      break;
                    }

                    if (state == 6 && LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] >= 0) {
                      LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 108;
                      newCode = 108;
                    }

                    if (state == 4) {
                      LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = -1;
                      newCode = -1;
                    }

                    if (state == 1) {
                      if (LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] == -1 && !LevelCanvas.isNearTile(LevelCanvas.triggers[t][0], LevelCanvas.triggers[t][1])) {
                        LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 103;
                        newCode = 103;
                        LevelCanvas.triggers[t][4] = 0;
                      }
                      break;
                    }

                    --LevelCanvas.triggers[t][4];
                  }
                  break;
                // Over a 128-tick cycle: removed at phase 0, restored at 64 unless the player is
                // near, and switched to 108 at 96 if present.
                case 104:
                  if (phase128 == 0) {
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = -1;
                    newCode = -1;
                  }

                  if (phase128 == 64 && !LevelCanvas.isNearTile(LevelCanvas.triggers[t][0], LevelCanvas.triggers[t][1])) {
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 104;
                    newCode = 104;
                  }

                  if (phase128 == 96 && LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] >= 0) {
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 108;
                    newCode = 108;
                  }
                  break;
                // Fires once: when the Manhattan distance between the player's centre and the
                // tile's centre is under 96 pixels, it shows 105 and sets the code to -1 so no
                // case matches again; buildTriggerList hides these tiles until then.
                case 105:
                  if (Math.abs(LevelCanvas.playerX + 6 - LevelCanvas.triggers[t][0] * 24 - 12) + Math.abs(LevelCanvas.playerY + 18 - LevelCanvas.triggers[t][1] * 24 - 12) < 96) {
                    LevelCanvas.triggers[t][3] = -1;
                    newCode = 105;
                    LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]] = 105;
                  }
                  break;
                default:
                  break;
              }

              // Changed tiles are redrawn straight into the back buffer, because the buffer is
              // only rebuilt where the view scrolls. The background sprite goes first, so a
              // cleared tile (-1) shows just the background, and drawTileSprite skips negative
              // ids.
              if (newCode >= -1) {
                int sx = LevelCanvas.triggers[t][0] * 24 - this.canvas.cameraX;
                int sy = LevelCanvas.triggers[t][1] * 24 - this.canvas.cameraY;
                // Only tiles whose 24-pixel cell overlaps the view are held in the buffer.
                if (sx < this.canvas.viewWidth && sx > -24 && sy < this.canvas.viewHeight && sy >= -24) {
                  this.canvas.drawTileSprite(this.canvas.backGraphics, LevelCanvas.triggers[t][0], LevelCanvas.triggers[t][1], 109 + this.canvas.tileSprites[LevelCanvas.triggers[t][2]]);
                  this.canvas.drawTileSprite(this.canvas.backGraphics, LevelCanvas.triggers[t][0], LevelCanvas.triggers[t][1], newCode);
                }
              }
            }

            ++this.canvas.frameCounter;
          }

          this.canvas.repaintNow();
        }

        // Cleared here; it is set again below only when a won level leads to another.
        midlet.startNextLevel = false;
        if (this.canvas.gameWon) {
          // After the last level, sheet 30 is reloaded and, if the level ended in state 2, the
          // closing scene runs until fire is pressed.
          if (midlet.level >= LevelCanvas.themeForLevel.length - 1) {
            this.canvas.loadEndImage();
            if (this.canvas.gameState == 2) {
              this.canvas.gameState = -1;
              this.canvas.repaintNow();
              this.canvas.endCinematic = true;
              this.canvas.startLevel();
              this.canvas.gameState = 10;
              this.canvas.titleRunning = true;

              while (this.canvas.titleRunning) {
                try {
                  Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + currentTimeMillis)));
                } catch (Exception e) {
                }

                currentTimeMillis = System.currentTimeMillis();
                this.canvas.tickTransition();
                this.canvas.repaintNow();
              }

              this.canvas.gameState = 2;
            }
          }

          // Advances to the next level; past the last one, the level wraps to 0 and no next level
          // is started.
          midlet.progress = 1;
          midlet.startNextLevel = true;
          midlet.level++;
          if (midlet.level >= LevelCanvas.themeForLevel.length) {
            midlet.level = 0;
            midlet.startNextLevel = false;
            midlet.progress = 0;
          }
        }

        // State 2 means the level ended by a win or a loss, so control returns to screen 1 rather
        // than exiting.
        if (this.canvas.gameState == 2) {
          this.canvas.menuSelection = 2;
        }

        this.canvas.gameState = -1;
        this.canvas.repaintNow();
        // Teardown: the music stops and the level data is released, then every player is closed
        // before the record is saved.
        this.canvas.pauseMusic();
        this.canvas.releaseResources();
        this.canvas.stopAllSounds();
        midlet.saveRecord();
        // Selection 2, set for the main menu row and for an ended level or game, returns to screen 1;
        // anything else, the exit row, exits the application.
        if (this.canvas.menuSelection == 2) {
          this.midletRef.showScreen(1);
          return;
        }

        this.midletRef.exitApp();
      }
    };
    loopThread.start();
  }

  /**
   * Maps a key to a number-pad style action: directions become 2, 4, 6, 8 and fire becomes 5; keys
   * with no game action fall back to their digit, with star as 10 and pound as 11; -99999 marks a
   * key the platform rejected. Any other game action value is returned unchanged, so 0 means
   * nothing to do.
   */
  public static int mapKeyToAction(int keyCode, Canvas canvas) {
    int action;

    try {
      action = canvas.getGameAction(keyCode);
    } catch (Exception e) {
      return -99999;
    }

    switch (action) {
      case UP:
        action = 2;
        break;
      case LEFT:
        action = 4;
        break;
      case RIGHT:
        action = 6;
        break;
      case DOWN:
        action = 8;
        break;
      case FIRE:
        action = 5;
        break;
      default:
        // no game action: fall back to the number pad layout
        switch (keyCode) {
          case KEY_POUND:
            action = 11;
            break;
          case KEY_STAR:
            action = 10;
            break;
          case KEY_NUM1:
            action = 1;
            break;
          case KEY_NUM2:
            action = 2;
            break;
          case KEY_NUM3:
            action = 3;
            break;
          case KEY_NUM4:
            action = 4;
            break;
          case KEY_NUM5:
            action = 5;
            break;
          case KEY_NUM6:
            action = 6;
            break;
          case KEY_NUM7:
            action = 7;
            break;
          case KEY_NUM8:
            action = 8;
            break;
          case KEY_NUM9:
            action = 9;
            break;
          default:
            break;
        }
        break;
    }

    return action;
  }

  /**
   * Lets the anonymous loop thread set the private digits image.
   */
  static Image setDigitsImage(LevelCanvas canvas, Image image) {
    canvas.digitsImage = image;
    return image;
  }

  static void playPendingSound(LevelCanvas canvas) {
    canvas.playPendingSound();
  }

  /**
   * For each active effect slot the step counter advances first, so a slot spawned with step -1
   * uses table entry 0 on its first tick. For type 1, x moves by 0, then 8, then 12 per step
   * through step 10 and 0 after, 116 pixels in all. Meanwhile y changes by -48, by -12 three
   * times, by +12 four times and by +8 three times, ending 12 above the start.
   */
  public static void advanceEffects() {
    for (int i = 0; i < 5; ++i) {
      if (pickups[i][0] >= 0) {
        ++pickups[i][3];
        int step;
        if ((step = pickups[i][3]) < spriteOffsets.length) {
          pickups[i][2] += spriteOffsets[step][0];
          if (pickups[i][0] == 0) {
            pickups[i][1] -= spriteOffsets[step][1];
          } else {
            pickups[i][1] += spriteOffsets[step][1];
          }
        } else {
          pickups[i][0] = -1;
        }
      }
    }
  }

  /**
   * Runs every fourth tick over the level pickup slots (from 5 up): kind 5 moves to 7 with a
   * one-in-ten chance and returns via 8, while kind 6 loops through 9, 10 and 11; collectPickup
   * treats the kinds in each loop alike.
   */
  public static void cycleSpriteStates() {
    int i = pickups.length;

    while (true) {
      --i;
      if (i < 5) {
        return;
      }

      switch (pickups[i][0]) {
        case 5:
          if (random(10) == 0) {
            pickups[i][0] = 7;
          }
          break;
        case 6:
          pickups[i][0] = 9;
          break;
        case 7:
          pickups[i][0] = 8;
          break;
        case 8:
          pickups[i][0] = 5;
          break;
        case 9:
          pickups[i][0] = 10;
          break;
        case 10:
          pickups[i][0] = 11;
          break;
        case 11:
          pickups[i][0] = 6;
      }
    }
  }

  /**
   * Popups rise 6 pixels per tick while their count is positive; the count keeps falling below
   * zero, which still reads as unused. Then the ropes swing, the bullets move and only the pinned
   * actors update.
   */
  public final void updateActors() {
    int i = popups.length;
    while (--i >= 0) {
      if (popups[i][3]-- > 0) {
        popups[i][1] -= 6;
      }
    }

    for (int idx = 0; idx < ropes.length; idx++) {
      advanceRope(idx);
    }

    updateHazards();

    int count = LevelCanvas.pinnedActorCount;

    while (--count >= 0) {
      byte actorIdx = LevelCanvas.pinnedActors[count];

      actors[actorIdx].update();
    }
  }

  private void advanceRope(int i) {
    if (++this.ropes[i][2] >= this.frameSeq.length) {
      this.ropes[i][2] = 0;
    }
  }

  /**
   * Bullets move 12 pixels per tick in their direction and lose one tick of life, so a player's
   * shot with 15 ticks travels up to 180 pixels; leaving the map sideways or entering a solid mask
   * cell ends a bullet.
   */
  private void updateHazards() {
    for (int i = bullets.length - 1; i >= 0; i--) {
      if (bullets[i][3] >= 0) {
        bullets[i][0] += 12 * bullets[i][2];
        --bullets[i][3];
        if (bullets[i][0] < 0 || bullets[i][0] >= maxPixelX - 1) {
          bullets[i][3] = -1;
        } else if (isSolidAt(bullets[i][0], bullets[i][1])) {
          bullets[i][3] = -1;
        } else {
          if (bullets[i][4] == 0) {
            // player bullet: test against shootable actors
            int j = LevelCanvas.solidActorCount;

            // The scan does not stop at the first hit, so one shot kills every overlapping
            // shootable actor in the same tick; event bit 512 is raised for each hit.
            while (--j >= 0) {
              byte idx = LevelCanvas.solidActors[j];
              int type = LevelCanvas.actors[idx].type;

              // A hit tests the bullet point against a box that is the actor's width centred on
              // x and its height above y.
              if (bullets[i][0] > LevelCanvas.actors[idx].x - Monster.stats[type][0] / 2 && bullets[i][0] < LevelCanvas.actors[idx].x + Monster.stats[type][0] / 2 && bullets[i][1] > LevelCanvas.actors[idx].y - Monster.stats[type][1] && bullets[i][1] < LevelCanvas.actors[idx].y) {
                bullets[i][3] = -1;
                eventFlags |= 512;
                if (!LevelCanvas.actors[idx].isDead) {
                  LevelCanvas.actors[idx].die();
                }
              }
            }
            continue;
          }

          // Enemy bullets hit when strictly inside the player's 12x36 box; loseLife applies the
          // invulnerability rule.
          int bx = bullets[i][0];
          int by = bullets[i][1];
          if (bx > playerX && bx < playerX + 12 && by > playerY && by < playerY + 36) {
            bullets[i][3] = -1;
            this.loseLife();
          }
        }
      }
    }
  }

  /**
   * Advances the player one tick in stages: riding a rope, vertical motion in sub-pixel steps,
   * then horizontal motion with small-step climbing, and finally copying the sub-pixel position to
   * playerX and playerY.
   */
  public final void updatePlayer() {
    if (this.respawnCountdown >= 0) {
      return;
    }

    // The loop runs from the last rope down, so when several ropes match, the lowest index wins.
    if (this.rideActor < 0) {
      int ropeCount = this.ropes.length;

      while (--ropeCount >= 0) {
        this.grabRope(ropeCount);
      }

      // Only a grab of a different rope clears held sideways input; regrabbing the rope just left
      // keeps the input, so a held direction carries the player away again.
      if (this.rideActor >= 0 && this.lastRideActor != this.rideActor) {
        this.actionHeld = false;
        this.moveLeft = false;
        this.moveRight = false;
      }
    }

    if (this.rideActor >= 0) {
      this.lastRideActor = this.rideActor;
      this.velocityY = 0;
      boolean leave = false;
      if (this.moveLeft || this.moveRight) {
        // Moving sideways jumps off the rope.
        this.velocityY = -640;
        leave = true;
      }

      // Up and down move one segment per tick; a velocityY of plus or minus 1 only tells
      // pickPlayerFrame to animate. Going down past segment 28 drops the player off with a
      // downward speed of 256.
      if (this.moveUp) {
        this.velocityY = -1;
        if (this.rideFrame > 0) {
          --this.rideFrame;
        }
      }

      if (this.moveDown) {
        this.velocityY = 1;
        if (this.rideFrame < 28) {
          ++this.rideFrame;
        } else {
          this.velocityY = 256;
          leave = true;
        }
      }

      if (!leave) {
        int frame = this.frameSeq[this.ropes[this.rideActor][2]];
        // While riding, the player is placed on the current segment of the rope. The
        // offsets are in 4-pixel units, and -6 centres the 12-pixel body.
        playerX = this.ropes[this.rideActor][0] + this.xOffsets[frame][this.rideFrame] * 4 - 6;
        playerY = this.ropes[this.rideActor][1] + this.yOffsets[frame][this.rideFrame] * 4;
        this.playerPosX = playerX * 85;
        this.playerPosY = playerY * 85;
        return;
      }

      this.lastRideActor = this.rideActor;
      this.rideActor = -1;
    }

    // Directions are 1 up, 2 right, 3 down and 4 left; a kept platformDir takes precedence over
    // the one derived from speed.
    int direction = 0;
    if (this.platformDir > 0) {
      direction = this.platformDir;
    }

    // positions are kept in 1/85 pixel units
    int preX = this.playerPosX;
    int origY = this.playerPosY;
    int jump = 0;
    // touchingHazard's answer becomes the climbing state, which turns gravity off below.
    this.climbing = touchingHazard(this.playerPosX, this.playerPosY);
    if (!this.climbing) {
      boolean onFloor = false;
      // Resting on the map's bottom limit counts as floor; on level 4, touching it kills the
      // player instead.
      if (this.playerPosY == (maxPixelY - 36) * 85) {
        this.inAir = false;
        this.velocityY = 0;
        if (midlet.level == 4) {
          if (!this.dead) {
            this.dead = true;
            this.respawnCountdown = 32;
          }
        } else if (this.moveUp) {
          onFloor = true;
        }
      }

      // A jump starts when up is held on the floor, or at rest with something solid or climbable
      // one unit below; it also starts when a launch is pending or when resting on a bounce actor.
      // A launch uses 1664 instead of 1280.
      if (onFloor || this.velocityY == 0 && this.moveUp && (this.collides(this.playerPosX, this.playerPosY + 85, direction) || touchingHazard(this.playerPosX, this.playerPosY + 85)) || this.launchPending || this.bounceActor >= 0 && this.velocityY == 0 && this.moveUp) {
        jump = 1280;
        if (this.launchPending) {
          jump = 1664;
          this.velocityY = 0;
          eventFlags |= 64;
        }

        this.inAir = true;
        this.animCounter = 0;
        this.launchPending = false;
      }

      // Gravity adds 90 per tick and falling is capped at 1280. A jump from rest gives 0 + 90 -
      // 1280 = -1190, about 14 pixels up in the first tick, and the rise lasts about 14 ticks.
      this.velocityY = this.velocityY + 90 - jump;
      if (this.velocityY > 0 && this.velocityY > 1280) {
        this.velocityY = 1280;
      }
    } else {
      // While climbing there is no gravity; up or down moves 256 units, about 3 pixels, per tick.
      this.velocityY = 0;
      if (this.moveUp) {
        this.velocityY = -256;
      }

      if (this.moveDown) {
        this.velocityY = 256;
      }
    }

    // The vertical move is split into steps of at most one pixel, so a fast fall cannot pass
    // through a thin tile; at the cap of 1280, 1280 / 85 = 15 gives 16 steps of 80 units.
    int steps = Math.abs(this.velocityY / 85) + 1;

    for (int step = 0; step < steps; ++step) {
      if (direction == 0) {
        if (this.velocityY < 0) {
          direction = 1;
        }

        if (this.velocityY > 0) {
          direction = 3;
        }
      }

      this.playerPosY += this.velocityY / steps;
      if (this.playerPosY < 0) {
        this.playerPosY = 0;
        this.velocityY = 0;
      }

      if (this.playerPosY / 85 + 36 > maxPixelY) {
        this.playerPosY = (maxPixelY - 36) * 85;
        this.velocityY = 0;
      }

      // A blocked step goes back to the last free position and stops vertical motion. Climbable
      // tiles also act as a floor when falling unless down is held, and a landing sets animCounter
      // to -3 for three landing frames.
      if (this.collides(this.playerPosX, this.playerPosY, direction) || !this.moveDown && !this.climbing && touchingHazard(this.playerPosX, this.playerPosY) && this.velocityY > 0) {
        this.playerPosY = origY;
        this.velocityY = 0;
        if (this.inAir) {
          this.inAir = false;
          this.animCounter = -3;
        }
      }

      // A kept direction is dropped once the pass-through contact ends, and taken from the current
      // direction when contact starts.
      if (this.platformDir > 0 && !this.stickyWall) {
        this.platformDir = 0;
        direction = 0;
      } else if (this.platformDir == 0 && this.stickyWall) {
        this.platformDir = direction;
      }

      origY = this.playerPosY;
    }

    // Holding a direction adds 264 per tick against computeRecoil's friction; the speed is capped
    // at 768 when walking and 256 when climbing.
    int push = 0;
    if (this.moveRight) {
      push = 264;
    }

    if (this.moveLeft) {
      push = -264;
    }

    this.velocityX += push - this.computeRecoil();
    if (this.climbing) {
      if (this.velocityX > 256) {
        this.velocityX = 256;
      }

      if (this.velocityX < -256) {
        this.velocityX = -256;
      }
    } else {
      if (this.velocityX > 768) {
        this.velocityX = 768;
      }

      if (this.velocityX < -768) {
        this.velocityX = -768;
      }
    }

    // Horizontal motion is one step per tick, clamped to the map.
    this.playerPosX += this.velocityX;
    if (this.playerPosX < 0) {
      this.playerPosX = 0;
    }

    if (this.playerPosX / 85 + 12 > maxPixelX) {
      this.playerPosX = (maxPixelX - 12) * 85;
    }

    int baseY = this.playerPosY;
    int freeOffset = -100;
    if (direction == 0) {
      if (this.velocityX < 0) {
        direction = 4;
      }

      if (this.velocityX > 0) {
        direction = 2;
      }
    }

    if (this.velocityY == 0 && !this.climbing) {
      // walking: step up or down small ledges
      int offset = -6;

      // Probes offsets from 6 pixels up to 5 down and moves the player to the last free offset
      // before the first blocked one. On flat ground the first block is at +1, so y stays; a ledge
      // 3 pixels higher blocks first at -2 and lifts y by 3. If -6 is already blocked, the
      // horizontal move is undone; with no block in range, nothing changes and gravity takes over.
      while (offset < 6) {
        if (!this.collides(this.playerPosX, baseY + offset * 85, direction)) {
          freeOffset = offset;
          offset++;
          continue;
        }

        if (freeOffset == -100) {
          this.playerPosX = preX;
          this.velocityX = 0;
        } else if (freeOffset == offset - 1) {
          this.playerPosY = baseY + (offset - 1) * 85;
        } else {
          this.playerPosX = preX;
          this.velocityX = 0;
        }
        break;
      }

      if (!this.stickyWall) {
        this.platformDir = 0;
      } else if (this.platformDir == 0 && this.stickyWall) {
        this.platformDir = direction;
      }
    } else {
      // In the air, a single test at the new position decides; a hit undoes the horizontal move.
      int oldDir = this.platformDir;
      if (this.collides(this.playerPosX, this.playerPosY, direction)) {
        this.playerPosX = preX;
        this.velocityX = 0;
      }

      // In the air, a kept vertical direction (1 or 3) survives the loss of contact.
      if (!this.stickyWall) {
        if (oldDir != 1 && oldDir != 3) {
          this.platformDir = 0;
        }
      } else if (this.platformDir == 0 && this.stickyWall) {
        this.platformDir = direction;
      }
    }

    playerX = this.playerPosX / 85;
    playerY = this.playerPosY / 85;
  }

  /**
   * A hit costs one health and starts 100 ticks of invulnerability; from health 5, the sixth hit
   * takes it below 0 and starts the 32-tick death countdown. Event bit 32 marks a hit, 4096 a
   * death with lives left and 16384 a death with none.
   */
  private void loseLife() {
    if (invulnTimer == 0) {
      this.vibrate = true;
      --health;
      if (health < 0) {
        this.dead = true;
        this.respawnCountdown = 32;
        if (livesLeft > 0) {
          eventFlags |= 4096;
        } else {
          eventFlags |= 16384;
        }
      } else {
        eventFlags |= 32;
      }

      invulnTimer = 100;
    }
  }

  /**
   * Drops the level's arrays and images so the garbage collector can reclaim them before control
   * leaves the canvas.
   */
  public final void releaseResources() {
    strings = null;
    tileDefs = null;
    spriteImages = null;
    pickups = null;
    actors = null;
    tileSprites = null;
    triggers = null;
    playerSprites = null;
    chunkStart = null;
    decorTiles = null;
    tileSprites = null;
    tileCodes = null;
    tileActorIndex = null;
    chunkPresent = null;
    Monster.sprites = null;
    Monster.stats = null;
    Monster.frames = null;
    tileMasks = null;
    backdropImage = null;
    System.gc();
  }

  /**
   * Each of the 15 slots is stopped if running (followed by a 300 ms pause), deallocated if
   * prefetched, then closed; an exception skips only the rest of that slot.
   */
  public final void stopAllSounds() {
    if (midlet.musicLevel > 0) {
      int i = 15;

      while (--i >= 0) {
        try {
          if (this.soundPlayers[i] != null) {
            if (this.soundPlayers[i].getState() == Player.STARTED) {
              this.soundPlayers[i].stop();

              try {
                Thread.sleep(300L);
              } catch (Exception e) {
              }
            }

            if (this.soundPlayers[i].getState() == Player.PREFETCHED) {
              this.soundPlayers[i].deallocate();
            }

            this.soundPlayers[i].close();
            this.soundPlayers[i] = null;
          }
        } catch (Exception e) {
        }
      }
    }

    this.soundPlayers = null;
  }

  public final void clearSlotThirty() {
    this.spriteImages[30] = null;
  }

  /**
   * Runs on the loop thread. In the level-over state any request ends the game loop, and outside
   * play requests are dropped.
   */
  public final void handleMenuInput() {
    if (!gameRunning) {
      return;
    }

    if (gameState == 2) {
      gameRunning = false;
      return;
    }

    if (gameState != 1) {
      pendingRequest = -1;
      return;
    }

    if (pendingRequest == 2) {
      // Trial mode, set when musicLevel is 0, cannot turn sound on.
      if (this.trialMode) {
        return;
      }

      // playPendingSound returns before clearing the flags whenever effects are off, so stale
      // flags are dropped here rather than played once effects turn on.
      eventFlags = 0;
      // Mode 0 plays looping music; mode 1 plays effect sounds from eventFlags.
      if (midlet.soundMode == 0) {
        midlet.soundMode = 1;
      } else {
        midlet.soundMode = 0;
      }

      pauseMusic();
      if (midlet.soundMode == 0) {
        startMusic();
      }

      pendingRequest = -1;
      return;
    }

    // Request 1 opens the menu, or, if it is already open, picks row 0, which closes it.
    if (!inMenu) {
      finishLevel();
    } else {
      menuSelection = 0;
      activateMenuItem();
    }

    pendingRequest = -1;
  }

  /**
   * Reads the level resource in order: four size bytes, the decor tiles, one presence byte per
   * chunk, background and then code bytes for the stored chunks, then actors and pickups.
   * Positions in the file are scaled by 24/32, so 64 becomes 48.
   */
  public final void loadLevel() throws Exception {
    InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/lev").append(Integer.toString(midlet.level)).append(".bin").toString());
    DataInputStream stream = new DataInputStream(resourceAsStream);

    this.chunksX = stream.readByte();
    this.chunksY = stream.readByte();
    chunkTilesX = stream.readByte();
    chunkTilesY = stream.readByte();
    // For example, 4 x 2 chunks of 10 x 8 tiles give a 960 x 384 pixel map, so maxPixelX is 959
    // and maxPixelY is 383.
    maxPixelX = this.chunksX * chunkTilesX * 24 - 1;
    maxPixelY = this.chunksY * chunkTilesY * 24 - 1;
    this.tilesX = this.chunksX * chunkTilesX;
    this.tilesY = this.chunksY * chunkTilesY;
    this.decorTiles = new byte[chunkTilesX * this.chunksY * chunkTilesY];

    for (int i = 0; i < chunkTilesX * this.chunksY * chunkTilesY; ++i) {
      this.decorTiles[i] = stream.readByte();
    }

    int chunkCount = 0;
    int nextStart = 0;
    this.chunkPresent = new byte[this.chunksY * this.chunksX];
    chunkStart = new int[this.chunksX][this.chunksY];

    for (int row = 0; row < this.chunksY; ++row) {
      for (int col = 0; col < this.chunksX; ++col) {
        byte present = stream.readByte();
        this.chunkPresent[col + row * this.chunksX] = present;
        chunkCount += present;
        if (present > 0) {
          // Stored chunks are packed one after another in reading order; for example, the second
          // present chunk starts at chunkTilesX * chunkTilesY.
          chunkStart[col][row] = nextStart;
          nextStart += chunkTilesX * chunkTilesY;
        } else {
          // empty chunks point into decorTiles, offset by 10000
          chunkStart[col][row] = 10000 + chunkTilesX * chunkTilesY * row;
        }
      }
    }

    int tileCount = chunkCount * chunkTilesX * chunkTilesY;
    this.tileSprites = new byte[tileCount];

    for (int i = 0; i < tileCount; ++i) {
      this.tileSprites[i] = stream.readByte();
    }

    tileCodes = new byte[tileCount];
    tileActorIndex = new byte[tileCount];

    for (int i = 0; i < tileCount; ++i) {
      // -126 means there is no pickup on this tile.
      tileActorIndex[i] = -126;
      tileCodes[i] = stream.readByte();
    }

    int actorCount;
    actors = new Monster[actorCount = stream.readInt()];

    for (int i = 0; i < actorCount; ++i) {
      byte type = stream.readByte();
      // Adding half of stats[type][0] to the file's x gives the centre x that the hit tests use; y
      // is used as the actor's bottom.
      int x = stream.readInt() * 24 / 32 + Monster.stats[type][0] / 2;
      int y = stream.readInt() * 24 / 32;
      byte rangeA = 0;
      byte rangeB = 0;
      // Only types 2 and 3 carry two range bytes; other types get 0 and 0.
      if (type == 2 || type == 3) {
        rangeA = stream.readByte();
        rangeB = stream.readByte();
      }

      actors[i] = new Monster(x, y, type);
      // Each type 11 actor is worth 50 points, the amount showPickupEffect(-1) awards.
      if (type == 11) {
        this.coinTarget += 50;
      }

      actors[i].setRange(rangeA, rangeB);
    }

    int pickupCount;
    // the first five slots are reserved for short-lived effects
    pickups = new int[(pickupCount = stream.readInt()) + 5][4];

    for (int i = 0; i < 5; ++i) {
      pickups[i][0] = -1;
      // The x is set far off the map; the -1 kind already marks the slot as free.
      pickups[i][1] = -1000;
    }

    for (int i = 0; i < pickupCount; ++i) {
      byte kind;
      // Points toward the target follow the amounts showPickupEffect awards: 50, 20 and 10.
      switch (kind = stream.readByte()) {
        case 2:
          this.coinTarget += 50;
          break;
        case 5:
          this.coinTarget += 20;
          break;
        case 6:
          this.coinTarget += 10;
          break;
        default:
          break;
      }

      pickups[i + 5][0] = kind;
      pickups[i + 5][1] = stream.readInt() * 24 / 32;
      pickups[i + 5][2] = stream.readInt() * 24 / 32;
      int tile;
      // Pickups in stored chunks are entered in tileActorIndex as slot - 125, so slot 5 is stored
      // as -120.
      if ((tile = tileIndexFromPixels(pickups[i + 5][1], pickups[i + 5][2])) < 10000) {
        tileActorIndex[tile] = (byte) (i + 5 - 125);
      }

      // Kind 7 only marks the spawn point, so its slot is freed at once.
      if (kind == 7) {
        pickups[i + 5][0] = -1;
        tileActorIndex[tile] = -126;
        this.spawnX = pickups[i + 5][1];
        this.spawnY = pickups[i + 5][2];
      }
    }

    // Kinds 8 and 9 become ropes, with 9 swinging mirrored; two passes are needed because the rope
    // array is sized by the count.
    int ropeCount = 0;

    for (int i = 0; i < pickupCount; ++i) {
      if (pickups[i + 5][0] == 8 || pickups[i + 5][0] == 9) {
        ++ropeCount;
      }
    }

    this.ropes = new int[ropeCount][32];
    int ropeIdx = 0;

    for (int i = 0; i < pickupCount; ++i) {
      if (pickups[i + 5][0] == 8 || pickups[i + 5][0] == 9) {
        this.initRope(pickups[i + 5][1], pickups[i + 5][2], ropeIdx, pickups[i + 5][0] - 8);
        pickups[i + 5][0] = -1;
        int tile;
        if ((tile = tileIndexFromPixels(pickups[i + 5][1], pickups[i + 5][2])) < 10000) {
          tileActorIndex[tile] = -126;
        }

        ++ropeIdx;
      }
    }

    stream.close();
    // The target is 90% of all points, rounded down to tens: 370 gives 333 and then 330.
    this.coinTarget = this.coinTarget * 90 / 100;
    this.coinTarget /= 10;
    this.coinTarget *= 10;
    // Both need the arrays read above: the triggers scan tileCodes and chunkPresent, and the actor
    // lists scan actors.
    this.buildTriggerList();
    buildActorLists();
    int i = this.popups.length;

    while (--i >= 0) {
      this.popups[i][3] = -1;
    }
  }

  public final void loadEndImage() {
    try {
      this.spriteImages[30] = Image.createImage("/30.png");
    } catch (Exception e) {
    }
  }

  /**
   * Draws the map rectangle whose top-left is map pixel (mapX, mapY), with size width x height, at
   * (localX, localY) in g, clipped to that area: first the backdrop or fill, then the background
   * sprite and code layer of each covered tile. For example, mapX 50 with width 30 covers map
   * pixels 50 to 79, which are tile columns 2 and 3.
   */
  private void drawMapRegion(Graphics g, int mapX, int mapY, int localX, int localY, int width, int height) {
    if (width != 0 && height != 0) {
      int startX = mapX / 24;
      int startY = mapY / 24;
      int endX = (mapX + width - 1) / 24;
      int endY = (mapY + height - 1) / 24;
      g.setClip(localX, localY, width, height);
      if (this.useBackdrop) {
        g.setClip(localX, localY, width, height);

        for (int x = localX; x < width + localX; x += 24) {
          // The backdrop is shifted up by mapY so its gradient stays fixed to the map.
          g.drawImage(this.backdropImage, x, -mapY + localY, 20);
        }
      } else {
        g.setColor(fillColors[0]);
        g.fillRect(localX, localY, width, height);
      }

      for (int col = startX; col <= endX; ++col) {
        for (int row = startY; row <= endY; ++row) {
          int tile = tileIndexOf(col, row);
          int spriteId = -1;
          int frameId;
          // Decor tiles have only one layer, drawn from tileDefs row id + 109.
          if (tile >= 10000) {
            frameId = decorTiles[tile - 10000] + 109;
          } else {
            frameId = tileCodes[tile];
            spriteId = tileSprites[tile] + 109;
          }

          int screenX = localX + col * 24 - mapX;
          int screenY = localY + row * 24 - mapY;
          if (spriteId >= 0) {
            this.drawTile(screenX, screenY, localX, localY, width, height, spriteId, g, false, 0);
          }

          if (frameId >= 0) {
            this.drawTile(screenX, screenY, localX, localY, width, height, frameId, g, false, 0);
          }
        }
      }
    }
  }

  /**
   * Picks the player frame and advances animCounter: 0 to 3 walking right, 4 standing right, 5 to
   * 8 walking left, 9 standing left, 10 for the first three air ticks and 11 after (13 and 14
   * facing left), and 12 or 15 when landing. 16 and 17 are used on a rope or when climbing
   * vertically, 18 and 19 otherwise when climbing, 20 to 22 when shooting right and 23 to 25 when
   * shooting left. Walk frames change every three ticks.
   */
  private int pickPlayerFrame() {
    // The shooting pose holds until handleActionKey runs again, which needs a new key press
    // because firing clears actionHeld.
    if (this.shooting) {
      ++this.animCounter;
      if (this.animCounter > 11) {
        this.animCounter = 11;
      }

      int actionFrame = 20;
      switch (this.animCounter) {
        case 3:
        case 4:
          ++actionFrame;
          break;
        case 5:
        case 6:
          actionFrame += 2;
          break;
        default:
          break;
      }

      if (this.facingLeft) {
        actionFrame += 3;
      }

      return actionFrame;
    }

    if (this.rideActor >= 0) {
      if (this.velocityY != 0) {
        ++this.animCounter;
        if (this.animCounter > 11) {
          this.animCounter = 0;
        }
      }

      return 18 + this.animCounter / 3 % 2 - 2;
    }

    if (this.climbing) {
      if (this.velocityY != 0 || Math.abs(this.velocityX) > 10) {
        ++this.animCounter;
        if (this.animCounter > 11) {
          this.animCounter = 0;
        }
      }

      int actionFrame = 18 + this.animCounter / 3 % 2;
      if (this.velocityY != 0) {
        actionFrame -= 2;
      }

      return actionFrame;
    }

    if (this.animCounter < 0) {
      ++this.animCounter;
      int actionFrame = 12;
      if (this.facingLeft) {
        actionFrame += 3;
      }

      return actionFrame;
    }

    if (this.inAir) {
      int actionFrame;
      if (this.animCounter < 3) {
        actionFrame = 10;
      } else {
        actionFrame = 11;
      }

      ++this.animCounter;
      if (this.animCounter > 3) {
        this.animCounter = 3;
      }

      if (this.facingLeft) {
        actionFrame += 3;
      }

      return actionFrame;
    }

    ++this.animCounter;
    if (this.animCounter >= 12) {
      this.animCounter = 0;
    }

    int animIdx = this.animCounter / 3;
    if (this.moveRight) {
      return 0 + animIdx % 4;
    }

    if (this.moveLeft) {
      return 5 + animIdx % 4;
    }

    if (this.facingLeft) {
      return 9;
    }

    return 4;
  }

  /**
   * Converts map tile coordinates to a stored index, or to 10000 or more for decor. With 10 x 8
   * tile chunks, tile (23, 5) lies in chunk (2, 0) at offset 5 * 10 + 3 = 53.
   */
  private static int tileIndexOf(int mapX, int mapY) {
    int chunkX = mapX / chunkTilesX;
    int chunkY = mapY / chunkTilesY;
    return chunkStart[chunkX][chunkY] + mapY % chunkTilesY * chunkTilesX + mapX % chunkTilesX;
  }

  /**
   * Same as tileIndexOf, but from pixels, dividing by 24 first.
   */
  public static int tileIndexFromPixels(int px, int py) {
    int tileX = px / 24;
    int tileY = py / 24;
    int chunkX = tileX / chunkTilesX;
    int chunkY = tileY / chunkTilesY;
    return chunkStart[chunkX][chunkY] + tileY % chunkTilesY * chunkTilesX + tileX % chunkTilesX;
  }

  /**
   * Same calculation as tileIndexOf.
   */
  private static int chunkTileIndex(int mapX, int mapY) {
    int chunkX = mapX / chunkTilesX;
    int chunkY = mapY / chunkTilesY;
    return chunkStart[chunkX][chunkY] + mapY % chunkTilesY * chunkTilesX + mapX % chunkTilesX;
  }

  private void playSound(int soundID) {
    if (this.soundsOff) {
      return;
    }

    try {
      this.playTrack(soundID);
    } catch (Exception e) {
    }
  }

  public final void startMusic() {
    try {
      this.playTrack(0);
    } catch (Exception e) {
    }
  }

  /**
   * Plays sound slot id (slot 0 is the music) unless an effect in slots 1 to 14 is running, so a
   * new sound never cuts another off. The music slot itself is not checked, and the music is kept
   * from starting while an effect plays.
   */
  private void playTrack(int id) {
    int i = 15;

    while (--i >= 1) {
      if (this.soundPlayers[i] != null) {
        // an effect is still playing: do not interrupt it
        if (this.soundPlayers[i].getState() == Player.STARTED) {
          return;
        }

        if (id != i) {
          this.soundPlayers[i].getState();
        }
      }
    }

    if (id >= 0) {
      // A player is prefetched on first use and started only once PREFETCHED.
      if (this.soundPlayers[id].getState() == Player.REALIZED) {
        try {
          this.soundPlayers[id].prefetch();
        } catch (Exception e) {
        }
      }

      if (this.soundPlayers[id].getState() == Player.PREFETCHED) {
        // The music loops without end.
        if (id == 0) {
          try {
            this.soundPlayers[0].setLoopCount(-1);
          } catch (Exception e) {
          }
        }

        try {
          this.soundPlayers[id].start();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Called when the canvas is hidden: opens the menu and stops running sounds; showNotify later
   * asks the loop to restart the music.
   */
  public final void hideNotify() {
    finishLevel();
    pauseSounds();
  }

  /**
   * Frees every bullet slot.
   */
  public static void clearBullets() {
    int i = bullets.length;

    while (--i >= 0) {
      bullets[i][3] = -1;
    }
  }

  /**
   * Runs on the UI thread and only records input: ten action-10 presses in a row end the level as
   * won, and fire during an intro ends the intro. Other actions are left in lastAction for
   * handleActionKey on the loop thread.
   */
  public final void keyPressed(int keyCode) {
    // Key '1' toggles sound, and the soft key -7 requests the menu.
    if (keyCode == -7) {
      this.pendingRequest = 1;
    } else if (keyCode == KEY_NUM1) {
      this.pendingRequest = 2;
    } else {
      int action;
      if ((action = mapKeyToAction(keyCode, this)) == -99999) {
        this.actionHeld = false;
      } else {
        if (action == 10) {
          ++this.comboCount;
          if (this.comboCount >= 10) {
            this.gameWon = true;
            this.gameState = 2;
          }
        } else {
          this.comboCount = 0;
        }

        if (action == 5 && this.gameState == 10) {
          this.titleRunning = false;
        } else {
          this.actionHeld = true;
          this.keyUpPending = false;
          this.lastAction = action;
        }
      }
    }
  }

  /**
   * Any release clears all four move flags, not only those of the released key, so the player
   * stops even if another direction is still held.
   */
  public final void keyReleased(int keyCode) {
    this.moveLeft = false;
    this.moveRight = false;
    this.moveUp = false;
    this.moveDown = false;
    int action = -99999;

    try {
      action = this.getGameAction(keyCode);
    } catch (Exception e) {
    }

    if (action == -99999) {
      this.actionHeld = false;
      this.keyUpPending = false;
    } else {
      this.actionHeld = false;
      this.keyUpPending = true;
    }
  }

  /**
   * Applies lastAction on the loop thread. Direction flags stay set until a key is released, while
   * fire acts once.
   */
  public final void handleActionKey() {
    if (this.gameState == 2) {
      if (this.lastAction == 5) {
        this.gameRunning = false;
      }
      return;
    }

    if (this.inMenu) {
      // In trial mode row 1 is hidden, so moving up from 2 lands on 0 and moving down from 0 lands
      // on 2.
      switch (this.lastAction) {
        case 2:
          this.menuSelection = Math.max(0, --this.menuSelection);
          if (this.menuSelection == 1 && this.trialMode) {
            this.menuSelection = 0;
          }
          break;
        case 5:
          this.activateMenuItem();
          break;
        case 8:
          this.menuSelection = Math.min(this.menuOrder.length - 1, ++this.menuSelection);
          if (this.menuSelection == 1 && this.trialMode) {
            this.menuSelection = 2;
          }
          break;
        default:
          break;
      }

      this.actionHeld = false;
      return;
    }

    // No control while the respawn countdown runs.
    if (this.respawnCountdown >= 0) {
      return;
    }

    this.shooting = false;
    switch (this.lastAction) {
      case 2:
        this.moveUp = true;
        this.moveDown = false;
        return;
      case 4:
        this.moveLeft = true;
        this.moveRight = false;
        this.facingLeft = true;
        return;
      case 5:
        // A shot needs vertical rest, no climbing, no rope and some ammo; it leaves from 12 pixels
        // below the player's top and lives 15 ticks.
        if (this.velocityY == 0 && this.ammo > 0 && !this.climbing && this.rideActor < 0) {
          int dir = 1;
          if (this.facingLeft) {
            dir = -1;
          }

          fireBullet(playerX, playerY + 12, dir, 15, 0, true);
          --this.ammo;
          this.animCounter = 0;
          this.actionHeld = false;
          this.shooting = true;
          this.moveLeft = false;
          this.moveRight = false;
          this.moveUp = false;
          this.moveDown = false;
        }
        break;
      case 6:
        this.moveRight = true;
        this.moveLeft = false;
        this.facingLeft = false;
        return;
      case 8:
        this.moveDown = true;
        this.moveUp = false;
        return;
      default:
        break;
    }
  }

  /**
   * Tests the 12x36 player box against the pickup's 24x24 cell, edges included, and applies the
   * pickup: kinds 0 and 1 (the effect types) hurt, 3 sets health to 5, 4 refills ammo and the
   * score kinds add points. Any collected slot is freed and true is returned.
   */
  private boolean collectPickup(int idx) {
    int kind;
    if ((kind = pickups[idx][0]) < 0) {
      return false;
    }

    int px = pickups[idx][1];
    if (playerX + 12 >= px && playerX <= px + 24) {
      int py = pickups[idx][2];
      if (playerY + 36 >= py && playerY <= py + 24) {
        if (kind != 0 && kind != 1) {
          switch (kind) {
            case 2:
              this.showPickupEffect(2, px, py);
              break;
            case 3:
              health = 5;
              eventFlags |= 2048;
              break;
            case 4:
              this.ammo = this.ammoRefill;
              eventFlags |= 8192;
              break;
            case 5:
            case 7:
            case 8:
              this.showPickupEffect(5, px, py);
              break;
            case 6:
            case 9:
            case 10:
            case 11:
              this.showPickupEffect(6, px, py);
              break;
            default:
              break;
          }
        } else {
          this.loseLife();
        }

        pickups[idx][0] = -1;
        return true;
      }
    }

    return false;
  }

  /**
   * Draws v right-aligned in the given number of 12x14 glyphs, 13 pixels apart, where glyph d sits
   * at 12 * d in the strip. With v 7 and 4 digits, 7 goes in the last place and glyph 10 in the
   * other three; v 0 still draws one 0.
   */
  private void drawDigits(int x, int y, int v, int digits, Graphics g) {
    // digits past the leading ones are drawn from the blank half of the strip
    int leadingZeroShift = 0;
    int pos = digits;

    while (--pos >= 0) {
      g.setClip(x + pos * 13, y, 12, 14);
      g.drawImage(this.digitsImage, x + pos * 13 - 12 * (v % 10 + leadingZeroShift), y, 20);
      v /= 10;
      if (v == 0) {
        leadingZeroShift = 10;
      }
    }
  }

  /**
   * Creates any missing players: slot 0 gets the theme's music and each sound id its effect, all
   * as MIDI from resources; then every player's volume is set from the midlet's music level.
   */
  public final void loadSounds() {
    if (this.soundPlayers == null) {
      this.soundPlayers = new Player[15];
    }

    if (this.soundPlayers[0] == null) {
      this.loadPlayer(new StringBuffer().append("/m").append(Integer.toString(midlet.theme)).toString(), 0);
    }

    for (int i = 0; i < soundIds.length; ++i) {
      int id = soundIds[i];
      if (this.soundPlayers[id] == null) {
        this.loadPlayer(new StringBuffer().append("/f").append(Integer.toString(id)).toString(), id);
      }
    }

    for (int i = 0; i < 15; ++i) {
      if (this.soundPlayers != null && this.soundPlayers[i] != null) {
        try {
          VolumeControl vc;
          if ((vc = (VolumeControl) this.soundPlayers[i].getControl("VolumeControl")) != null) {
            // The level index is 1-based, matching the musicLevel setting.
            vc.setLevel(TextRenderer.volumeLevels[midlet.musicLevel - 1]);
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * serviceRepaints waits for the pending paint, so each tick's frame is drawn before the loop
   * goes on.
   */
  public final void repaintNow() {
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Friction: 40% of the speed plus one, never more than the speed itself, with the speed's sign.
   * Holding right from rest gives 264, then 264 + 264 - 106 = 422, approaching about 657, where
   * push and friction balance; a speed of 1 drops to 0.
   */
  private int computeRecoil() {
    int mag = Math.min(4 * Math.abs(this.velocityX) / 10 + 1, Math.abs(this.velocityX));
    if (this.velocityX < 0) {
      return -mag;
    }

    if (this.velocityX == 0) {
      return 0;
    }

    return mag;
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    switch (this.gameState) {
      case 0: {
        g.setClip(0, 0, this.screenWidth, this.screenHeight + 1);
        g.setClip(0, 0, this.screenWidth, this.screenHeight + 1);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight + 1);
        g.setColor(140, 140, 140);
        // For example, a 176-pixel-wide screen gives 13 segments starting 10 pixels from the left;
        // segments from loadProgress * 13 / loadTotal on are drawn darker.
        int segments = this.screenWidth / 12 - 1;
        int left = (this.screenWidth - segments * 12) / 2;
        int filled = Math.min(this.loadProgress, this.loadTotal) * segments / this.loadTotal;

        for (int i = 0; i < segments; ++i) {
          if (i >= filled) {
            g.setColor(80, 80, 80);
          }

          g.fillRect(left + i * 12, this.screenHeight / 2 - 3, 11, 6);
        }
        break;
      }
      case 1:
      case 2: {
        if (this.backBuffer == null) {
          return;
        }

        // the back buffer wraps around at (scrollX, scrollY)
        if (this.viewHeight - this.scrollY > 0) {
          // The buffer is drawn in up to four quadrants, so that buffer point (scrollX, scrollY)
          // lands at the screen's top-left and the parts beyond the seams fill the right and
          // bottom.
          g.setClip(0, 0, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY);
          g.drawImage(this.backBuffer, 0 - this.scrollX, 0 - this.scrollY, 20);
          g.setClip(this.viewWidth - this.scrollX, 0, this.scrollX, this.viewHeight - this.scrollY);
          g.drawImage(this.backBuffer, this.viewWidth - this.scrollX, 0 - this.scrollY, 20);
        }

        if (this.scrollY > 0) {
          g.setClip(0, this.viewHeight - this.scrollY, this.viewWidth - this.scrollX, this.scrollY);
          g.drawImage(this.backBuffer, 0 - this.scrollX, this.viewHeight - this.scrollY, 20);
          g.setClip(this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, this.scrollX, this.scrollY);
          g.drawImage(this.backBuffer, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, 20);
        }

        // Popups are drawn as two-digit numbers at their map position.
        int popupIdx = this.popups.length;
        while (--popupIdx >= 0) {
          if (this.popups[popupIdx][3] > 0) {
            this.drawDigits(this.popups[popupIdx][0] - this.cameraX, this.popups[popupIdx][1] - this.cameraY, this.popups[popupIdx][2], 2, g);
          }
        }

        // Effect slots are drawn directly; level pickups are only found through tileActorIndex on
        // the visible tiles below.
        for (int i = 4; i >= 0; --i) {
          this.drawPickup(i, g);
        }

        // Visible tile range plus a margin of one tile, clamped to the map.
        int startX = this.cameraX / 24 - 1;
        int startY = this.cameraY / 24 - 1;
        int cols = this.viewWidth / 24 + 3;
        int rows = this.viewHeight / 24 + 3;
        if (startX < 0) {
          startX = 0;
        }

        if (startY < 0) {
          startY = 0;
        }

        if (startX + cols >= this.tilesX) {
          cols = this.tilesX - startX - 1;
        }

        if (startY + rows >= this.tilesY) {
          rows = this.tilesY - startY - 1;
        }

        int row = rows;

        while (--row >= 0) {
          int col = cols;

          while (--col >= 0) {
            int tile;
            int pickup;
            if ((tile = chunkTileIndex(startX + col, startY + row)) < 10000 && (pickup = tileActorIndex[tile] + 125) >= 0) {
              this.drawPickup(pickup, g);
            }
          }
        }

        for (int i = actors.length - 1; i >= 0; --i) {
          int actorX;
          // Actors within 48 pixels of the view horizontally are drawn, with x as the frame's
          // anchor and y as its bottom; type 0 is lifted by the difference between columns 6 and 4
          // of its frame.
          if ((actorX = actors[i].x) + 48 >= this.cameraX && actorX - 48 <= this.cameraX + this.viewWidth) {
            int frame = actors[i].getFrame();
            int sx = actorX - this.cameraX - Monster.sprites[frame][5];
            int sy = actors[i].y - this.cameraY - Monster.sprites[frame][4] + 1;
            if (actors[i].type == 0) {
              sy -= Monster.sprites[frame][6] - Monster.sprites[frame][4];
            }

            g.setClip(sx, sy, Monster.sprites[frame][3], Monster.sprites[frame][4]);
            g.drawImage(this.spriteImages[Monster.sprites[frame][0]], sx - Monster.sprites[frame][1], sy - Monster.sprites[frame][2], 20);
          }
        }

        int ropeIdx = this.ropes.length;

        while (--ropeIdx >= 0) {
          this.drawRope(ropeIdx, g);
        }

        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(255, 0, 0);
        int bulletIdx = bullets.length;

        while (--bulletIdx >= 0) {
          if (bullets[bulletIdx][3] >= 0) {
            int bx = bullets[bulletIdx][0] - this.cameraX;
            int by = bullets[bulletIdx][1] - this.cameraY;
            g.drawImage(this.bulletImage, bx, by, 3);
          }
        }

        if (this.gameState != 2) {
          int frame = pickPlayerFrame();
          // The sprite is centred on the 12-pixel body, with its bottom at the feet.
          int px = playerX - this.cameraX + 6 - playerSprites[frame][5];
          int py = playerY - this.cameraY - playerSprites[frame][4] + 36 + 1;
          // Respawn: from 32 down to 27 the sprite rises 12 pixels per tick, to 60 above its spot;
          // from 26 it falls 12 per tick, passing its spot at 22, and at 0 it is not drawn.
          if (this.respawnCountdown >= 0) {
            if (this.respawnCountdown > 26) {
              py -= (32 - this.respawnCountdown) * 24 / 2;
            } else {
              py += (27 - this.respawnCountdown) * 24 / 2 - 60;
            }
          }

          if (this.respawnCountdown != 0) {
            g.setClip(px, py, playerSprites[frame][3], playerSprites[frame][4]);
            g.drawImage(this.spriteImages[playerSprites[frame][0]], px - playerSprites[frame][1], py - playerSprites[frame][2], 20);
          }

          g.setClip(0, 0, this.viewWidth, this.viewHeight);
          // The circle alternates colours every four ticks.
          if (invulnTimer > 0) {
            if (this.frameCounter % 8 < 4) {
              g.setColor(100, 100, 200);
            } else {
              g.setColor(130, 130, 230);
            }

            g.drawArc(px - 1 - (playerSprites[frame][4] - playerSprites[frame][3]) / 2, py - 1, playerSprites[frame][4] + 2, playerSprites[frame][4] + 2, 0, 360);
          }
        }

        if (this.inMenu && this.gameState == 1) {
          this.drawMenu(g, this.menuOrder, this.menuSelection);
        }

        // The health fill is clipped to health * height / 5 from the bottom; with a 14-pixel frame
        // and health 3, that is 8 pixels.
        this.drawHudSprite(130, 3, 2, g, true);

        int bar;
        if ((bar = health * this.hudLayout[3][4] / 5) > 0) {
          g.clipRect(130, 3 + this.hudLayout[3][4] - bar, this.hudLayout[3][3], bar);
          this.drawHudSprite(130, 3, 3, g, false);
        }

        this.drawHudSprite(2, 1, 0, g, true);
        // Shows the points still needed, never below 0.
        this.drawDigits(20, 4, Math.max(this.coinTarget - this.coinsCollected, 0), 4, g);
        this.drawHudSprite(81, 3, 1, g, true);
        this.drawDigits(103, 4, livesLeft, 1, g);
        this.drawHudSprite(155, 1, 4, g, true);

        for (int i = 0; i < this.ammo; ++i) {
          this.drawHudSprite(155 + this.ammoIcons[0][i], 1 + this.ammoIcons[1][i], 5, g, true);
        }

        // Banner text 11 after a win, 5 otherwise.
        if (this.gameState == 2) {
          g.setClip(0, 0, this.viewWidth, this.viewHeight);
          TextRenderer.drawTiled(g, 24, this.viewHeight / 2 - 16, this.viewWidth - 48, 32);
          if (this.gameWon) {
            int textW = TextRenderer.drawText(strings[11], 0, 0, g, false);
            TextRenderer.drawText(strings[11], (this.viewWidth - textW) / 2, this.viewHeight / 2 - 8, g, true);
          } else {
            int textW = TextRenderer.drawText(strings[5], 0, 0, g, false);
            TextRenderer.drawText(strings[5], (this.viewWidth - textW) / 2, this.viewHeight / 2 - 8, g, true);
          }
        } else if (this.hintTimer > 0) {
          int textW = TextRenderer.drawText(strings[9], 0, 0, g, false);
          TextRenderer.drawText(strings[9], (this.viewWidth - textW) / 2, this.viewHeight / 2 - 8, g, true);
          // The hint counts down once per painted frame.
          --this.hintTimer;
        }

        this.drawHudSprite(this.viewWidth - this.hudLayout[6][3], this.viewHeight - this.hudLayout[6][4], 6, g, true);
        break;
      }
      case 10:
        this.drawTransition(g);
        break;
      default:
        g.setColor(0, 0, 0);
        g.setClip(0, 0, this.getWidth(), this.getHeight() + 1);
        g.fillRect(0, 0, this.getWidth(), this.getHeight() + 1);
        break;
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(0, 0, 0);
  }

  /**
   * x is the frame's anchor point and y its bottom edge.
   */
  private void drawActorSprite(int x, int y, int frameIdx, Graphics g) {
    int top = y - Monster.sprites[frameIdx][4];
    g.setClip(x - Monster.sprites[frameIdx][5], top, Monster.sprites[frameIdx][3], Monster.sprites[frameIdx][4]);
    g.drawImage(this.spriteImages[Monster.sprites[frameIdx][0]], x - Monster.sprites[frameIdx][1] - Monster.sprites[frameIdx][5], top - Monster.sprites[frameIdx][2], 20);
  }

  /**
   * In trial mode row 1 is skipped, so the screen rows show items 0, 2 and 3 and the box is one
   * row shorter; the selected row gets a star.
   */
  private void drawMenu(Graphics g, int[] items, int selection) {
    int adjust = 0;
    if (this.trialMode) {
      adjust = 1;
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(0, 0, 0);
    TextRenderer.drawTiled(g, 2, 67, this.screenWidth - 4, (items.length - adjust + 1) * 16);

    for (int i = 0; i < items.length - adjust; ++i) {
      g.setColor(0, 255, 0);
      int idx = i;
      if (i > 0) {
        idx += adjust;
      }

      if (idx == selection) {
        g.setColor(0, 150, 0);
        TextRenderer.drawText("*", 20, 75 + i * 16, g, true);
      }

      int strIdx = items[idx];
      if (idx == 1) {
        strIdx += 1 - midlet.soundMode;
      }

      TextRenderer.drawText(strings[strIdx], 40, 75 + i * 16, g, true);
    }
  }

  /**
   * Copies the intro background and draws walkers at playerX. In the closing scene one figure
   * stands at three quarters of the width, while another walks and switches to row 117 of
   * Monster.frames on reaching the centre; otherwise three figures walk together. velocityY is the
   * shared animation phase.
   */
  private void drawTransition(Graphics g) {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.drawImage(this.backBuffer, 0, 0, 20);
    if (this.endCinematic) {
      byte frame = Monster.frames[115][this.velocityY];
      this.drawActorSprite(3 * this.screenWidth / 4, playerY, frame, g);
      byte heroFrame = Monster.frames[116][this.velocityY];
      if (playerX == this.screenWidth / 2) {
        heroFrame = Monster.frames[117][this.velocityY];
      }

      this.drawActorSprite(playerX, playerY, heroFrame, g);
    } else {
      byte frame = Monster.frames[6][this.velocityY];
      this.drawActorSprite(playerX, playerY, frame, g);
      byte middleFrame = Monster.frames[114][this.velocityY];
      this.drawActorSprite(playerX + 24, playerY, middleFrame, g);
      byte lastFrame = Monster.frames[6][this.velocityY];
      this.drawActorSprite(playerX + 60, playerY, lastFrame, g);
    }

    for (int i = 0; i < this.messageLines.length; ++i) {
      TextRenderer.drawTextClipped(this.messageLines[i], 5, this.messageScroll + 10 + i * 16, g, true, this.screenWidth, 10, 122);
    }
  }

  /**
   * Places the player 30/128 of the free width from the side it moves away from, leaving more view
   * ahead; with a 176-pixel view, the offset is 38 when moving right and 176 - 38 - 12 = 126 when
   * moving left. Up puts the player three quarters down the free height, down one quarter.
   */
  private void updateCameraOffsets() {
    int margin = (this.viewWidth - 12) * 30 / 128;
    if (this.velocityX > 0) {
      this.cameraOffsetX = margin;
    }

    if (this.velocityX < 0) {
      this.cameraOffsetX = this.viewWidth - margin - 12;
    }

    int quarter = (this.viewHeight - 36) / 4;
    if (this.moveUp) {
      this.cameraOffsetY = 3 * quarter;
      return;
    }

    if (this.moveDown) {
      this.cameraOffsetY = 1 * quarter;
    }
  }

  /**
   * Prepares an intro screen: text 12 + level, or for the closing scene the entry after the last
   * level's, is wrapped to the screen. A walker starts 96 pixels left of the screen, moving 2
   * pixels per tick, and backBuffer becomes a screen-sized gradient with a row of theme ground
   * tiles at the walker's feet.
   */
  public final void startLevel() {
    this.messageLines = null;
    int textIdx = 12 + midlet.level;
    if (this.endCinematic) {
      textIdx = 12 + themeForLevel.length;
    }

    this.messageLines = wrapText(strings[textIdx], this.screenWidth - 10);
    playerX = -96;
    playerY = this.screenHeight - 24;
    this.velocityX = 2;
    this.velocityY = 0;
    this.backBuffer = null;
    this.createGradientImage(this.screenWidth, this.screenHeight, palettes[midlet.theme][0], palettes[midlet.theme][1], 1, false);
    this.backGraphics = this.backBuffer.getGraphics();
    int groundTile;
    switch (midlet.theme) {
      case 0:
        groundTile = 18;
        break;
      case 1:
        groundTile = 49;
        break;
      default:
        groundTile = 77;
        break;
    }

    for (int x = 0; x <= this.screenWidth; x += 24) {
      this.drawTile(x, playerY, 0, 0, this.screenWidth, this.screenHeight, groundTile, this.backGraphics, false, 0);
    }

    this.messageScroll = 96;
  }

  /**
   * Returns a value from 0 to n - 1.
   */
  static int random(int n) {
    return Math.abs(rng.nextInt() % n);
  }

  /**
   * Spends a life; below zero, the level ends as lost. Otherwise the player gets full health, 100
   * ticks of invulnerability and a position at the spawn point or an active checkpoint.
   */
  public final void respawnPlayer() {
    --livesLeft;
    this.dead = false;
    if (livesLeft < 0) {
      this.gameWon = false;
      this.gameState = 2;
      return;
    }

    health = 5;
    invulnTimer = 100;
    playerX = this.spawnX;
    playerY = this.spawnY;

    // an activated checkpoint overrides the level start
    int i = actors.length;
    // Scanning downward, the lowest-indexed active checkpoint wins if several are set.
    while (--i >= 0) {
      if (actors[i].type == 16 && actors[i].vx == 1) {
        playerX = actors[i].x;
        playerY = actors[i].y - 36;
      }
    }

    this.velocityX = 0;
    this.velocityY = 0;
    this.playerPosX = playerX * 85;
    this.playerPosY = playerY * 85;
  }

  /**
   * Four lives; respawnPlayer spends one at the first spawn.
   */
  public final void resetGame() {
    livesLeft = 4;
    this.ammo = 0;
  }

  /**
   * A word keeps its leading space when added to a line and loses it when it starts a new one;
   * widths come from TextRenderer.drawText, whose return value paint also uses as a width. For
   * example, if "a bb" fits but "a bb cc" does not, the lines are "a bb" and "cc".
   */
  private static String[] wrapText(String s, int maxWidth) {
    String[] result = null;
    String text = new StringBuffer().append(s).append(" ").toString();
    StringBuffer lineBuffer = new StringBuffer("");
    int lineCount = 0;

    // first pass counts the lines, second pass fills them
    for (int pass = 0; pass < 2; ++pass) {
      if (pass == 1) {
        result = new String[lineCount];
      }

      lineBuffer.setLength(0);
      int lineWidth = 0;
      int line = 0;

      int spacePos;
      for (int prevPos = 0; (spacePos = text.indexOf(" ", prevPos + 1)) >= 0; prevPos = spacePos) {
        int wordW = TextRenderer.drawText(text.substring(prevPos, spacePos), 0, 0, null, false);
        if (lineWidth + wordW > maxWidth) {
          if (pass == 1) {
            result[line] = lineBuffer.toString();
          }

          ++line;
          lineBuffer.setLength(0);
          lineBuffer.append(text.substring(prevPos + 1, spacePos));
          lineWidth = TextRenderer.drawText(lineBuffer.toString(), 0, 0, null, false);
        } else {
          lineBuffer.append(text.substring(prevPos, spacePos));
          lineWidth += wordW;
        }
      }

      if (pass == 1) {
        result[line] = lineBuffer.toString();
      }

      ++line;
      lineCount = line;
    }

    return result;
  }

  /**
   * Mode 1 draws a vertical gradient, one line per row, with the steps kept in hundredths to limit
   * rounding; other modes leave the new image unfilled. A red change of 100 over 50 rows gives a
   * step of 200 hundredths, 2 per row.
   */
  public final void createGradientImage(int width, int height, int startColor, int endColor, int mode, boolean isBackdrop) {
    Graphics g;
    if (isBackdrop) {
      this.backdropImage = Image.createImage(width, height);
      g = this.backdropImage.getGraphics();
    } else {
      this.backBuffer = Image.createImage(width, height);
      g = this.backBuffer.getGraphics();
    }

    g.setColor(startColor);
    int startR = g.getRedComponent();
    int startG = g.getGreenComponent();
    int startB = g.getBlueComponent();
    g.setColor(endColor);
    int endR = g.getRedComponent();
    int endG = g.getGreenComponent();
    int endB = g.getBlueComponent();

    switch (mode) {
      case 1: {
        int stepR = (endR - startR) * 100 / height;
        int stepG = (endG - startG) * 100 / height;
        int stepB = (endB - startB) * 100 / height;

        for (int y = 0; y < height; ++y) {
          g.setColor(startR + stepR * y / 100, startG + stepG * y / 100, startB + stepB * y / 100);
          g.drawLine(0, y, width, y);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * With shouldClip false the caller's clip stays in force, as the health fill needs.
   */
  private void drawHudSprite(int screenX, int screenY, int itemIndex, Graphics g, boolean shouldClip) {
    if (shouldClip) {
      g.setClip(screenX, screenY, this.hudLayout[itemIndex][3], this.hudLayout[itemIndex][4]);
    }

    g.drawImage(this.spriteImages[this.hudLayout[itemIndex][0]], screenX - this.hudLayout[itemIndex][1], screenY - this.hudLayout[itemIndex][2], 20);
  }

  /**
   * Draws every second segment (15 images) when the rope top is near the view, stopping once a
   * segment reaches the view's bottom.
   */
  private void drawRope(int idx, Graphics g) {
    int screenX = this.ropes[idx][0] - this.cameraX;
    int screenY = this.ropes[idx][1] - this.cameraY;
    if (screenX >= -48 && screenX <= this.viewWidth + 48) {
      if (screenY >= -96 && screenY <= this.viewHeight + 24) {
        int frame = this.frameSeq[this.ropes[idx][2]];
        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        for (int segment = 0; segment < 29; segment += 2) {
          int segY = screenY + this.yOffsets[frame][segment] * 4 - 4;
          g.drawImage(this.spriteImages[33], screenX + this.xOffsets[frame][segment] * 4 - 4, segY, 20);
          if (segY + 6 > this.viewHeight) {
            return;
          }
        }
      }
    }
  }

  /**
   * Culls using the origin and the margins, then draws the kind's sprite clipped to its frame,
   * with its top at the pickup's y.
   */
  private void drawPickup(int idx, Graphics g) {
    if (pickups[idx][0] < 0) {
      return;
    }

    int screenX;
    int screenY;
    if ((screenX = pickups[idx][1] - this.cameraX) + this.cullMarginX >= 0 && screenX <= this.viewWidth) {
      if ((screenY = pickups[idx][2] - this.cameraY) + this.cullMarginY >= 0 && screenY <= this.viewHeight) {
        int type = pickups[idx][0];
        g.setClip(screenX + actorSprites[type][5], screenY - 0 * actorSprites[type][4], actorSprites[type][3], actorSprites[type][4]);
        g.drawImage(this.spriteImages[actorSprites[type][0]], screenX + actorSprites[type][5] - actorSprites[type][1], screenY - actorSprites[type][2] - 0 * actorSprites[type][4], 20);
      }
    }
  }

  /**
   * Clips to the tile cell within the given region and fills it when the colour index is positive,
   * or when it is 0 and forced; a forced fill copies the backdrop at map row worldY instead when
   * one is used, covering the old tile. Then the sprite part is drawn.
   */
  private void drawTile(int screenX, int screenY, int clipX, int clipY, int clipW, int clipH, int tileId, Graphics g, boolean forceSolid, int worldY) {
    g.setClip(screenX, screenY, 24, 24);
    g.clipRect(clipX, clipY, clipW, clipH);
    if (tileDefs[tileId][0] >= 0 && (forceSolid || tileDefs[tileId][0] > 0)) {
      if (forceSolid && this.useBackdrop) {
        g.drawImage(this.backdropImage, screenX, screenY - worldY, 20);
      } else {
        g.setColor(fillColors[tileDefs[tileId][0]]);
        g.fillRect(screenX, screenY, 24, 24);
      }
    }

    if (tileDefs[tileId][2] >= 0) {
      g.clipRect(screenX + tileDefs[tileId][5], screenY + tileDefs[tileId][6], tileDefs[tileId][7], tileDefs[tileId][8]);
      g.drawImage(this.spriteImages[tileDefs[tileId][2]], screenX - tileDefs[tileId][3] + tileDefs[tileId][5], screenY - tileDefs[tileId][4] + tileDefs[tileId][6], 20);
    }
  }

  /**
   * Vibrates once for 500 ms when asked and allowed, then plays the first soundIds entry whose
   * event bit is set.
   */
  private void playPendingSound() {
    if (midlet.vibration != 0 && this.vibrate) {
      try {
        this.display.vibrate(500);
      } catch (Exception e) {
      }

      this.vibrate = false;
    }

    if (midlet.musicLevel == 0) {
      return;
    }

    if (midlet.soundMode != 1) {
      return;
    }

    // play the highest-priority sound whose event bit is set
    int i = 0;
    while (i < soundIds.length) {
      if ((eventFlags & 1 << soundIds[i]) == 0) {
        i++;
        continue;
      }

      try {
        this.playSound(soundIds[i]);
      } catch (Exception e) {
      }

      break;
    }

    eventFlags = 0;
  }

  public final void showNotify() {
    this.needRedraw = true;
  }

  /**
   * For tile (5, 10), whose top is pixel 240, playerY must be 203 and the player's centre within
   * 18 pixels of x 132.
   */
  public static boolean isStandingAt(int tileX, int tileY) {
    if (Math.abs(playerX + 6 - tileX * 24 - 12) <= 18 && playerY + 36 == tileY * 24 - 1) {
      return true;
    }

    return false;
  }

  /**
   * A body point on a stored tile whose mask [8] is positive is enough; updatePlayer uses the
   * result as the climbing state.
   */
  private static boolean touchingHazard(int pixelX, int pixelY) {
    for (int i = 0; i < collisionOffsets.length; ++i) {
      int tileIdx;
      byte code;
      // This tests all twelve body points from collisionOffsets on the 12x36 player box.
      // Decor-only tiles (index 10000 or more) never collide, and points below the map bottom are
      // skipped.
      if (pixelY / 85 + collisionOffsets[i][1] <= maxPixelY && (tileIdx = tileIndexFromPixels(pixelX / 85 + collisionOffsets[i][0], pixelY / 85 + collisionOffsets[i][1])) < 10000 && (code = tileCodes[tileIdx]) >= 0) {
        int maskIdx = tileDefs[code][1];
        if (tileMasks[maskIdx][8] > 0) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Each tile has 8x8 cells of 3 pixels; for example, px 50 is 2 pixels into its tile, which is
   * cell 0, tested with bit 7.
   */
  public static boolean isSolidAt(int px, int py) {
    int tileIdx;
    byte code;
    if ((tileIdx = tileIndexFromPixels(px, py)) < 10000 && (code = tileCodes[tileIdx]) >= 0) {
      int maskIdx = tileDefs[code][1];
      int cellX = px % 24 * 8 / 24;
      int cellY = py % 24 * 8 / 24;
      if ((tileMasks[maskIdx][cellY] & 1 << 7 - cellX) != 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Near means the centres are within 18 pixels horizontally and 30 vertically.
   */
  public static boolean isNearTile(int tileX, int tileY) {
    if (Math.abs(playerX + 6 - tileX * 24 - 12) <= 18 && Math.abs(playerY + 18 - tileY * 24 - 12) <= 30) {
      return true;
    }

    return false;
  }

  /**
   * Clears stickyWall, then checks each body point against its tile's mask and returns true at the
   * first blocking point. A blocking point that lets the current direction through (mask [9] equal
   * to that direction, or any positive [9] for a sideways move while velocityY is nonzero) sets
   * stickyWall instead.
   */
  private boolean collides(int pixelX, int pixelY, int direction) {
    stickyWall = false;

    for (int i = 0; i < collisionOffsets.length; ++i) {
      int curX = pixelX / 85 + collisionOffsets[i][0];
      int curY;
      int tileIdx;
      byte code;
      if ((curY = pixelY / 85 + collisionOffsets[i][1]) <= maxPixelY && (tileIdx = tileIndexFromPixels(curX, curY)) < 10000 && (code = tileCodes[tileIdx]) >= 0) {
        int maskIdx = tileDefs[code][1];
        int cellX = curX % 24 * 8 / 24;
        int cellY = curY % 24 * 8 / 24;
        if ((tileMasks[maskIdx][cellY] & 1 << 7 - cellX) != 0) {
          // deadly tile: kill the player instead of blocking
          if (tileMasks[maskIdx][8] == 2 && cellY < 4 && (code != 15 || cellX >= 4) && (code != 16 || cellX <= 4)) {
            // Deadly only in the top half of the tile; codes 15 and 16 limit it to the right and
            // left halves.
            if (!this.dead) {
              if (livesLeft > 0) {
                eventFlags |= 4096;
              } else {
                eventFlags |= 16384;
              }

              this.vibrate = true;
              this.dead = true;
              this.respawnCountdown = 32;
            }

            // A deadly touch reports no collision, so it does not stop the player.
            return false;
          }

          if (direction <= 0 || tileMasks[maskIdx][9] != direction && (direction != 2 && direction != 4 || tileMasks[maskIdx][9] <= 0 || this.velocityY == 0)) {
            return true;
          }

          this.stickyWall = true;
        }
      }
    }

    return false;
  }

  /**
   * Checks hit actors from the last down and handles only the first in contact: the centres must
   * be under (12 + width) / 2 apart, which is 18 for a width of 24, and the actor's bottom must be
   * 1 to 36 + height pixels below the player's top. Returns that actor's index, or -1.
   */
  public final int touchActor() {
    this.bounceActor = -1;
    int n = hitActorCount;
    byte idx;
    int dy;

    do {
      if (--n < 0) {
        return -1;
      }

      idx = hitActors[n];
    } while (Math.abs(playerX + 6 - actors[idx].x) >= 12 + Monster.stats[actors[idx].type][0] >> 1 || (dy = actors[idx].y - playerY) <= 0 || dy > 36 + Monster.stats[actors[idx].type][1]);

    switch (actors[idx].type) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 10:
        // Harmful types hurt only while alive.
        if (!actors[idx].isDead) {
          this.loseLife();
        }
        break;
      case 2:
      case 3:
        // A rider sits 24 pixels above the actor and is carried by the actor's move this frame.
        if (this.velocityY >= 0 && playerY + 36 < actors[idx].y - 6) {
          this.bounceActor = idx;
          playerY = actors[idx].y - 36 - 24;
          this.playerPosY = playerY * 85;
          this.playerPosX += 85 * (actors[idx].x - actors[idx].preMoveX);
          playerX = this.playerPosX / 85;
          this.velocityY = 0;
          this.inAir = false;
        }
        break;
      case 6:
        // A type 6 actor launches the player when landed on faster than 512 units, about 6 pixels,
        // per tick.
        if (this.velocityY > 512) {
          this.launchPending = true;
          actors[idx].wake();
          eventFlags |= 64;
        }
        break;
      case 11:
        // Points are given only while the actor's vx is -1.
        if (actors[idx].vx == -1) {
          this.showPickupEffect(-1, actors[idx].x, actors[idx].y);
        }

        actors[idx].wake();
        break;
      case 16: {
        if (actors[idx].vx == -1) {
          actors[idx].wake();
          eventFlags |= 256;
        }

        int other = actors.length;
        while (--other >= 0) {
          // Only one checkpoint stays active: touching one resets vx on all the others.
          if (actors[other].type == 16 && idx != other) {
            actors[other].vx = -1;
          }
        }
        break;
      }
      case 18:
        // The exit needs the point target and vertical rest; otherwise it shows the hint for 32
        // frames.
        if (this.coinsCollected >= this.coinTarget && this.velocityY == 0) {
          this.gameWon = true;
          this.gameState = 2;
          eventFlags |= 16;
          this.finishLevel();
          this.actionHeld = false;
          break;
        }

        this.hintTimer = 32;
        break;
      default:
        break;
    }

    return idx;
  }

  /**
   * Checks the effect slots first, then pickups in a 3-by-4 tile window starting one tile left of
   * and above the player; returns the slot or tile index of one collected pickup, or -1.
   */
  public final int collectNearbyPickup() {
    int i = 5;

    while (--i >= 0) {
      if (this.collectPickup(i)) {
        return i;
      }
    }

    int startX = playerX / 24 - 1;
    int startY = playerY / 24 - 1;
    int cols = 3;
    int rows = 4;
    if (startX < 0) {
      startX = 0;
    }

    if (startY < 0) {
      startY = 0;
    }

    if (startX + 3 >= this.tilesX) {
      cols = this.tilesX - startX - 1;
    }

    if (startY + 4 >= this.tilesY) {
      rows = this.tilesY - startY - 1;
    }

    int col = cols;

    while (--col >= 0) {
      int row = rows;

      while (--row >= 0) {
        int tile;
        int pickup;
        if ((tile = chunkTileIndex(startX + col, startY + row)) < 10000 && (pickup = tileActorIndex[tile] + 125) >= 0 && this.collectPickup(pickup)) {
          tileActorIndex[tile] = -126;
          return tile;
        }
      }
    }

    return -1;
  }

  private void grabRope(int ropeIndex) {
    if (Math.abs(this.ropes[ropeIndex][0] - playerX) + Math.abs(this.ropes[ropeIndex][1] - playerY) > 96) {
      return;
    }

    int frame = this.frameSeq[this.ropes[ropeIndex][2]];
    int dy = playerY - this.ropes[ropeIndex][1];

    for (int segment = 0; segment < 27; ++segment) {
      // The ride grabs the last of the first 27 segments within 6 pixels vertically and 12
      // horizontally; this runs only when the rope is within 96 pixels Manhattan distance.
      if (Math.abs(dy - this.yOffsets[frame][segment] * 4) < 6 && Math.abs(playerX + 6 - this.ropes[ropeIndex][0] - this.xOffsets[frame][segment] * 4) < 12) {
        this.rideActor = ropeIndex;
        this.rideFrame = segment;
      }
    }
  }

  /**
   * Stops every running player, music included.
   */
  public final void pauseMusic() {
    if (this.soundPlayers == null) {
      return;
    }

    if (midlet.musicLevel == 0) {
      return;
    }

    int i = 15;

    while (--i >= 0) {
      if (this.soundPlayers[i] != null) {
        if (this.soundPlayers[i].getState() == Player.STARTED) {
          try {
            this.soundPlayers[i].stop();
          } catch (Exception e) {
          }
        }

        this.soundPlayers[i].getState();
      }
    }
  }

  /**
   * Stops every running player; hideNotify uses this.
   */
  private void pauseSounds() {
    if (this.soundPlayers == null) {
      return;
    }

    if (midlet.musicLevel == 0) {
      return;
    }

    int i = 15;

    while (--i >= 0) {
      if (this.soundPlayers[i] == null || this.soundPlayers[i].getState() != Player.STARTED) {
        continue;
      }

      try {
        this.soundPlayers[i].stop();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Starts an effect in the first free slot of 0 to 4, with type 1 for a positive direction; step
   * -1 makes the first advanceEffects use entry 0, and nothing happens when all five slots are
   * busy.
   */
  public static void spawnBullet(int x, int y, int dir) {
    for (int i = 0; i < 5; ++i) {
      if (pickups[i][0] < 0) {
        pickups[i][0] = 0;
        if (dir > 0) {
          pickups[i][0] = 1;
        }

        pickups[i][1] = x;
        pickups[i][2] = y;
        pickups[i][3] = -1;
        return;
      }
    }
  }

  private void initRope(int x, int y, int idx, int mirrored) {
    this.ropes[idx][0] = x;
    this.ropes[idx][1] = y;
    this.ropes[idx][2] = 0;
    if (mirrored > 0) {
      // A mirrored rope starts 38 entries into frameSeq, at the start of the mirrored half of the
      // cycle.
      this.ropes[idx][2] = 2 * this.stepCount;
    }
  }

  /**
   * Takes the highest free slot of the 25; nothing fires when all are busy, and only shots with
   * sound raise event bit 4.
   */
  public static void fireBullet(int x, int y, int dir, int lifetime, int hitsPlayer, boolean withSound) {
    for (int i = bullets.length - 1; i >= 0; --i) {
      if (bullets[i][3] < 0) {
        if (withSound) {
          eventFlags |= 4;
        }

        bullets[i][0] = x;
        bullets[i][1] = y;
        bullets[i][2] = dir;
        bullets[i][3] = lifetime;
        bullets[i][4] = hitsPlayer;
        return;
      }
    }
  }

  /**
   * Frame j, from 0 to 18, moves each segment i linearly from hanging straight (x 0, y i) at j 0
   * to (horizRamp[i], vertRamp[i]) at j 18, scaled by 24/32; segment 28 goes from (0, 21) to (14,
   * 18). Frames 19 to 37 repeat these with x negated.
   */
  public final void buildRopeFrames() {
    this.xOffsets = new int[this.stepCount + this.stepCount][29];
    this.yOffsets = new int[this.stepCount + this.stepCount][29];

    for (int i = 0; i < 29; ++i) {
      for (int j = 0; j < this.stepCount; ++j) {
        int xv = j * this.horizRamp[i] / (this.stepCount - 1);
        int yv = i - (i - this.vertRamp[i]) * j / (this.stepCount - 1);
        int px = xv * 24 / 32;
        int py = yv * 24 / 32;
        this.xOffsets[j][i] = px;
        this.yOffsets[j][i] = py;
        this.xOffsets[j + this.stepCount][i] = -px;
        this.yOffsets[j + this.stepCount][i] = py;
      }
    }

    // swing back and forth through both mirrored halves
    this.frameSeq = new int[4 * this.stepCount - 2];

    // The sequence is 1 to 18, 18 down to 0, 20 to 37, then 37 down to 19, 74 entries in all, so
    // the rope swings out right, back, out left and back.
    for (int i = 0; i < this.stepCount; ++i) {
      if (i > 0) {
        this.frameSeq[i - 1] = i;
      }

      this.frameSeq[i + this.stepCount - 1] = this.stepCount - i - 1;
      if (i > 0) {
        this.frameSeq[i + 2 * this.stepCount - 2] = this.stepCount + i;
      }

      this.frameSeq[i + 3 * this.stepCount - 2] = this.stepCount + this.stepCount - i - 1;
    }
  }

  /**
   * Sorts actors by the three flag bits of stats[type][4] into the solid, pinned and hit lists;
   * one actor can be in several.
   */
  private static void buildActorLists() {
    int count = LevelCanvas.actors.length;
    LevelCanvas.solidActors = null;
    LevelCanvas.pinnedActors = null;
    LevelCanvas.hitActors = null;
    LevelCanvas.solidActorCount = 0;
    LevelCanvas.pinnedActorCount = 0;
    LevelCanvas.hitActorCount = 0;
    LevelCanvas.solidActors = new byte[count];
    LevelCanvas.pinnedActors = new byte[count];
    LevelCanvas.hitActors = new byte[count];

    for (int i = 0; i < count; ++i) {
      int type = LevelCanvas.actors[i].type;
      if ((Monster.stats[type][4] & 1) != 0) {
        LevelCanvas.solidActors[LevelCanvas.solidActorCount++] = (byte) i;
      }

      if ((Monster.stats[type][4] & 2) != 0) {
        LevelCanvas.pinnedActors[LevelCanvas.pinnedActorCount++] = (byte) i;
      }

      if ((Monster.stats[type][4] & 4) != 0) {
        LevelCanvas.hitActors[LevelCanvas.hitActorCount++] = (byte) i;
      }
    }
  }

  /**
   * Counts the trigger codes, then fills one row for each. A stored index is split into the stored
   * chunk number and the offset inside it, and the chunk's map position is found by summing
   * chunkPresent. For example, presence bytes 1, 0, 1, 1 and stored chunk 2 reach a sum of 3 at
   * map chunk 3.
   */
  private void buildTriggerList() {
    int count = 0;

    for (int i = 0; i < tileCodes.length; ++i) {
      if (tileCodes[i] == 104 || tileCodes[i] == 105 || tileCodes[i] == 103 || tileCodes[i] == 101 || tileCodes[i] == 102 || tileCodes[i] == 100) {
        ++count;
      }
    }

    triggers = null;
    triggers = new int[count][5];
    int next = 0;

    for (int i = 0; i < tileCodes.length; ++i) {
      if (tileCodes[i] == 104 || tileCodes[i] == 105 || tileCodes[i] == 103 || tileCodes[i] == 101 || tileCodes[i] == 102 || tileCodes[i] == 100) {
        triggers[next][2] = i;
        int outerIdx = i / (chunkTilesX * chunkTilesY);
        int offset = i % (chunkTilesX * chunkTilesY);
        // find the map chunk that holds the outerIdx-th stored chunk
        int worldChunkIdx = 0;

        for (int c = 0; c < this.chunkPresent.length; ++c) {
          if ((worldChunkIdx += this.chunkPresent[c]) == outerIdx + 1) {
            worldChunkIdx = c;
            break;
          }
        }

        int worldTileX = worldChunkIdx % this.chunksX * chunkTilesX + offset % chunkTilesX;
        int worldTileY = worldChunkIdx / this.chunksX * chunkTilesY + offset / chunkTilesX;
        triggers[next][0] = worldTileX;
        triggers[next][1] = worldTileY;
        triggers[next][3] = tileCodes[i];
        triggers[next][4] = 0;
        // Code 105 tiles stay hidden until their trigger fires.
        if (tileCodes[i] == 105) {
          tileCodes[i] = -1;
        }

        ++next;
      }
    }
  }

  /**
   * Creates a MIDI player for the resource name plus ".mid" and realizes it; errors are ignored.
   */
  private void loadPlayer(String fileName, int slot) {
    try {
      this.soundPlayers[slot] = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(fileName).append(".mid").toString()), "audio/midi");
      this.soundPlayers[slot].realize();
    } catch (Exception e) {
    }
  }

  /**
   * Opens the menu and drops the held action.
   */
  private void finishLevel() {
    this.actionHeld = false;
    this.inMenu = true;
  }

  /**
   * Moves the walker by velocityX per tick, wrapping from 96 pixels past the right edge to 96
   * before the left; in the closing scene it stops at the centre. velocityY cycles 0 to 11 as the
   * animation phase. The text scrolls up one pixel per tick and restarts at 112 after all lines
   * have passed, unless there are 7 lines or fewer, which stay fixed.
   */
  public final void tickTransition() {
    playerX += this.velocityX;
    if (this.endCinematic && playerX > this.screenWidth / 2) {
      playerX = this.screenWidth / 2;
    }

    if (playerX > this.screenWidth + 96) {
      playerX = -96;
    }

    ++this.velocityY;
    if (this.velocityY > 11) {
      this.velocityY = 0;
    }

    --this.messageScroll;
    if (7 >= this.messageLines.length) {
      this.messageScroll = 0;
      return;
    }

    if (this.messageScroll < -this.messageLines.length * 16) {
      this.messageScroll = 112;
    }
  }

  /**
   * Row 0 closes the menu, row 1 queues a sound toggle and rows 2 to 4 end the game loop;
   * afterwards, row 2 returns to screen 1 and the others exit.
   */
  private void activateMenuItem() {
    switch (this.menuSelection) {
      case 1:
        this.pendingRequest = 2;
        this.inMenu = false;
        return;
      case 2:
      case 3:
      case 4:
        this.gameRunning = false;
        return;
      default:
        this.inMenu = false;
        return;
    }
  }

  /**
   * Adds the points and event bit, then shows a 9-tick popup in the highest free slot; with all
   * eight slots busy, the points still count but no popup appears. A popup rises 54 pixels over
   * its life.
   */
  private void showPickupEffect(int pickupType, int px, int py) {
    int points = 0;
    switch (pickupType) {
      case -1:
        points = 50;
        eventFlags |= 128;
        break;
      case 2:
        points = 50;
        eventFlags |= 8;
        break;
      case 5:
        points = 20;
        eventFlags |= 1024;
        break;
      case 6:
        points = 10;
        eventFlags |= 2;
        break;
      default:
        break;
    }

    if (points > 0) {
      this.coinsCollected += points;
      int i = this.popups.length;

      do {
        if (--i < 0) {
          return;
        }
      } while (this.popups[i][3] > 0);

      this.popups[i][0] = px;
      this.popups[i][1] = py;
      this.popups[i][2] = points;
      this.popups[i][3] = 9;
    }
  }

  /**
   * Keeps backBuffer matching the camera by drawing only the newly exposed strips. Buffer column
   * scrollX holds map column bufferX, so a move right draws the new columns into the columns that
   * just left the view, in two parts split at row scrollY. Example: with a 176-pixel view, scrollX
   * 170 and a move of 10, 6 columns go to 170 to 175, scrollX wraps to 0, 4 columns go to 0 to 3,
   * and bufferX grows by 10.
   */
  public final void updateScrollBuffer() {
    if (!this.cameraPrimed) {
      // redraw only the strips uncovered since the last frame
      int delta = this.cameraX - this.bufferX;
      int more = 1;
      int overflow = 0;
      if (delta != 0) {
        do {
          if (more == 0) {
            break;
          }

          if (delta > 0) {
            if (this.scrollX + delta > this.viewWidth) {
              overflow = delta - (this.viewWidth - this.scrollX);
              delta = this.viewWidth - this.scrollX;
            } else {
              more = 0;
            }

            this.drawMapRegion(this.backGraphics, this.bufferX + this.viewWidth, this.bufferY + this.viewHeight - this.scrollY, this.scrollX, 0, delta, this.scrollY);
            this.drawMapRegion(this.backGraphics, this.bufferX + this.viewWidth, this.bufferY, this.scrollX, this.scrollY, delta, this.viewHeight - this.scrollY);
            this.scrollX += delta;
            if (this.scrollX == this.viewWidth) {
              this.scrollX = 0;
            }
          } else {
            // Moving left, the buffer column decreases; at 0 it jumps to viewWidth before the rest
            // of the move is drawn.
            if (this.scrollX + delta < 0) {
              overflow = delta + this.scrollX;
              delta = -this.scrollX;
              if (delta == 0) {
                this.scrollX += this.viewWidth;
                delta = overflow;
                more = 0;
              }
            } else {
              more = 0;
            }

            this.scrollX += delta;
            if (delta < 0) {
              this.drawMapRegion(this.backGraphics, this.bufferX + delta, this.bufferY + this.viewHeight - this.scrollY, this.scrollX, 0, -delta, this.scrollY);
              this.drawMapRegion(this.backGraphics, this.bufferX + delta, this.bufferY, this.scrollX, this.scrollY, -delta, this.viewHeight - this.scrollY);
            }
          }

          this.bufferX += delta;
          if (more != 0) {
            delta = overflow;
          }
        } while (delta != 0);
      }

      // Vertical moves work the same way on rows, split at column scrollX.
      if ((delta = this.cameraY - this.bufferY) == 0) {
        return;
      }

      more = 1;

      do {
        if (more == 0) {
          return;
        }

        if (delta > 0) {
          if (this.scrollY + delta > this.viewHeight) {
            overflow = delta - (this.viewHeight - this.scrollY);
            delta = this.viewHeight - this.scrollY;
          } else {
            more = 0;
          }

          this.drawMapRegion(this.backGraphics, this.bufferX + this.viewWidth - this.scrollX, this.bufferY + this.viewHeight, 0, this.scrollY, this.scrollX, delta);
          this.drawMapRegion(this.backGraphics, this.bufferX, this.bufferY + this.viewHeight, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, delta);
          this.scrollY += delta;
          if (this.scrollY == this.viewHeight) {
            this.scrollY = 0;
          }
        } else {
          if (this.scrollY + delta < 0) {
            overflow = delta + this.scrollY;
            delta = -this.scrollY;
            if (delta == 0) {
              this.scrollY += this.viewHeight;
              delta = overflow;
              more = 0;
            }
          } else {
            more = 0;
          }

          this.scrollY += delta;
          if (delta < 0) {
            this.drawMapRegion(this.backGraphics, this.bufferX + this.viewWidth - this.scrollX, this.bufferY + delta, 0, this.scrollY, this.scrollX, -delta);
            this.drawMapRegion(this.backGraphics, this.bufferX, this.bufferY + delta, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, -delta);
          }
        }

        this.bufferY += delta;
        if (more != 0) {
          delta = overflow;
        }
      } while (delta != 0);

    } else {
      // Full redraw: the first time, the buffer takes the camera position; otherwise the camera
      // snaps back to the buffer.
      if (this.needsCameraInit) {
        this.bufferX = this.cameraX;
        this.bufferY = this.cameraY;
      } else {
        this.cameraX = this.bufferX;
        this.cameraY = this.bufferY;
      }

      this.needsCameraInit = true;
      this.drawMapRegion(this.backGraphics, this.bufferX, this.bufferY, 0, 0, this.viewWidth, this.viewHeight);
      this.scrollX = 0;
      this.scrollY = 0;
      this.cameraPrimed = false;
    }
  }

  /**
   * Aims the view at the player, then limits movement to one tile per tick relative to the buffer,
   * so updateScrollBuffer never wraps more than once per axis; finally keeps the view inside the
   * map.
   */
  final void updateCamera() {
    this.updateCameraOffsets();
    this.cameraX = playerX - this.cameraOffsetX;
    this.cameraY = playerY - this.cameraOffsetY;

    // limit the camera to one tile of movement per frame
    if (!this.cameraPrimed) {
      if (this.cameraY > this.bufferY) {
        this.cameraY = this.bufferY + Math.min(24, this.cameraY - this.bufferY);
      }

      if (this.cameraY < this.bufferY) {
        this.cameraY = this.bufferY + Math.max(-24, this.cameraY - this.bufferY);
      }

      if (this.cameraX > this.bufferX) {
        this.cameraX = this.bufferX + Math.min(24, this.cameraX - this.bufferX);
      }

      if (this.cameraX < this.bufferX) {
        this.cameraX = this.bufferX + Math.max(-24, this.cameraX - this.bufferX);
      }
    }

    this.cameraX = Math.max(0, this.cameraX);
    this.cameraY = Math.max(0, this.cameraY);
    this.cameraX = Math.min(this.cameraX, this.maxScrollX - this.viewWidth);
    this.cameraY = Math.min(this.cameraY, this.maxScrollY - this.viewHeight);
  }

  /**
   * Draws a tile straight into the wrap-around back buffer. The tile may straddle the seams at
   * scrollX and scrollY, so each of the four buffer quadrants gets its own placement and clip.
   * This relies on cameraX and cameraY equalling bufferX and bufferY, and the forced fill covers
   * the old tile first.
   */
  public final void drawTileSprite(Graphics g, int mapX, int mapY, int spriteIndex) {
    if (spriteIndex < 0) {
      return;
    }

    if (this.scrollX > 0 && this.scrollY > 0) {
      this.drawTile(0 + mapX * 24 - (this.cameraX + this.viewWidth - this.scrollX), 0 + mapY * 24 - (this.cameraY + this.viewHeight - this.scrollY), 0, 0, this.scrollX, this.scrollY, spriteIndex, g, true, mapY * 24);
    }

    if (this.scrollX < this.viewWidth && this.scrollY > 0) {
      this.drawTile(this.scrollX + mapX * 24 - this.cameraX, 0 + mapY * 24 - (this.cameraY + this.viewHeight - this.scrollY), this.scrollX, 0, this.viewWidth - this.scrollX, this.scrollY, spriteIndex, g, true, mapY * 24);
    }

    if (this.scrollX > 0 && this.scrollY < this.viewHeight) {
      this.drawTile(0 + mapX * 24 - (this.cameraX + this.viewWidth - this.scrollX), this.scrollY + mapY * 24 - this.cameraY, 0, this.scrollY, this.scrollX, this.viewHeight - this.scrollY, spriteIndex, g, true, mapY * 24);
    }

    if (this.scrollX < this.viewWidth && this.scrollY < this.viewHeight) {
      this.drawTile(this.scrollX + mapX * 24 - this.cameraX, this.scrollY + mapY * 24 - this.cameraY, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, spriteIndex, g, true, mapY * 24);
    }
  }
}
