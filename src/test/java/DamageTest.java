/*
 * Checks on level 3 how item 2 hurts the player: lost energy, a red HUD bar, a window in which
 * hits are ignored, and death leading back to level 0 with full energy. It also checks that a hit
 * in mid-air makes the player fall to ground at y 447, and that a death late in a fall still ends
 * the level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DamageTest {

    /**
     * Item 2 acts as a hit; one tick applies it.
     */
    static void hit() {
        Phone.item(2);
        Phone.step(1);
    }

    @Test
    public void hitsTakeEnergyWithInvulnerabilityThenDeathEndsTheLevel() {
        Phone.start();
        Phone.enter(3);
        hit();
        Player2 player = GameScreen.player;
        assertEquals(50, player.energy);
        assertEquals(5, player.state);
        assertEquals("hurt", 35, player.action);
        // This pixel lies inside the energy bar fill, which turns red while the hit marker is set.
        assertEquals("flash", 0xff2020, Phone.pixel(40, GameScreen.VIEW_H + 12));
        hit();
        assertEquals("invulnerable", 50, player.energy);
        // After 14 more ticks the invulnerability is over and the bar is green again.
        Phone.step(14);
        assertEquals(0x20e040, Phone.pixel(40, GameScreen.VIEW_H + 12));
        hit();
        // Each hit takes 10 energy, so four more hits 15 ticks apart bring 40 down to 0.
        assertEquals(40, player.energy);
        for (int i = 0; i < 4; i++) {
            Phone.step(15);
            hit();
        }
        assertEquals(0, player.energy);
        assertEquals("death", 7, player.action);
        // The level stays loaded for 29 ticks after the death before level 0 returns with energy
        // 60.
        Phone.step(29);
        assertEquals(3, GameScreen.currentLevel);
        Phone.stepUntil(() -> GameScreen.currentLevel == 0, 40);
        assertEquals(60, GameScreen.player.energy);
    }

    @Test
    public void aHitInTheAirFallsAndLands() {
        Phone.start();
        Phone.enter(3);
        Phone.press(Phone.UP);
        Phone.stepUntil(() -> GameScreen.player.action == 10, 40);
        hit();
        // Action 37 is the fall after a hit in the air.
        assertEquals(37, GameScreen.player.action);
        Phone.stepUntil(() -> GameScreen.player.state == 6, 80);
        assertEquals(447, Phone.y());
        Phone.step(15);
        Phone.press(Phone.UP);
        Phone.step(8);
        hit();
        assertEquals("hit on the way up", 37, GameScreen.player.action);
        Phone.stepUntil(() -> GameScreen.player.state == 6, 80);
        assertEquals(447, Phone.y());
    }

    @Test
    public void aDeathLateInAFallEndsTheLevelOnceDown() {
        Phone.start();
        Phone.enter(3);
        Phone.press(Phone.UP);
        Phone.stepUntil(() -> GameScreen.player.action == 10, 40);
        Phone.step(24);
        GameScreen.player.energy = 10;
        hit();
        assertEquals(0, GameScreen.player.energy);
        Phone.stepUntil(() -> GameScreen.player.action == 7, 40);
        Phone.stepUntil(() -> GameScreen.currentLevel == 0, 80);
    }
}
