/*
 * Checks the state just after start: the hub, player x 209 and energy 60. It also checks the
 * colours drawn for the player, the ground and the energy bar, and that the error stream captured
 * in Phone.log never mentions an Exception.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHubShowsTheMapThePlayerAndTheHud() {
        Phone.start();
        Phone.step(2);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(209, Phone.x());
        assertEquals(60, GameScreen.player.energy);
        // Screen coordinates are world coordinates minus viewX and viewY.
        int sx = Phone.x() - GameScreen.viewX;
        int sy = Phone.y() - GameScreen.viewY;
        assertEquals("player", 0x3050e0, Phone.pixel(sx, sy - 12));
        assertEquals("ground", 0x40a040, Phone.pixel(20, 288 - GameScreen.viewY + 1));
        assertEquals("energy bar", 0x20e040, Phone.pixel(60, GameScreen.VIEW_H + 12));
        assertFalse(Phone.log.toString(), Phone.log.toString().contains("Exception"));
    }
}
