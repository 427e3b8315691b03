/*
 * Drives the hub, level 0, by key presses. walk presses a direction, waits up to 200 ticks for
 * state 0 and checks the x where the player stopped, so each press moves him to the next fixed
 * station. FIRE at a station opens a level or a screen, and the exit of level 3 returns to the hub
 * at x 209.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HubTest {

    /**
     * One press carries the player to the next station, and he is back in state 0 once he arrives.
     */
    static void walk(int keyCode, int station) {
        Phone.press(keyCode);
        Phone.stepUntil(() -> GameScreen.player.state == 0, 200);
        assertEquals(station, Phone.x());
    }

    @Test
    public void thePlayerWalksFromStationToStationAndDoorsOpenTheirLevels() {
        Phone.start();
        Phone.enter(0);
        walk(Phone.RIGHT, 449);
        walk(Phone.RIGHT, 689);
        walk(Phone.RIGHT, 929);
        // At the last station, 929, a further RIGHT leaves state 0 unchanged.
        Phone.press(Phone.RIGHT);
        assertEquals("no station past the last", 0, GameScreen.player.state);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals(1, GameScreen.currentLevel);
        walk(Phone.LEFT, 41);
        // At the first station, 41, a LEFT press leaves x at 41.
        Phone.press(Phone.LEFT);
        assertEquals(41, Phone.x());
        walk(Phone.RIGHT, 209);
        walk(Phone.RIGHT, 449);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals(5, GameScreen.currentLevel);
    }

    @Test
    public void theEntrancesOpenTheirScreens() {
        Phone.start();
        Phone.enter(0);
        walk(Phone.RIGHT, 449);
        walk(Phone.RIGHT, 689);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals("help", 28, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.gameState);
        Phone.enter(1);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals("about", 29, GameScreen.gameState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.gameState);
    }

    @Test
    public void aLevelExitLeadsBackToTheHub() {
        Phone.start();
        Phone.enter(3);
        // The exit, kind 10, is not in the active actor list at the start; placing the player at
        // 3090,447 must reach the hub within 10 ticks.
        Sprite2 exit = Phone.actorOfKind(10);
        assertNull("the exit is far away", exit);
        Phone.place(GameScreen.player, 3090, 447);
        Phone.stepUntil(() -> GameScreen.currentLevel == 0, 10);
        assertEquals(209, Phone.x());
    }
}
