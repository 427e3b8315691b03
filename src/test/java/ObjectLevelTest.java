import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectLevelTest {

    /** Level 5 by keys alone: RIGHT held from a tick to a tick. */
    static final int[][] WALKS = {{0, 19}, {150, 188}, {370, 391}, {770, 787}, {918, 946}, {1660, 1701}};
    /** tick, key, the state it leaves: lean on 220, off; kick on 580, off; lean on 990, off;
     *  swing on 1775, off; lean on 2115, off; roll on 3610. */
    static final int[][] PRESSES = {{25, Phone.KEY1, 12}, {129, Phone.KEY1, 0}, {205, Phone.KEY3, 11},
        {369, Phone.KEY3, 0}, {411, Phone.KEY1, 12}, {769, Phone.KEY1, 0}, {803, Phone.KEY0, 10},
        {917, Phone.KEY0, 0}, {973, Phone.KEY1, 12}, {1639, Phone.KEY1, 0}, {1721, Phone.FIRE, 9}};

    @Test
    public void theZonesKeysCarryTheObjectFromTheStartToTheExit() {
        Phone.start();
        Phone.enter(5);
        int walk = 0, press = 0;
        // Keys land on fixed ticks, so the tick count must match the game's own ticks exactly; the
        // cap is 1800.
        for (int t = 0; GameScreen.currentLevel == 5; t++) {
            assertTrue("still in level 5 at tick " + t, t < 1800);
            // Hold and release share one else-if, so a walk's start and end tick must differ.
            if (walk < WALKS.length && t == WALKS[walk][0]) {
                Phone.hold(Phone.RIGHT);
            } else if (walk < WALKS.length && t == WALKS[walk][1]) {
                Phone.release(Phone.RIGHT);
                walk++;
            }
            // press() already steps one tick, so no extra step is taken on that tick, which keeps
            // t aligned.
            if (press < PRESSES.length && t == PRESSES[press][0]) {
                Phone.press(PRESSES[press][1]);
                assertEquals("state after the press at tick " + t, PRESSES[press++][2], GameScreen.player.state);
            } else {
                Phone.step(1);
            }
        }
        assertEquals("the door of level 5 leads to the hub", 0, GameScreen.currentLevel);
        // Full energy, 60, shows that nothing hurt the player on the way.
        assertEquals(60, GameScreen.player.energy);
    }

    @Test
    public void hazardsHurtWhenTheObjectMeetsThemAndLosingItKills() {
        Phone.start();
        Phone.enter(5);
        Phone.hold(Phone.RIGHT);
        // These 19 ticks match the first WALKS entry and bring the player to the lean zone.
        Phone.step(19);
        Phone.release(Phone.RIGHT);
        Phone.step(1);
        // KEY3 is the kick zone's key, and it starts nothing here.
        Phone.press(Phone.KEY3);
        assertEquals("a zone starts only its own move", 0, GameScreen.player.state);
        Phone.press(Phone.KEY1);
        assertEquals(12, GameScreen.player.state);
        // leaning on past the kick zone, the object meets the hazard at 700
        Phone.stepUntil(() -> GameScreen.player.energy < 60, 300);
        // One hit costs 10 energy.
        assertEquals(50, GameScreen.player.energy);
        // The hit must happen with the object within 20 px of x 700.
        assertEquals(700, GameScreen.cameraTarget.posX >> 8, 20);
        Phone.stepUntil(() -> GameScreen.player.energy == 0, 300);
    }
}
