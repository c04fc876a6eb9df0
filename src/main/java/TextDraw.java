import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the host's fonts. A style is a font index (0 headings and the HUD, 1 the
 * message box, 2 body text) plus 32 for centred rows. Char 176 followed by a char holding a
 * pixel count is a gap of that many pixels, which right-aligns what follows it.
 */
public final class TextDraw {

    /**
     * The graphics of the frame being painted; drawText draws on it.
     */
    public static Graphics graphics;

    private static final char GAP = (char)176;
    private static Font[] fonts = new Font[3];
    /**
     * One colour per font index: white headings and body text, black message-box text.
     */
    private static int[] colours = { 0xFFFFFF, 0x000000, 0xFFFFFF };

    static {
        // Fonts exist before any language is loaded; a language's style byte replaces them later.
        setStyle(0);
    }

    /**
     * Picks the fonts for a language's style byte from "/li": styles 10 and 11 use the medium
     * size for every font, the others the small size, with bold headings.
     */
    public static void setStyle(int style) {
        int size = (style == 10 || style == 11) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    }

    /**
     * The host's fonts have no palettes: each style keeps its one colour on every screen, so a
     * palette change leaves the text as it is.
     */
    public static void setPalette(int style, int shade) {
    }

    public static Font font(int style) {
        // Masking with 0x1F drops the centring flag 32, so style 34 reads font 2.
        return fonts[style & 0x1F];
    }

    /**
     * The width of a digit, the unit of number columns.
     */
    public static int digitWidth(int style) {
        return font(style).charWidth('0');
    }

    public static int textWidth(int style, String text) {
        int gap = text.indexOf(GAP);
        // A gap marker in the last position has no count after it and is measured as an ordinary
        // character.
        if (gap >= 0 && gap + 1 < text.length()) {
            // The char after the marker counts as its numeric pixel value. For example, "ab", GAP,
            // (char)20, "c" measures as the width of ab, plus 20, plus the width of c.
            return font(style).stringWidth(text.substring(0, gap)) + text.charAt(gap + 1) +
                   textWidth(style, text.substring(gap + 2));
        }
        return font(style).stringWidth(text);
    }

    /**
     * Breaks text at '|' and wraps each part at spaces so no line is wider than width; a single
     * word wider than width stays on a line of its own.
     */
    public static String[] wrap(String text, int width, int style) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int from = 0;
            // The <= lets the loop run once even for an empty part, so "a||b" still yields an
            // empty middle line.
            while (from <= part.length()) {
                int space = part.indexOf(' ', from);
                String word = part.substring(from, space < 0 ? part.length() : space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A line's first word is always taken, which is how an overlong word ends up alone
                // on its line.
                if (line.length() > 0 && textWidth(style, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // After the last word, from jumps past the end so that the loop stops.
                from = space < 0 ? part.length() + 1 : space + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws on graphics with a Graphics anchor; VCENTER is taken about the font height.
     */
    public static void drawText(int style, String text, int x, int y, int anchor) {
        drawColoured(style, text, x, y, anchor, colours[style & 0x1F]);
    }

    /**
     * White text over a black shadow one pixel down and right, readable on any background.
     */
    public static void drawShadowText(int style, String text, int x, int y, int anchor) {
        drawColoured(style, text, x + 1, y + 1, anchor, 0x000000);
        drawColoured(style, text, x, y, anchor, 0xFFFFFF);
    }

    private static void drawColoured(int style, String text, int x, int y, int anchor, int colour) {
        Font f = font(style);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Anchoring is worked out here from the gap-aware width, and every piece is then drawn
            // TOP|LEFT. Host anchors would not account for the gaps.
            x -= textWidth(style, text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(style, text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP text anchors do not accept VCENTER, so the shift is applied here.
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        graphics.setFont(f);
        graphics.setColor(colour);
        int gap;
        while ((gap = text.indexOf(GAP)) >= 0 && gap + 1 < text.length()) {
            String head = text.substring(0, gap);
            graphics.drawString(head, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.stringWidth(head) + text.charAt(gap + 1);
            text = text.substring(gap + 2);
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
