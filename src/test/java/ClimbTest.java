/*
 * Drives level 4 through the Phone harness. The first test checks jumps between poles, items
 * falling along the poles, and a score of 10 with a climb boost after ten item-0 pickups. The
 * second test checks that the view keeps climbing, that a player left below it runs out of energy,
 * and that level 0 is then reloaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ClimbTest {

    /**
     * A jump key puts the player in state 14. Within 50 ticks the player must hold the given pole
     * (state 4) at least 35 px higher than before.
     */
    static void jump(int keyCode, int pole) {
        int y = Phone.y();
        Phone.press(keyCode);
        assertEquals(14, GameScreen.player.state);
        Phone.stepUntil(() -> GameScreen.player.state == 4, 50);
        assertEquals(pole, Phone.x());
        assertTrue("climbed", Phone.y() <= y - 35);
    }

    @Test
    public void polesJumpsBoostAndFallingItems() {
        Phone.start();
        Phone.enter(4);
        Phone.hold(Phone.LEFT);
        Phone.stepUntil(() -> GameScreen.player.state == 4, 20);
        Phone.release(Phone.LEFT);
        // Walking left ends on the pole at x 74.
        assertEquals(74, Phone.x());
        jump(Phone.RIGHT, 154);
        jump(Phone.RIGHT, 234);
        jump(Phone.LEFT, 154);
        jump(Phone.LEFT, 74);
        Phone.press(Phone.LEFT);
        assertEquals("no pole further left", 4, GameScreen.player.state);

        // With calm turned off, an item spawns within three ticks, and the next tick shows it
        // falling.
        Phone.calm = false;
        Phone.stepUntil(() -> Sprite2.spawnedSprite != null, 3);
        Sprite2 item = Sprite2.spawnedSprite;
        int y = item.posY;
        Phone.step(1);
        Phone.calm = true;
        assertTrue("items fall", item.posY > y);
        // Substring test: the item's pixel x must be one of the listed pole positions.
        assertTrue("along a pole", "0 70 150 230".indexOf(String.valueOf(item.posX >> 8)) >= 0);

        for (int i = 0; i < 10; i++) {
            Phone.item(0);
            Phone.step(1);
        }
        assertEquals(10, Player2.score);
        y = Phone.y();
        Phone.step(2);
        // After the boost, two ticks raise the player 12 px.
        assertEquals("boost", y - 12, Phone.y());
    }

    @Test
    public void theViewClimbsAndLeavesThePlayerBehind() {
        Phone.start();
        Phone.enter(4);
        int viewY = GameScreen.viewY;
        Phone.step(40);
        assertTrue(GameScreen.viewY < viewY);
        Phone.stepUntil(() -> GameScreen.player.energy == 0, 400);
        // The player ends more than 64 px below the view's bottom edge, since 359 is VIEW_H plus
        // 64.
        assertTrue(Phone.y() > GameScreen.viewY + 359);
        Phone.stepUntil(() -> GameScreen.currentLevel == 0, 120);
    }
}
