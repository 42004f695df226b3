import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the texts (txt.bin), the tables
 * (local.bin), the levels (lev0.bin to lev7.bin), and blank placeholder art (one flat colour per
 * PNG) and silent MIDI sounds. Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources
{
    /**
     * A relative path, so the tool must run from the project folder.
     */
    static final File OUT = new File("src/main/resources");

    // ## Texts: TextRenderer.texts, then LevelCanvas.strings ##
    static final String[] TEXTS = {
        /* 0 */ "", "Music volume", "In-game sound", "Sound", "About",
        /* 5 */ "Help", "New game", "Continue", "Options", "Help",
        /* 10 */ "About", "Vibration", "Options", "", "Back",
        /* 15 */ "Reach the exit with enough coins to finish a level.", "Cancel", "Play music?",
        "Collect coins, dodge enemies and reach the exit. Keys:\n", "Platform Game\nVersion ",
        /* 20 */ "jump, climb up (8: climb down)", "walk left", "walk right", "in-game sound: music or effects",
        "\n\nA platform game for MIDP 2.0 phones.",
        /* 25 */ "Yes", "No", "Exit", "Back", "Loading...",
        /* 30 */ "Off", "Low", "", "Medium", "High",
        /* 35 */ "Music", "5 or fire: shoot, right soft key: pause menu.", "Effects", "On", "",
        /* 40 */ "", "", "", "", "Start a new game?",
        /* 45 */ ""
    };

    /**
     * Read by index: 12 + level is a level's intro and 20 is the end scene. Blank entries hold the
     * others in place.
     */
    static final String[] STRINGS = {
        /* 0 */ "Resume", "Main menu", "Exit game", "Sound: effects", "Sound: music",
        /* 5 */ "Game over", "", "", "", "More coins needed!",
        /* 10 */ "", "Level complete",
        /* 12 */ "Level 1. Collect the coins and find the exit. Fire to start.",
        "Level 2. Mind the gaps. Fire to start.",
        "Level 3. Watch out for flying enemies. Fire to start.",
        "Level 4. Into the caves. Fire to start.",
        "Level 5. The floor of these caves is deadly. Fire to start.",
        "Level 6. The castle gate. Fire to start.",
        "Level 7. The castle halls. Fire to start.",
        "Level 8. The last tower. Fire to start.",
        /* 20 */ "Well done! You have finished every level. The adventure starts again."
    };

    // ## Menu tables, [node][row] ##
    // Nodes: 0 main, 1 music volume, 2 options (row 1 always hidden), 3 in-game sound,
    // 4 vibration, 5 and 6 unused, 7 the "start a new game?" question.
    static final int[][] LABELS = {
        {6, 7, 8, 9, 10, 27}, {30, 31, 33, 34, 28, 0}, {1, 28, 2, 11, 28, 0}, {35, 37, 28, 0, 0, 0},
        {38, 30, 28, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {25, 26, 0, 0, 0, 0}};
    /**
     * A 1 shows a row and a 0 hides it. The cursor skips hidden rows, so options row 1 being 0
     * makes In-game sound position 1.
     */
    static final int[][] COUNTS = {
        {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 0}, {1, 0, 1, 1, 1, 0}, {1, 1, 1, 0, 0, 0},
        {1, 1, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 0, 0}};
    static final int[][] ROWS = {
        {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 2, 0}, {2, 2, 2, 0, 0, 0},
        {3, 3, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    /**
     * The node a row opens. Main row 0 opens the question (7) and row 2 the options (2). Options
     * rows 0, 2 and 3 open nodes 1, 3 and 4, whose rows lead back to 2.
     */
    static final int[][] NEXT = {
        {7, 0, 2, 0, 0, 0}, {2, 2, 2, 2, 2, 0}, {1, 2, 3, 4, 0, 0}, {2, 2, 2, 0, 0, 0},
        {2, 2, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    static final int[][] CODES = {
        {0, 1, 0, 3, 4, 5}, {11, 10, 16, 17, 0, 0}, {7, 0, 9, 8, 0, 0}, {15, 14, 0, 0, 0, 0},
        {12, 13, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0}};

    // ## Bitmap font: glyph 0 is the space (no ink), the rest are 7x9 cells of /font.png ##
    static final String GLYPHS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'-*()/";

    public static void main(String[] args) throws IOException
    {
        OUT.mkdirs();
        writeTexts();
        writeTables();
        // One file per map, with the theme from the same index, so MAPS and THEMES must be the
        // same length.
        for (int i = 0; i < Levels.MAPS.length; i++)
        {
            save("lev" + i + ".bin", Levels.encode(Levels.MAPS[i], Levels.THEMES[i]));
        }
        writeImages();
        writeSounds();
    }

    static void writeTexts() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count, then writeUTF for each entry: a 2-byte length and modified UTF-8, at most 65535
        // bytes each. TEXTS indices are fixed like those of STRINGS.
        out.writeInt(TEXTS.length);
        for (String text : TEXTS)
        {
            out.writeUTF(text);
        }
        out.writeInt(STRINGS.length);
        for (String text : STRINGS)
        {
            out.writeUTF(text);
        }
        save("txt.bin", bytes.toByteArray());
    }

    static void writeTables() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The file has no tags, so the write order is the read order.
        byteMatrix(out, LABELS);
        byteMatrix(out, COUNTS);
        byteMatrix(out, ROWS);
        byteMatrix(out, NEXT);
        byteMatrix(out, CODES);
        out.writeInt(GLYPHS.length());
        int[][] metrics = new int[GLYPHS.length()][];
        for (int i = 0; i < GLYPHS.length(); i++)
        {
            out.writeChar(GLYPHS.charAt(i));
            // x, y of the cell, width, height (0: the space draws nothing), extra advance, y offset
            metrics[i] = new int[]{i % 16 * 8, i / 16 * 10, i == 0 ? 4 : 7, i == 0 ? 0 : 9, 2, 0};
        }
        byteMatrix(out, metrics);
        shortMatrix(out, Tables.playerFrames());
        shortMatrix(out, Tables.pickupSprites());
        shortMatrix(out, Tables.TILE_MASKS);
        shortMatrix(out, Tables.tileDefs());
        shortMatrix(out, Tables.MONSTER_SPRITES);
        byteMatrix(out, Tables.MONSTER_STATS);
        byteMatrix(out, Tables.monsterFrames());
        save("local.bin", bytes.toByteArray());
    }

    static void byteMatrix(DataOutputStream out, int[][] m) throws IOException
    {
        // The row length is taken from row 0, so every row must be as long, and the matrix can't
        // be empty. writeByte keeps only the low 8 bits.
        out.writeInt(m.length);
        out.writeInt(m[0].length);
        for (int[] row : m)
        {
            for (int v : row)
            {
                out.writeByte(v);
            }
        }
    }

    static void shortMatrix(DataOutputStream out, int[][] m) throws IOException
    {
        // writeShort keeps only the low 16 bits.
        out.writeInt(m.length);
        out.writeInt(m[0].length);
        for (int[] row : m)
        {
            for (int v : row)
            {
                out.writeShort(v);
            }
        }
    }

    // ## Blank placeholders ##
    static void writeImages() throws IOException
    {
        image("d.png", 32, 32, 0x283c78);
        image("font.png", 128, 30, 0xf0f0f0);
        image("logo.png", 120, 60, 0xc83c28);
        image("splash.png", 176, 220, 0x1e5a32);
        image("splash0.png", 176, 220, 0x202020);
        image("splash1.png", 176, 220, 0x303050);
        image("splash2.png", 176, 220, 0x503030);
        for (int sheet = 0; sheet < Tables.SHEETS.length; sheet++)
        {
            if (Tables.SHEETS[sheet] != null)
            {
                int[] s = Tables.SHEETS[sheet];
                // Sheet i is written as i.png.
                image(sheet + ".png", s[0], s[1], s[2]);
            }
        }
        image("liczby.png", 240, 14, 0xffffff);
    }

    static void image(String name, int w, int h, int rgb) throws IOException
    {
        // TYPE_INT_RGB has no alpha, so each placeholder is an opaque flat colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name));
    }

    /**
     * A format 0 MIDI file whose one track holds no notes: 192 ticks of rest, then its end.
     */
    static void writeSounds() throws IOException
    {
        // The header is length 6, format 0, one track and 96 ticks a quarter note. The 5-byte
        // track holds delta 0x81 0x40 = 1 * 128 + 64 = 192 ticks, two quarter notes, then FF 2F
        // 00, the end of track.
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xff, 0x2f, 0};
        // Every sound file gets the same bytes: h, m0-m2 and f1-f14.
        save("h.mid", midi);
        for (int i = 0; i < 3; i++)
        {
            save("m" + i + ".mid", midi);
        }
        for (int i = 1; i <= 14; i++)
        {
            save("f" + i + ".mid", midi);
        }
    }

    static void save(String name, byte[] data) throws IOException
    {
        // Replaces any file of the name, and the stream is closed even when a write fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name)))
        {
            out.write(data);
        }
    }
}

/**
 * The game's tables in local.bin and the sprite sheets they point into.
 */
class Tables
{
    // Sheets: width, height, colour. 0, 6 and 9 hold the tiles of themes 0, 1 and 2; the others
    // load for every theme. A sheet that no table row uses is a small grey square.
    static final int[][] SHEETS = new int[34][];

    static
    {
        // Every sheet defaults to an 8x8 grey square; the entries below override the sheets that
        // tables use.
        for (int i = 0; i < SHEETS.length; i++)
        {
            SHEETS[i] = new int[]{8, 8, 0x808080};
        }
        SHEETS[0] = new int[]{72, 24, 0x6b8e23};
        SHEETS[6] = new int[]{72, 24, 0x708090};
        SHEETS[9] = new int[]{72, 24, 0x8b5a8b};
        SHEETS[3] = new int[]{24, 24, 0xd02020};
        SHEETS[4] = new int[]{24, 24, 0xb08040};
        SHEETS[5] = new int[]{24, 24, 0xe08020};
        SHEETS[8] = new int[]{12, 36, 0x2050e0};
        SHEETS[10] = new int[]{16, 16, 0xffd700};
        SHEETS[11] = new int[]{16, 16, 0x20c020};
        SHEETS[12] = new int[]{16, 12, 0x606060};
        SHEETS[13] = new int[]{12, 12, 0x20e0e0};
        SHEETS[24] = new int[]{8, 8, 0x402000};
        SHEETS[25] = new int[]{48, 24, 0x8b4513};
        SHEETS[27] = new int[]{20, 28, 0xc02060};
        SHEETS[28] = new int[]{24, 28, 0x60a060};
        SHEETS[29] = new int[]{24, 36, 0xa0a0a0};
        SHEETS[30] = new int[]{20, 36, 0xff8080};
        SHEETS[31] = new int[]{24, 36, 0xf0e68c};
        SHEETS[32] = new int[]{86, 20, 0xe0e0e0};
        SHEETS[33] = new int[]{8, 8, 0x806040};
    }

    /**
     * playerSprites: sheet, x, y, width, height, x offset for the player's frames 0-25.
     */
    static int[][] playerFrames()
    {
        int[][] frames = new int[26][];
        for (int i = 0; i < frames.length; i++)
        {
            // All 26 frames use the whole 12x36 of sheet 8, with x offset 6, half the width.
            frames[i] = new int[]{8, 0, 0, 12, 36, 6};
        }
        return frames;
    }

    /**
     * actorSprites: sheet, x, y, width, height, x offset for pickup kinds 0-11.
     */
    static int[][] pickupSprites()
    {
        // The row index is the pickup kind, and encode writes 2 + the PICKUPS index. So o is 2
        // (coin), + 3, a 4, * 5 (gem) and ',' 6. Kinds 0 and 1 share the shot sprite.
        int[] shot = {24, 0, 0, 8, 8, 8};
        int[] coin = {10, 0, 0, 16, 16, 4};
        int[] gem = {13, 0, 0, 12, 12, 6};
        int[] small = {10, 0, 0, 8, 8, 8};
        return new int[][]{shot, shot, coin, {11, 0, 0, 16, 16, 4}, {12, 0, 0, 16, 12, 4}, gem, small,
            gem, gem, small, small, small};
    }

    // Masks: rows 0-7 of the 8x8 solid mask, 8 the kind (1 climbable, 2 deadly), 9 the direction
    // it lets through. 0 empty, 1 solid, 2 one-way (passed going up), 3 ladder, 4 deadly.
    static final int[][] TILE_MASKS = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {255, 255, 255, 255, 255, 255, 255, 255, 0, 0},
        {255, 255, 0, 0, 0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 0, 0, 0, 1, 0},
        {255, 255, 255, 255, 255, 255, 255, 255, 2, 0}};

    // Tile codes of a theme: ground, one-way, ladder, deadly.
    static final int[][] THEME_TILES = {{18, 19, 20, 21}, {49, 50, 51, 52}, {77, 78, 79, 80}};

    /**
     * tileDefs: fill colour, mask, sheet, x, y, x and y offset in the cell, width, height.
     */
    static int[][] tileDefs()
    {
        // Indexed by tile code 0-109, so a code above 109 has no entry. The default has no fill,
        // mask 0 (empty) and no sheet.
        int[][] defs = new int[110][];
        for (int i = 0; i < defs.length; i++)
        {
            defs[i] = new int[]{-1, 0, -1, 0, 0, 0, 0, 0, 0};
        }
        int[] sheets = {0, 6, 9};
        for (int theme = 0; theme < 3; theme++)
        {
            int[] t = THEME_TILES[theme];
            // Ground fills the cell; one-way is the top 6 pixels of its sheet's second 24 columns.
            defs[t[0]] = new int[]{-1, 1, sheets[theme], 0, 0, 0, 0, 24, 24};
            defs[t[1]] = new int[]{-1, 2, sheets[theme], 24, 0, 0, 0, 24, 6};
            // The ladder is 8 wide at x offset 8, centred in the 24-pixel cell; deadly is the
            // lower 16 pixels.
            defs[t[2]] = new int[]{-1, 3, 4, 0, 0, 8, 0, 8, 24};
            defs[t[3]] = new int[]{-1, 4, 3, 0, 0, 0, 8, 24, 16};
        }
        // Trigger tiles 100-105 are full solid cells (mask 1).
        defs[100] = new int[]{-1, 1, 5, 0, 0, 0, 0, 24, 24};
        defs[101] = new int[]{-1, 1, 3, 0, 0, 0, 0, 24, 24};
        // These share one array object, so a change to 100 or 101 here reaches every code that
        // shares it. The file still gets a separate copy of each.
        defs[102] = defs[101];
        defs[103] = defs[100];
        defs[104] = defs[100];
        defs[105] = defs[100];
        // 107 is an 8x8 square in the cell's middle and not solid; 108 is the lower 12 pixels and
        // solid.
        defs[107] = new int[]{-1, 0, 5, 0, 0, 8, 8, 8, 8};
        defs[108] = new int[]{-1, 1, 5, 0, 0, 0, 12, 24, 12};
        // background value 0: nothing over the backdrop, which a forced draw repaints
        defs[109] = new int[]{0, 0, -1, 0, 0, 0, 0, 0, 0};
        return defs;
    }

    // Monster.sprites: sheet, x, y, width, height, x offset, full height. Rows 0-18 by type, 19 the
    // hero and 20 the figure of the title and the end scene.
    static final int[][] MONSTER_SPRITES = {
        {27, 0, 0, 20, 16, 10, 16}, {27, 0, 0, 16, 28, 8, 28}, {25, 0, 0, 48, 24, 24, 24},
        {25, 0, 0, 48, 24, 24, 24}, {27, 0, 0, 16, 28, 8, 28}, {27, 0, 0, 16, 28, 8, 28},
        {29, 0, 0, 24, 12, 12, 12}, {28, 0, 0, 20, 28, 10, 28}, {28, 0, 0, 20, 20, 10, 20},
        {28, 0, 0, 16, 28, 8, 28}, {27, 0, 0, 20, 28, 10, 28}, {29, 0, 0, 24, 24, 12, 24},
        {28, 0, 0, 24, 24, 12, 24}, {28, 0, 0, 24, 24, 12, 24}, {28, 0, 0, 24, 24, 12, 24},
        {28, 0, 0, 16, 28, 8, 28}, {29, 0, 0, 8, 36, 4, 36}, {28, 0, 0, 24, 24, 12, 24},
        {31, 0, 0, 24, 36, 12, 36}, {30, 0, 0, 12, 36, 6, 36}, {30, 0, 0, 20, 30, 10, 30}};

    // Monster.stats: width, height, speed, chase speed (tenths of a pixel a tick), flags (1 shot,
    // 2 updated, 4 touched) for types 0-18.
    static final int[][] MONSTER_STATS = {
        {20, 16, 15, 15, 7}, {16, 28, 8, 20, 7}, {48, 24, 10, 10, 6}, {48, 24, 10, 10, 6},
        {16, 28, 6, 10, 7}, {16, 28, 6, 10, 7}, {24, 12, 0, 0, 6}, {20, 28, 0, 0, 3},
        {20, 20, 0, 0, 2}, {16, 28, 8, 16, 3}, {20, 28, 10, 10, 7}, {24, 24, 0, 0, 6},
        {24, 24, 0, 0, 2}, {24, 24, 0, 0, 2}, {24, 24, 0, 0, 2}, {16, 28, 8, 8, 3},
        {8, 36, 0, 0, 6}, {24, 24, 0, 0, 2}, {24, 36, 0, 0, 4}};

    /**
     * Monster.frames: for each type six rows of 12 frames, all its own sprite row; rows 114-117
     * the title and end sprites.
     */
    static int[][] monsterFrames()
    {
        int[][] frames = new int[118][12];
        for (int row = 0; row < frames.length; row++)
        {
            // For rows 0-113, row / 6 is the type (19 types of 6 rows), so row 13 is type 2. Row
            // 115 takes sprite 20, and rows 114, 116 and 117 take sprite 19.
            java.util.Arrays.fill(frames[row], row < 114 ? row / 6 : row == 115 ? 20 : 19);
        }
        return frames;
    }
}

/**
 * The levels, drawn as text: a row a line of tiles. Tiles: # ground, = one-way, H ladder,
 * ^ deadly, T timed (100), < and > shooting left and right (101, 102), C crumbling (103),
 * D vanishing (104), ? hidden (105). Pickups: o coin, + health, a ammo, * gem, , small coin,
 * S the spawn, R and r ropes. Actors by type: the letter at that index of ACTORS.
 */
class Levels
{
    /**
     * One theme per level, indexed like MAPS.
     */
    static final int[] THEMES = {0, 0, 0, 1, 1, 2, 2, 2};

    /**
     * A letter's index is its actor type, 0-18, matching the MONSTER_STATS rows. f (0) is the
     * flier, w (1) the walker and E (18) the exit.
     */
    static final String ACTORS = "fwpvgtsklcmbdehnKjE";

    /**
     * The pickup kind is 2 + the index.
     */
    static final String PICKUPS = "o+a*,SRr";

    /**
     * The tile code is 100 + the index, so T is 100 and ? is 105.
     */
    static final String TRIGGERS = "T<>CD?";

    /**
     * Rows of a map must share one width, a multiple of 16: 80 (five chunks) for level 0, 32 (two)
     * for the rest. Columns past the last full chunk are dropped.
     */
    static final String[][] MAPS = {
        // level 0: every actor type, pickup kind and trigger tile
        {
            "#..............................................................................#",
            "#..............................................................................#",
            "#.........................*....................................................#",
            "#...................*..........................................................#",
            "#..................===.?....................r....................,.....o.......#",
            "#............................R..................................p..............#",
            "#................H....o.....................................................o..#",
            "#................H#######............o..,.?....................................#",
            "#................H.................T.CC.D............................v.........#",
            "#.S........e.j...H.............................................................#",
            "#..o,,*+a.d.h.kl.H..f.o...s......>..........a.o#.n.#.t.#.g..<.Kow.#.c.#.m.#.b.E#",
            "############################^^^^################################################",
        },
        // level 1
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#................*.............#",
            "#...............===............#",
            "#........o.*...................#",
            "#......######..................#",
            "#.S............................#",
            "#..o..........w...o.....o...E..#",
            "################################",
        },
        // level 2
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#........o.*...................#",
            "#......######..................#",
            "#.S............................#",
            "#..o............f.o.....o...E..#",
            "####################^^##########",
        },
        // level 3
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#.............H..*.............#",
            "#.............H#####...........#",
            "#........o.*..H................#",
            "#......######.H................#",
            "#.S...........H................#",
            "#..o..........H...o.c...o...E..#",
            "################################",
        },
        // level 4
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#........o.*...................#",
            "#......######..................#",
            "#.S............................#",
            "#..o..............o...m.o...E..#",
            "##############...###############",
        },
        // level 5
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#........o.*...................#",
            "#......######..................#",
            "#.S............................#",
            "#..o..............o..g..o.#.E..#",
            "################################",
        },
        // level 6
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#........o.*.........p.........#",
            "#......######..................#",
            "#.S............................#",
            "#..o...........t..o.....o...E..#",
            "################################",
        },
        // level 7
        {
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#..............................#",
            "#........o.*...................#",
            "#......######..................#",
            "#.S............................#",
            "#..o...........w..o#.c..o...E..#",
            "################################",
        },
    };

    /**
     * Chunks are 16 tiles wide and a whole map high; a chunk with nothing in it is left empty.
     * Positions are in level units, 32 to a 24-pixel tile.
     */
    static byte[] encode(String[] rows, int theme) throws IOException
    {
        int tilesY = rows.length;
        // Integer division: 80 gives 5, while a width of 40 would lose 8 columns.
        int chunksX = rows[0].length() / 16;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written as bytes, so the chunk count and the height must be under 256.
        out.writeByte(chunksX);
        out.writeByte(1);
        out.writeByte(16);
        out.writeByte(tilesY);
        // A zeroed block the size of one chunk.
        out.write(new byte[16 * tilesY]);
        boolean[] stored = new boolean[chunksX];
        int count = 0;
        for (int chunk = 0; chunk < chunksX; chunk++)
        {
            for (String row : rows)
            {
                // A chunk counts as empty only if every row is all '.' there. Any other character,
                // ground included, stores it.
                stored[chunk] |= !row.substring(chunk * 16, chunk * 16 + 16).matches("\\.*");
            }
            out.writeByte(stored[chunk] ? 1 : 0);
            count += stored[chunk] ? 1 : 0;
        }
        // A zeroed block the size of all stored chunks comes before their tiles.
        out.write(new byte[count * 16 * tilesY]);
        for (int chunk = 0; chunk < chunksX; chunk++)
        {
            for (int y = 0; stored[chunk] && y < tilesY; y++)
            {
                for (int x = chunk * 16; x < chunk * 16 + 16; x++)
                {
                    // Written row by row within the chunk, 16 codes a row; -1 (empty) is written
                    // as byte 0xFF.
                    out.writeByte(tileCode(rows[y].charAt(x), theme));
                }
            }
        }
        int actorCount = 0;
        int pickupCount = 0;
        ByteArrayOutputStream actors = new ByteArrayOutputStream();
        DataOutputStream actorOut = new DataOutputStream(actors);
        ByteArrayOutputStream pickups = new ByteArrayOutputStream();
        DataOutputStream pickupOut = new DataOutputStream(pickups);
        for (int y = 0; y < tilesY; y++)
        {
            for (int x = 0; x < rows[y].length(); x++)
            {
                char c = rows[y].charAt(x);
                int type = ACTORS.indexOf(c);
                if (type >= 0)
                {
                    // centred in its cell on the cell's bottom; the flier at the player's chest
                    int width = Tables.MONSTER_STATS[type][0];
                    actorOut.writeByte(type);
                    // Centred in the cell: the exit, 24 wide, at column 78 of level 0 gives 78 *
                    // 24 + 12 - 12 = 1872 pixels, 2496 units.
                    actorOut.writeInt(units(x * 24 + 12 - width / 2));
                    // y * 24 + 23 is the cell's bottom pixel; the flier sits 16 higher, so row 10
                    // gives 263 - 16 = 247.
                    actorOut.writeInt(units(y * 24 + 23 - (type == 0 ? 16 : 0)));
                    // Only types 2 and 3 carry these two bytes, so a record's length depends on
                    // its type.
                    if (type == 2 || type == 3)
                    {
                        // range in tiles before and after: across two each way, or three up
                        actorOut.writeByte(type == 2 ? 2 : 3);
                        actorOut.writeByte(type == 2 ? 2 : 0);
                    }
                    actorCount++;
                }
                if (PICKUPS.indexOf(c) >= 0)
                {
                    pickupOut.writeByte(2 + PICKUPS.indexOf(c));
                    pickupOut.writeInt(units(x * 24));
                    pickupOut.writeInt(units(y * 24));
                    pickupCount++;
                }
            }
        }
        // The counts precede their records, which is why the records are buffered until the scan
        // ends.
        out.writeInt(actorCount);
        actors.writeTo(out);
        out.writeInt(pickupCount);
        pickups.writeTo(out);
        return bytes.toByteArray();
    }

    static int tileCode(char c, int theme)
    {
        if (TRIGGERS.indexOf(c) >= 0)
        {
            return 100 + TRIGGERS.indexOf(c);
        }
        // Picks ground, one-way, ladder or deadly from the theme. Any other character, actor and
        // pickup letters included, is empty (-1).
        int kind = "#=H^".indexOf(c);
        return kind < 0 ? -1 : Tables.THEME_TILES[theme][kind];
    }

    /**
     * The level unit that LevelCanvas turns back into this pixel (x * 24 / 32).
     */
    static int units(int pixels)
    {
        // (p * 4 + 2) / 3 is 4p/3 rounded up, the fewest units that x * 24 / 32 turns back into p.
        // 263 gives 351, which reads back as 263; (p * 4) / 3 would give 350, which reads back as
        // 262.
        return (pixels * 4 + 2) / 3;
    }
}
