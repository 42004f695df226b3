import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under level 0's play: tiles, triggers and monster ranges.
 */
public class RulesTest
{
    /**
     * One level 0 serves the whole class. Each test moves the player, and the triggers keep
     * cycling between tests.
     */
    static LevelCanvas game;

    @BeforeClass
    public static void level0()
    {
        game = Host.newGame();
    }

    /**
     * A trigger row holds tile x, tile y, an index into tileCodes and the code. This returns the
     * first row with the code.
     */
    static int trigger(int code)
    {
        for (int t = 0; t < LevelCanvas.triggers.length; t++)
        {
            if (LevelCanvas.triggers[t][3] == code)
            {
                return t;
            }
        }
        throw new AssertionError("no trigger " + code);
    }

    static int codeAt(int t)
    {
        return LevelCanvas.tileCodes[LevelCanvas.triggers[t][2]];
    }

    @Test
    public void wallsBlockLaddersClimbAndOneWayTilesPassUpwardOnly()
    {
        // Pixel (100, 264) is column 4 of row 11, the ground; row 10 above it is open.
        assertTrue(LevelCanvas.isSolidAt(100, 11 * 24));
        assertFalse(LevelCanvas.isSolidAt(100, 10 * 24));

        // Walking left from x 40, the wall of column 0 stops the player at x 24 or more.
        Host.teleport(game, 40, 227);
        Host.hold(game, Canvas.LEFT, "the wall", () -> LevelCanvas.playerX < 30 && game.velocityX == 0);
        assertTrue(LevelCanvas.playerX >= 24);

        // the ladder at column 17: no gravity, up climbs
        Host.teleport(game, 17 * 24 + 6, 190);
        Host.waitFor("the ladder", () -> game.climbing);
        Host.sleep(300);
        assertEquals(190, LevelCanvas.playerY);
        Host.hold(game, Canvas.UP, "the climb", () -> LevelCanvas.playerY < 170);

        // from the ledge of row 7 up through the one-way tiles of row 4, landing on them
        Host.teleport(game, 20 * 24 + 6, 131);
        Host.waitFor("the ledge", () -> game.velocityY == 0);
        Host.hold(game, Canvas.UP, "the jump", () -> game.velocityY < 0);
        // 4 * 24 - 37 = 59 is standing on row 4's one-way tiles after passing up through them.
        Host.waitFor("the one-way tiles", () -> LevelCanvas.playerY == 4 * 24 - 37 && game.velocityY == 0);
        Host.sleep(300);
        assertEquals(4 * 24 - 37, LevelCanvas.playerY);
    }

    @Test
    public void triggerTilesRunTheirCycles()
    {
        int timed = trigger(100);
        // The timed tile turns to its off look, 107, and back to 100.
        Host.waitFor("the timed tile's off look", () -> codeAt(timed) == 107);
        Host.waitFor("the timed tile", () -> codeAt(timed) == 100);

        int vanishing = trigger(104);
        // The vanishing tile's code is -1 while it is gone.
        Host.waitFor("the vanishing tile gone", () -> codeAt(vanishing) == -1);
        Host.waitFor("the vanishing tile back", () -> codeAt(vanishing) == 104);

        for (int code = 101; code <= 102; code++)
        {
            int t = trigger(code);
            int dir = code == 101 ? -1 : 1;
            // A shooting tile's bullets fly at its row's top + 16. 101 shoots left (direction -1)
            // and 102 shoots right.
            int y = LevelCanvas.triggers[t][1] * 24 + 16;
            Host.waitFor("a bullet from " + code, () -> {
                for (int[] bullet : LevelCanvas.bullets)
                {
                    if (bullet[3] >= 0 && bullet[2] == dir && bullet[1] == y)
                    {
                        return true;
                    }
                }
                return false;
            });
        }

        // the hidden tile shows when the player comes near, and stays
        int hidden = trigger(105);
        assertEquals(-1, codeAt(hidden));
        // Places the player's top 35 pixels below the hidden tile's top.
        Host.teleport(game, LevelCanvas.triggers[hidden][0] * 24, LevelCanvas.triggers[hidden][1] * 24 + 35);
        Host.waitFor("the hidden tile", () -> codeAt(hidden) == 105);
        // Once shown, its code becomes -1, so trigger(105) can't find it again. This step can run
        // only once per loaded level.
        assertEquals(-1, LevelCanvas.triggers[hidden][3]);

        // the crumbling tile breaks under the player and comes back once the player is clear
        int crumbling = trigger(103);
        // Standing on the crumbling tile (its row top - 37), it cracks to 108, is gone at -1 and
        // returns as 103.
        Host.teleport(game, LevelCanvas.triggers[crumbling][0] * 24 + 6, LevelCanvas.triggers[crumbling][1] * 24 - 37);
        Host.waitFor("the crack", () -> codeAt(crumbling) == 108);
        Host.waitFor("the fall", () -> codeAt(crumbling) == -1);
        Host.waitFor("the tile back", () -> codeAt(crumbling) == 103);
    }

    @Test
    public void monsterRangesStopAtWallsAndTheMapEdges()
    {
        // the walker between the shooting tile at 60 and the wall at 66, 16 wide
        Monster walker = Host.actor(1);
        // A walker is 16 wide, so its range stays 8 from each end: 61 * 24 + 8 = 1472 to 66 * 24 -
        // 9 = 1575.
        assertEquals(61 * 24 + 8, walker.minX);
        assertEquals(66 * 24 - 8 - 1, walker.maxX);

        Monster across = Host.actor(2);
        // These are the ranges encode writes: two tiles each way across (96), and three tiles up
        // (72).
        assertEquals(4 * 24, across.maxX - across.minX);
        Monster upDown = Host.actor(3);
        assertEquals(3 * 24, upDown.maxY - upDown.minY);

        // a walker, 16 wide, keeps its body on the floor: on the platform of columns 18-24, and
        // on the ground short of the spikes at 28
        Monster onPlatform = new Monster(20 * 24, 7 * 24 - 1, 1);
        onPlatform.setRange(0, 0);
        assertEquals(18 * 24 - 1 + 8, onPlatform.minX);
        assertEquals(25 * 24 - 8, onPlatform.maxX);
        Monster bySpikes = new Monster(25 * 24, 11 * 24 - 1, 1);
        bySpikes.setRange(0, 0);
        assertEquals(28 * 24 - 1 - 8, bySpikes.maxX);

        Monster flier = Host.actor(0);
        // The flier ranges over the whole map width except 10 pixels at each edge.
        assertEquals(10, flier.minX);
        assertEquals(LevelCanvas.maxPixelX - 10, flier.maxX);

        Monster exit = Host.actor(18);
        // The exit's y is its bottom pixel: solid just under it, open at it.
        assertTrue(LevelCanvas.isSolidAt(exit.x, exit.y + 1));
        assertFalse(LevelCanvas.isSolidAt(exit.x, exit.y));
    }
}
