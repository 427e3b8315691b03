/*
 * Tests the gated hub door at x 449, where FIRE opens prompt state 33 instead of a level. The
 * confirm test goes SOFT_LEFT to 37, SOFT_LEFT back to 33, then FIRE to 35. That sets
 * MessageScreen.unlocked and stores 1 as the first int of record 1 in store "cc". A new
 * MessageScreen reads the record and unlocks again, so the door then loads level 4.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The phone is started once and shared, and the unlock stays in a static field and the record
 * store, so the back test must run first, while the door is still locked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

    static void gatedDoor() {
        Phone.enter(0);
        HubTest.walk(Phone.RIGHT, 449);
        Phone.press(Phone.FIRE);
        Phone.step(1);
    }

    @Test
    public void backReturnsToPlayAndTheDoorStaysShut() {
        Phone.start();
        gatedDoor();
        assertEquals("prompt", 33, GameScreen.gameState);
        // pendingLevel is -1, so no level is waiting to load.
        assertEquals(0, GameScreen.pendingLevel + 1);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.gameState);
        assertFalse(MessageScreen.unlocked);
    }

    @Test
    public void confirmingTwiceUnlocksAndTheUnlockOutlivesARestart() throws Exception {
        Phone.start();
        gatedDoor();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("continue", 37, GameScreen.gameState);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(33, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        assertEquals("ok", 35, GameScreen.gameState);
        assertTrue(MessageScreen.unlocked);
        RecordStore store = RecordStore.openRecordStore("cc", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameScreen.pendingLevel);

        // Clearing the flag before building a new MessageScreen shows that the constructor
        // restores it from the record.
        MessageScreen.unlocked = false;
        new MessageScreen(GameScreen.messageScreen.gameScreen);
        assertTrue("the record unlocks at start", MessageScreen.unlocked);
        gatedDoor();
        assertEquals(4, GameScreen.currentLevel);
    }
}
