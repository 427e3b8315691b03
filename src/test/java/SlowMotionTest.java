/*
 * Checks slow motion in level 4. KEY0 does nothing without a charge. Item 5 gives one charge, and
 * KEY0 then switches slow motion on and uses that charge. updates counts how many of six ticks
 * change the patrol's x: 2 while slowed and 6 when off. The player still moves 4 pixels a tick, 8
 * over two ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlowMotionTest {

    static int updates(Sprite2 patrol) {
        int moves = 0;
        for (int i = 0; i < 6; i++) {
            int x = patrol.posX;
            Phone.step(1);
            moves += patrol.posX != x ? 1 : 0;
        }
        return moves;
    }

    @Test
    public void keyZeroWithAChargeSlowsEveryoneButThePlayer() {
        Phone.start();
        Phone.enter(4);
        Sprite2 patrol = Phone.actorOfKind(7);
        Phone.press(Phone.KEY0);
        assertFalse("no charge", GameScreen.slowMotionOn);
        Phone.item(5);
        // Two ticks let the player pick up the item.
        Phone.step(2);
        assertEquals(1, Player2.slowMotionCharges);
        Phone.press(Phone.KEY0);
        assertTrue(GameScreen.slowMotionOn);
        assertEquals(0, Player2.slowMotionCharges);
        assertEquals(2, updates(patrol));
        Phone.hold(Phone.LEFT);
        Phone.step(1);
        int x = Phone.x();
        Phone.step(2);
        assertEquals("the player keeps his speed", x - 8, Phone.x());
        Phone.release(Phone.LEFT);
        Phone.press(Phone.KEY0);
        assertFalse(GameScreen.slowMotionOn);
        assertEquals(6, updates(patrol));
    }
}
