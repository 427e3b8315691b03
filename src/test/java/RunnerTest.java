/*
 * Checks the runner in level 3. Holding RIGHT moves 4 pixels a tick, and UP jumps (state 2) more
 * than 200 pixels above y 447 before landing back there. Items made on the player by Phone.item
 * act in the next tick on velX, Player2.score, energy and state. The second test lets spawned
 * items through to see them start right of the view and move left, then checks the timer and the
 * width of the energy bar on screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RunnerTest {

    @Test
    public void runJumpItemsAndDash() {
        Phone.start();
        Phone.enter(3);
        Phone.hold(Phone.RIGHT);
        // One tick first so the runner is already moving; 40 pixels over the next 10 ticks is 4
        // pixels a tick.
        Phone.step(1);
        int x = Phone.x();
        Phone.step(10);
        assertEquals("runs while held", x + 40, Phone.x());
        Phone.press(Phone.UP);
        assertEquals(2, GameScreen.player.state);
        int top = Phone.y();
        for (int i = 0; i < 100 && GameScreen.player.state == 2; i++) {
            Phone.step(1);
            top = Math.min(top, Phone.y());
        }
        assertTrue("jumped " + top, top < 447 - 200);
        assertEquals("landed", 447, Phone.y());
        Phone.step(5);
        assertEquals("runs on", 1, GameScreen.player.state);

        Phone.item(3);
        Phone.step(1);
        // velX uses the same 8-bit fixed point: 1024 is 4 pixels a tick, and item 3 adds 256 to
        // give 1280.
        assertEquals(1024 + 256, GameScreen.player.velX);
        Phone.item(4);
        Phone.item(4);
        Phone.step(1);
        // Two item-4 pickups from 1280 end at 768, which is 256 below the base 1024.
        assertEquals("no slower than 512", 1024 - 256, GameScreen.player.velX);
        Phone.item(0);
        Phone.step(1);
        assertEquals(1, Player2.score);
        Phone.item(1);
        Phone.step(1);
        // Item 1 takes the score from 1 back to 0.
        assertEquals(0, Player2.score);
        for (int i = 0; i < 10; i++) {
            Phone.item(0);
            Phone.step(1);
        }
        // Ten item-0 pickups from 0 reach 10, and the player is then in dash state 18 with velX
        // 2048.
        assertEquals(10, Player2.score);
        assertEquals("dash", 18, GameScreen.player.state);
        assertEquals(2048, GameScreen.player.velX);
        Phone.item(1);
        Phone.step(1);
        assertEquals("score 10 stays", 10, Player2.score);
        Phone.item(2);
        Phone.step(1);
        // Item 2 takes energy from 60 to 50, and item 6 then adds 5.
        assertEquals(50, GameScreen.player.energy);
        Phone.item(6);
        Phone.step(1);
        assertEquals(55, GameScreen.player.energy);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void itemsComeFromTheRightAndTheHudShowsTime() {
        Phone.start();
        Phone.enter(3);
        // With calm off, Phone.tick leaves spawnedSprite where the game put it.
        Phone.calm = false;
        Phone.stepUntil(() -> Sprite2.spawnedSprite != null, 5);
        Sprite2 item = Sprite2.spawnedSprite;
        assertTrue(item.posX >> 8 > GameScreen.viewRect[2]);
        int x = item.posX;
        Phone.step(3);
        assertTrue(item.posX < x);
        Phone.calm = true;
        int time = GameScreen.timeLeft;
        Phone.step(20);
        // Twenty ticks take one off timeLeft.
        assertEquals(time - 1, GameScreen.timeLeft);
        GameScreen.player.energy = 30;
        GameScreen.needRedraw = true;
        Phone.step(1);
        // needRedraw is set before the tick. Afterwards, with energy 30, the pixel at 66 on row
        // VIEW_H + 12 is bar green and the one at 68 is not.
        assertEquals(0x20e040, Phone.pixel(37 + 29, GameScreen.VIEW_H + 12));
        assertNotEquals(0x20e040, Phone.pixel(37 + 31, GameScreen.VIEW_H + 12));
    }
}
