/*
 * Draws text in white with the indexed fonts of Platform.fonts and splits text into lines that fit
 * a pixel width. drawString turns a vertical-centre anchor into a top anchor moved up by half the
 * font height, because lcdui drawString does not accept VCENTER. wrapText breaks at spaces, forces
 * breaks at '|' and splits single words wider than the width across lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text drawing and word wrapping with the fonts in Platform.fonts. */
public final class TextUtil {

    public static String dataPath;

    public static void drawString(int font, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= fontHeight(font) / 2;
        }
        Graphics2 g = Platform.getCanvas();
        // Every string is drawn in white, and callers cannot pick the colour.
        g.setColor(0xFFFFFF);
        g.drawString(font, s, x, y, anchor);
    }

    public static void drawNumber(int font, int value, int x, int y, int anchor) {
        drawString(font, String.valueOf(value), x, y, anchor);
    }

    public static int stringWidth(int font, String s) {
        return Platform.fonts[font].stringWidth(s);
    }

    public static int fontHeight(int font) {
        return Platform.fonts[font].getHeight();
    }

    public static String[] wrapText(int font, String text, int width) {
        Font f = Platform.fonts[font];
        Vector lines = new Vector();
        String line = "";
        int n = text.length();
        int i = 0;
        while (true) {
            int j = i;
            // Spaces and '|' both end a word. Several spaces in a row give empty words, which are
            // skipped.
            while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '|') {
                j++;
            }
            String word = text.substring(i, j);
            if (word.length() > 0) {
                // If the word would push the line past the width, the current line is closed
                // first.
                if (line.length() > 0 && f.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = "";
                }
                // A word too wide for an empty line is cut into pieces of as many characters as
                // fit, with at least one per piece. Only the last piece stays in line.
                while (line.length() == 0 && word.length() > 1 && f.stringWidth(word) > width) {
                    int k = 1;
                    while (f.substringWidth(word, 0, k + 1) <= width) {
                        k++;
                    }
                    lines.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                line = line.length() == 0 ? word : line + " " + word;
            }
            // '|' closes the line even when it is empty, so "A||B" gives "A", "" and "B", and
            // empty text gives one empty line.
            if (j >= n || text.charAt(j) == '|') {
                lines.addElement(line);
                line = "";
                if (j >= n) {
                    break;
                }
            }
            i = j + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static void load(DataReader r) {
    }
}
