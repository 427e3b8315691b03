/*
 * Checks the help screen (state 28) and the about screen (state 29), each opened by setting
 * GameScreen.drawSoftKeys to the state and stepping once. textAt looks for drawn text by scanning
 * rows top to bottom - 1 across 240 pixels. Help scrolls by lineSpacing for each DOWN or UP press
 * and stops at its top. FIRE leaves help for state 0, and SOFT_RIGHT leaves about.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest {

    static boolean textAt(int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                // The mask keeps the top bit of red, green and blue, so only light pixels count:
                // 0x90a0c0 passes and 0x7fffff fails.
                if ((Phone.pixel(x, y) & 0x808080) == 0x808080) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void helpScrollsAndAKeyReturns() {
        Phone.start();
        GameScreen.drawSoftKeys = 28;
        Phone.step(1);
        assertEquals(28, GameScreen.gameState);
        assertTrue(textAt(40, 60));
        int top = MessageScreen.g_help_offset;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses lower g_help_offset by two line spacings.
        assertEquals(top - 2 * MessageScreen.lineSpacing, MessageScreen.g_help_offset);
        Phone.press(Phone.UP);
        assertEquals(top - MessageScreen.lineSpacing, MessageScreen.g_help_offset);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("no scrolling past the top", top, MessageScreen.g_help_offset);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.gameState);
    }

    @Test
    public void aboutShowsItsLinesAndBackReturns() {
        Phone.start();
        GameScreen.drawSoftKeys = 29;
        Phone.step(1);
        assertEquals("关于", MessageScreen.aboutLines.elementAt(0));
        assertTrue("lines", textAt(40, 60));
        // The back label is looked for from g_exit_row_y down to row 320.
        assertTrue("返回", textAt(MessageScreen.g_exit_row_y, 320));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.gameState);
    }
}
