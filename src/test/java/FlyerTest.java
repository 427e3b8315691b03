/*
 * Checks level 6, where flyers come at the player from both sides. Pressing the key for a flyer's
 * side must leave the player in state 17. The loop runs until the player has been hurt,
 * Player2.score is above 1 and flyers have come from both sides, or until 5000 ticks pass. The
 * second test sets the timer to one and expects the hub, level 0, within 25 ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FlyerTest {

    @Test
    public void blockingLaunchesTheGoodFlyersAndTheOthersHurt() {
        Phone.start();
        Phone.enter(6);
        // Starting well below 290 means the last assertion passes only if play itself raises
        // timeLeft again.
        GameScreen.timeLeft = 100;
        Sprite2 last = null;
        boolean hurt = false, fromLeft = false, fromRight = false;
        for (int i = 0; i < 5000 && !(hurt && Player2.score > 1 && fromLeft && fromRight); i++) {
            Sprite2 flyer = Sprite2.flyer;
            Player2 player = GameScreen.player;
            // Checking against last handles each flyer once, and never while the player is in
            // state 5.
            if (flyer != null && flyer != last && player.state != 5) {
                last = flyer;
                // posX keeps pixels shifted left by 8, so 120 << 8 is pixel 120: a flyer at 25600
                // is at pixel 100 and counts as coming from the left.
                fromLeft |= flyer.posX < 120 << 8;
                fromRight |= flyer.posX > 120 << 8;
                int side = flyer.posX < 120 << 8 ? Phone.KEY1 : Phone.KEY3;
                // When the player is already in state 17 the key is pressed twice; in both cases
                // the state afterwards must be 17.
                if (player.state == 17) {
                    Phone.press(side);
                }
                Phone.press(side);
                assertEquals(17, player.state);
            }
            // Energy is read before the tick, so any drop during it marks the player as hurt.
            int energy = player.energy;
            Phone.step(1);
            if (player.energy < energy) {
                hurt = true;
                // the flyers' kinds are random: a run of bad ones must not end the level before two good ones come
                player.energy = 60;
            }
        }
        assertTrue("hurt", hurt);
        assertTrue("both sides", fromLeft && fromRight);
        assertTrue("launched", Player2.score > 1);
        assertTrue("time back to 300", GameScreen.timeLeft > 290);
    }

    @Test
    public void theLevelEndsWhenTheTimeRunsOut() {
        Phone.start();
        Phone.enter(6);
        GameScreen.timeLeft = 1;
        Phone.stepUntil(() -> GameScreen.currentLevel == 0, 25);
    }
}
