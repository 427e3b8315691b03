/*
 * Checks the intro behind the hub's first door. FIRE at the start loads level 2, and the loop
 * either steps the game or answers a shown message with FIRE. It counts the messages that close
 * and notes pages that advance. On every pass it records whether the map was hidden, palette 1 was
 * set, slide bars showed or actors were hidden. The intro must end in level 3 with
 * Sprite2.firstRun cleared, after which the same door skips straight to level 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {

    @Test
    public void theFirstDoorPlaysTheIntroThenMovesOn() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals(2, GameScreen.currentLevel);
        int guideX = -1;
        boolean hidden = false, night = false, bars = false, actorsHidden = false, paged = false;
        int messages = 0;
        // Each pass either presses FIRE, which ticks once itself, or steps once, so 200 passes
        // stay within 200 ticks.
        for (int i = 0; i < 200 && GameScreen.currentLevel == 2; i++) {
            hidden |= !GameScreen.mapVisible;
            night |= GameScreen.layerTilesets[0].currentPalette == 1;
            bars |= GameScreen.slideOffset > 0;
            actorsHidden |= !GameScreen.mapReady;
            Sprite2 guide = Phone.actorOfKind(11);
            // Keeps the guide's last seen x, even after it leaves the active list; the value stays
            // -1 until the guide is found.
            guideX = guide == null ? guideX : guide.posX >> 8;
            if (GameScreen.currentText != null) {
                // Offset before the press: if text is still shown and textOffset grew, FIRE turned
                // a page instead of closing the message.
                int page = GameScreen.textOffset;
                Phone.press(Phone.FIRE);
                if (GameScreen.currentText == null) {
                    messages++;
                } else {
                    paged |= GameScreen.textOffset > page;
                }
            } else {
                Phone.step(1);
            }
        }
        assertEquals(2, messages);
        assertTrue("pages", paged);
        assertTrue("map hidden", hidden);
        assertTrue("palette 1", night);
        assertTrue("slide", bars);
        assertTrue("actors hidden", actorsHidden);
        assertEquals("the guide walked its track", 200, guideX);
        assertEquals(3, GameScreen.currentLevel);
        assertFalse(Sprite2.firstRun);

        Phone.enter(0);
        Phone.press(Phone.FIRE);
        Phone.step(1);
        assertEquals("the same door skips the intro", 3, GameScreen.currentLevel);
    }

    @Test
    public void theTriggerEndsAndGivesControlBack() {
        Phone.start();
        Phone.enter(2);
        // activeTriggerIndex is read as soon as activeTrigger is no longer negative, so the zone
        // that started the cutscene is still known after it ends.
        Phone.stepUntil(() -> GameScreen.activeTrigger >= 0, 2);
        int owner = GameScreen.activeTriggerIndex;
        Phone.stepUntil(() -> {
            if (GameScreen.currentText != null) {
                // Dropping each message directly lets the cutscene run on to its end without any
                // key press.
                GameScreen.currentText = null;
            }
            return GameScreen.activeTrigger < 0;
        }, 200);
        assertEquals(-1, GameScreen.player.pathIndex);
        assertNull(GameScreen.activeActor);
        // The owner's flag bits sit at entityOffsets[owner] + 1 in entityData, and bit 2 must be
        // set.
        assertEquals("the cutscene's zone is spent", 2, GameScreen.entityData[GameScreen.entityOffsets[owner] + 1] & 2);
        assertEquals("the door moved on", 3, GameScreen.pendingLevel);
    }
}
