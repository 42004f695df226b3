import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 0, from its spawn at tile (2, 9) on the ground of row 11.
 */
public class PlayTest
{
    @Test
    public void collectShootTakeAHitDieAndRespawn()
    {
        LevelCanvas game = Host.newGame();
        // A new game gives 3 lives and 5 health.
        assertEquals(3, LevelCanvas.livesLeft);
        assertEquals(5, LevelCanvas.health);

        // the coin at tile 3 (a popup of 50), then the ammo at tile 8
        Host.hold(game, Canvas.RIGHT, "the coin", () -> game.coinsCollected >= 50);
        // Each popup row holds its shown value at [2].
        boolean popup = false;
        for (int[] shown : game.popups)
        {
            popup |= shown[2] == 50;
        }
        assertTrue(popup);
        // Walking on to the ammo at column 8 gives 6 shots.
        Host.hold(game, Canvas.RIGHT, "the ammo", () -> game.ammo == 6);

        // a bullet from the shooting tile at 33 (fired every 64 frames, at y 256)
        Host.waitFor("no shield", () -> LevelCanvas.invulnTimer == 0);
        int health = LevelCanvas.health;
        // 227 is 11 * 24 - 37, the y of the player standing on row 11's ground (as 4 * 24 - 37 is
        // on row 4). x 845 is in column 35.
        Host.teleport(game, 35 * 24 + 5, 227);
        Host.waitFor("the hit", () -> LevelCanvas.health == health - 1);
        // A hit restarts the shield above 50.
        Host.waitFor("the shield", () -> LevelCanvas.invulnTimer > 50);

        // the walker between the shooting tile at 60 and the wall at 66
        Monster walker = Host.actor(1);
        Host.teleport(game, 61 * 24, 227);
        // Holding right turns the player towards the walker.
        Host.hold(game, Canvas.RIGHT, "facing right", () -> !game.facingLeft);
        // At most six shots, each fired standing and 400 ms apart; 6 is the ammo from the pickup.
        for (int shot = 0; shot < 6 && !walker.isDead; shot++)
        {
            Host.waitFor("standing", () -> game.velocityY == 0);
            Host.action(game, Canvas.FIRE);
            Host.sleep(400);
        }
        assertTrue(walker.isDead);
        assertTrue(game.ammo < 6);

        // the spikes at 28-31, away from the rope over them
        int lives = LevelCanvas.livesLeft;
        Host.teleport(game, 31 * 24, 200);
        Host.waitFor("the death", () -> game.dead);
        Host.waitFor("the respawn", () -> !game.dead);
        // A death costs a life and refills health to 5. The player returns to the spawn column,
        // less than a tile below the spawn's y.
        assertEquals(lives - 1, LevelCanvas.livesLeft);
        assertEquals(5, LevelCanvas.health);
        assertEquals(game.spawnX, LevelCanvas.playerX);
        assertTrue(LevelCanvas.playerY - game.spawnY < 24);
    }
}
