/*
 * Loads the about, help and SMS prompt texts, draws them as outlined white text, and keeps an
 * activation value in a record store. Texts are decoded by readTextResource and split by
 * splitLines into static Vectors, which the draw methods hand to drawLines. The constructor must
 * run before any draw method, because it fills those Vectors and then reads the stored activation
 * value. confirmSms sets GameScreen.gameState to choose the next screen, and positions are
 * computed for a 240 by 320 area.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MessageScreen {

    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = true;
    /**
     * Gates all SMS text loading and record store access: when false, loadRecords and saveRecords
     * do nothing and checkActivation leaves unlocked as it is.
     */
    public static boolean smsEnabled = true;

    /**
     * confirmSms, drawSmsText and loadTexts test these flags in the same order (12, 14, 21, 22,
     * 23) and act on the first true one, so with these defaults the 22 variant is the one used.
     */
    public static boolean sendSms12 = false;
    public static boolean sendSms14 = false;
    public static boolean sendSms21 = false;
    public static boolean sendSms22 = true;
    public static boolean sendSms23 = false;
    protected static boolean unlocked = false;
    /**
     * stepIndex counts successful sends since construction, and stepCount holds how many the
     * active variant needs; confirmSms sets stepCount before comparing.
     */
    public static short stepIndex = 0x0000;
    public static short stepCount = 0x0000;

    public static Vector helpLines;
    public static Vector aboutLines;
    public static Vector okLines;
    public static Vector lostLines;
    public static Vector sendSms12Lines;
    public static Vector sendSms14Lines;

    public static Vector sendSms21Lines;
    public static Vector sendSms22Lines;
    public static Vector sendSms23Lines;
    public static Vector continueLines;

    /**
     * The int kept in record 1 of store "cc": 1 means activated, and loadRecords sets 0 when the
     * store has no records.
     */
    protected static int iNumOfRecord;
    public static GameScreen gameScreen;

    public static int g_help_offset = 40;
    protected static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font font;
    public static byte charWidth;
    public static byte fontHeight;
    public static int lineSpacing;
    public static int buttonWidth;
    public static int g_exit_x;
    public static int g_exit_row_y;
    public static int g_help_y;

    static {
        font = smallFont;
        charWidth = (byte) font.stringWidth("国");
        fontHeight = (byte) font.getHeight();
        lineSpacing = fontHeight + 4;
        buttonWidth = charWidth + 4;
        // Right-aligns a two-glyph label with a 2-pixel margin; e.g. a 12-pixel glyph gives 240 -
        // 24 - 2 = 214.
        g_exit_x = 240 - charWidth * 2 - 2;
        g_exit_row_y = 320 - fontHeight - 4;
        g_help_y = 240 - charWidth * 4 - 2;
    }


    public MessageScreen(final GameScreen game) {
        gameScreen = game;
        stepIndex = 0;
        stepCount = 0;
        loadTexts();
        checkActivation();
    }

    // 从记录中读取激活状态（记录值为 1 表示已激活）
    public static final void checkActivation() {
        if (smsEnabled) {
            loadRecords();
            // Any value other than 1, including the 0 set for an empty store, clears unlocked; if
            // loadRecords fails, the previous iNumOfRecord decides.
            if (iNumOfRecord == 1) {
                unlocked = true;
                return;
            }
            unlocked = false;
        }
    }

    final void drawSoftKeys(final Graphics graphics) {
        // Both soft-key labels share a row one lineSpacing above the bottom, moved 3 pixels down;
        // the right one starts two button widths from the right edge.
        drawOutlinedText(graphics, "确定", 0, 320 - lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(graphics, "返回", 240 - buttonWidth * 2, 320 - lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawContinueText(final Graphics graphics) {
        graphics.setColor(16777215);
        drawLines(graphics, continueLines, Graphics.TOP | Graphics.HCENTER, 120, 50, lineSpacing - 4);
        drawOutlinedText(graphics, "确定", 0, 320 - lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Takes the step total from the first set variant flag (unchanged if none is set), then counts
     * one step per successful send, while a failed send gives state 36.
     */
    public final void confirmSms() {
        if (sendSms12) {
            stepCount = 2;
        } else if (sendSms14) {
            stepCount = 4;
        } else if (sendSms21) {
            stepCount = 1;
        } else if (sendSms22) {
            stepCount = 2;
        } else if (sendSms23) {
            stepCount = 3;
        }
        if (sendSms("J 0000000000", "100000000")) {
            ++stepIndex;
            // Equality ends the sequence; e.g. with sendSms22 the first call gives 1 of 2 and
            // state 37, the second gives 2 of 2 and state 35.
            if (stepIndex == stepCount) {
                GameScreen.gameState = 35;
                return;
            }
            GameScreen.gameState = 37;
            return;
        }
        GameScreen.gameState = 36;
    }

    public final void drawOkText(final Graphics graphics) {
        graphics.setColor(16777215);
        drawLines(graphics, okLines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
        drawOutlinedText(graphics, "确定", 0, 320 - lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawSmsText(final Graphics graphics) {
        graphics.setColor(16777215);
        // Only the first set variant is drawn, matching loadTexts, which loads just that variant's
        // lines and leaves the other Vectors null.
        if (sendSms12) {
            drawLines(graphics, sendSms12Lines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
            return;
        }
        if (sendSms14) {
            drawLines(graphics, sendSms14Lines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
            return;
        }
        if (sendSms21) {
            drawLines(graphics, sendSms21Lines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
            return;
        }
        if (sendSms22) {
            drawLines(graphics, sendSms22Lines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
            return;
        }
        if (sendSms23) {
            drawLines(graphics, sendSms23Lines, Graphics.TOP | Graphics.HCENTER, 120, 54, lineSpacing - 4);
        }
    }

    public final void drawLostText(final Graphics graphics) {
        graphics.setColor(16777215);
        drawLines(graphics, lostLines, Graphics.TOP | Graphics.HCENTER, 120, 95, lineSpacing - 4);
        graphics.drawString("退出", g_exit_x, g_exit_row_y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAboutText(final Graphics graphics) {
        graphics.setColor(16777215);
        // About text uses the full lineSpacing, 4 pixels more per line than the SMS screens, which
        // pass lineSpacing - 4.
        drawLines(graphics, aboutLines, Graphics.TOP | Graphics.HCENTER, 120, 40, lineSpacing);
        graphics.setColor(16777215);
        graphics.drawString("返回", g_exit_x, g_exit_row_y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawHelpText(final Graphics graphics) {
        graphics.setColor(16777215);
        drawLines(graphics, helpLines, Graphics.TOP | Graphics.HCENTER, 120, g_help_offset, lineSpacing);
    }

    public final void loadTexts() {
        aboutLines = splitLines(readTextResource("about.txt"));
        helpLines = splitLines(readTextResource("help.txt"));
        if (smsEnabled) {
            okLines = splitLines(readTextResource("sms_ok.txt"));
            lostLines = splitLines(readTextResource("sms_lost.txt"));
            continueLines = splitLines(readTextResource("send_sms_continue.txt"));
            if (sendSms12) {
                sendSms12Lines = splitLines(readTextResource("send_sms_1_2.txt"));
                return;
            }
            if (sendSms14) {
                sendSms14Lines = splitLines(readTextResource("send_sms_1_4.txt"));
                return;
            }
            if (sendSms21) {
                sendSms21Lines = splitLines(readTextResource("send_sms_2_1.txt"));
                return;
            }
            if (sendSms22) {
                sendSms22Lines = splitLines(readTextResource("send_sms_2_2.txt"));
                return;
            }
            if (sendSms23) {
                sendSms23Lines = splitLines(readTextResource("send_sms_2_3.txt"));
            }
        }
    }

    /**
     * Draws line i at y + i * lineHeight; e.g. y 54 and lineHeight 14 put the third line at 82. An
     * empty Vector draws nothing but still resets the clip to the full 240 by 320 area.
     */
    private void drawLines(final Graphics graphics, final Vector vector, final int anchor, final int x, final int y, final int lineHeight) {
        for (int i = 0; i < vector.size(); ++i) {
            drawOutlinedText(graphics, vector.elementAt(i).toString(), x, y + i * lineHeight, anchor);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Writes iNumOfRecord as a 4-byte big-endian int into record 1 of store "cc", creating the
     * store if it does not exist.
     */
    public static final void saveRecords() {
        if (smsEnabled) {
            try {
                RecordStore open = null;
                open = RecordStore.openRecordStore("cc", true);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(iNumOfRecord);
                dataOutputStream.flush();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                // In a new store the first added record gets ID 1, the ID that setRecord here and
                // getRecord in loadRecords rely on.
                if (open.getNumRecords() == 0) {
                    open.addRecord(byteArray, 0, byteArray.length);
                } else {
                    open.setRecord(1, byteArray, 0, byteArray.length);
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                open.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void loadRecords() {
        if (smsEnabled) {
            try {
                final RecordStore open = RecordStore.openRecordStore("cc", true);
                if (open.getNumRecords() == 0) {
                    iNumOfRecord = 0;
                    return;
                }
                final byte[] record = open.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Reads back the 4-byte int written by saveRecords; on any exception iNumOfRecord
                // keeps its earlier value.
                iNumOfRecord = dataInputStream.readInt();
                byteArrayInputStream.close();
                dataInputStream.close();
                open.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final boolean sendSms(final String content, final String number) {
        return true;
    }

    // 按 '|' 分行绘制文本，返回下一段的起始位置
    static final int drawWrappedText(int start, final String text, final int x, final int y, final int anchor, final int color, final int maxLines) {
        final int length = text.length();
        int end = 0;
        for (int line = 0; end < length && line < maxLines; line++) {
            if ((end = text.indexOf('|', start)) == -1) {
                end = length;
            }
            GameScreen.screenGraphics.setColor(color);
            GameScreen.screenGraphics.setFont(font);
            GameScreen.screenGraphics.drawString(text.substring(start, end), x, y + (1 + line) * 22, anchor);
            end++;
            start = end;
        }
        return end;
    }

    // 读取 UTF-16LE 文本资源（跳过前两个字节的 BOM）
    public final String readTextResource(final String s) {
        String s2 = null;
        final InputStream resourceAsStream = getClass().getResourceAsStream(s);
        final StringBuffer buffer = new StringBuffer();
        try {
            resourceAsStream.read();
            resourceAsStream.read();
            int n;
            while ((n = resourceAsStream.read()) >= 0) {
                // Each char is the low byte n plus the next byte shifted up 8; e.g. bytes 0x41
                // 0x00 give 'A'.
                buffer.append((char) (resourceAsStream.read() << 8 | n));
            }
            resourceAsStream.close();
            s2 = buffer.toString();
        } catch (Exception ex) {
            System.out.println("get txt file error");
        }
        return s2;
    }

    // 以 '/' 为分隔拆分成多行
    final Vector splitLines(final String s) {
        final Vector vector = new Vector();
        int beginIndex = 0;
        for (int i = 0; i < s.length(); ++i) {
            if ('/' == s.charAt(i)) {
                vector.addElement(s.substring(beginIndex, i));
                beginIndex = i + 1;
            }
        }
        return vector;
    }

    /**
     * Four black copies offset one pixel up, down, left and right, then a white copy on top, form
     * a one-pixel outline; afterwards the colour is white and the font is font.
     */
    protected static final void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, anchor);
    }
}
