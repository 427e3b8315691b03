/*
 * Walks left on level 1 to the exit entrance and uses it with fire, then checks that one tick ends
 * the game state and stops the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitEntranceEndsTheMidlet() {
        Phone.start();
        Phone.enter(1);
        HubTest.walk(Phone.LEFT, 41);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals(-1, GameScreen.gameState);
        assertFalse(GameScreen.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CMidlet);
    }
}
