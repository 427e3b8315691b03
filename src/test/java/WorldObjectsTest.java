/*
 * Checks world objects. In level 1, camera zones set viewX relative to the player at each station.
 * In level 3, a solid tile stops the runner; FIRE, but not KEY1, sets flag 2 on a crate of kind 17
 * so he can pass; and kinds 14 and 15 stay at fixed offsets from viewRect[0]. In level 4 the
 * patrol moves 2 pixels a tick, and touching it costs 5 energy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldObjectsTest {

    @Test
    public void cameraZonesMoveTheView() {
        Phone.start();
        Phone.enter(1);
        HubTest.walk(Phone.RIGHT, 449);
        Phone.step(1);
        // At 449 the view's left edge is 449 - 60 - 120 = 269, which is 180 pixels left of the
        // player.
        assertEquals("looks back", 449 - 60 - 120, GameScreen.viewX);
        HubTest.walk(Phone.RIGHT, 689);
        assertEquals(689 + 30 - 120, GameScreen.viewX);
        HubTest.walk(Phone.RIGHT, 929);
        Phone.step(1);
        assertEquals("holds on the door", 929 - 120, GameScreen.viewX);
    }

    @Test
    public void blocksAreSolidAndKeysRemoveObjects() {
        Phone.start();
        Phone.enter(3);
        Phone.teleport(640, 447);
        Phone.hold(Phone.RIGHT);
        Phone.step(20);
        // The runner stops where x + 6 is 684, and tileAt(43, 27) there must be at least 10.
        assertEquals("stopped by the block", 684, Phone.x() + 6);
        assertTrue(Sprite2.tileAt(43, 27) >= 10);
        Phone.teleport(1150, 447);
        Phone.step(20);
        Sprite2 crate = Phone.actorOfKind(17);
        // The crate's x minus 16 pixels equals the player's x plus 6, so the two touch.
        assertEquals(crate.posX - (16 << 8), GameScreen.player.posX + (6 << 8));
        Phone.press(Phone.KEY1);
        assertFalse("another key", crate.hasFlag(2));
        Phone.press(Phone.FIRE);
        assertTrue("removed", crate.hasFlag(2));
        Phone.step(2);
        assertTrue("the runner goes on", Phone.x() > 1180);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void pinnedSpritesFollowTheViewAndThePatrolHurts() {
        Phone.start();
        Phone.enter(3);
        Phone.hold(Phone.RIGHT);
        Phone.step(30);
        Phone.release(Phone.RIGHT);
        Phone.step(2);
        assertTrue(GameScreen.viewRect[0] > 100);
        assertEquals(GameScreen.viewRect[0] + 40, Phone.actorOfKind(14).posX >> 8);
        assertEquals(GameScreen.viewRect[0] + 180, Phone.actorOfKind(15).posX >> 8);
        Phone.enter(4);
        Sprite2 patrol = Phone.actorOfKind(7);
        int x = patrol.posX;
        Phone.step(1);
        // 512 in fixed point is 2 pixels a tick.
        assertEquals(512, Math.abs(patrol.posX - x));
        Phone.place(GameScreen.player, patrol.posX >> 8, 1247);
        Phone.step(1);
        // One tick on the patrol's x at y 1247 takes energy from 60 to 55.
        assertEquals(55, GameScreen.player.energy);
    }
}
