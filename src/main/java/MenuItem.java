import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a MenuList. Kinds: -1 empty, 0 a command, 1 a line of text, 2 wrapped lines, 3 an
 * image (such as a soft-key label), 4 a setting with a list of values changed by left, right and
 * fire, 5 an image with text, 6 a separator line in a colour.
 */
public final class MenuItem {

    /**
     * The sound volume steps; Audio puts the current language's "off" in slot 0.
     */
    public static String[] volumeLabels = { "", "1", "2", "3", "4" };

    public byte kind;
    public int height;
    /**
     * 0 paints the row highlighted; MenuList sets it while it paints the selected row.
     */
    public int state = 1;
    /**
     * Set on an item so that Audio.onItemSelected acts on it a second time; 0 for none.
     */
    public int command;
    /**
     * The chosen value of a setting, or an index an item stands for.
     */
    public byte value;
    /**
     * A TextDraw style: the font, plus 32 to centre the text.
     */
    public int alignment;
    public int labelWidth = 114;
    public MenuList subMenu;

    private int textId = -1;
    private String text;
    private String[] lines;
    private Image image;
    private Object labels;
    private int colour;
    private boolean enabled = true;

    public MenuItem(byte kind, Object content) {
        this.kind = kind;
        // Commands and settings use style 32, font 0 centred. Every other row uses 34, font 2
        // centred.
        alignment = (kind == 0 || kind == 4) ? 32 : 34;
        if (content instanceof String) {
            text = (String)content;
        } else if (content instanceof Image) {
            image = (Image)content;
        } else if (content instanceof Integer) {
            colour = ((Integer)content).intValue();
        } else if (kind == 2) {
            lines = (String[])content;
        } else {
            labels = content;
        }
        // The height depends only on the kind, the font and the image. setAlignment therefore
        // measures again, and setText does not.
        measureHeight();
    }

    public MenuItem(byte kind, String text) {
        this(kind, (Object)text);
    }

    public MenuItem(byte kind, Image image) {
        this(kind, (Object)image);
    }

    /**
     * A row labelled by string textId, which is also the code hasTextId answers to.
     */
    public MenuItem(byte kind, int textId) {
        // The label is looked up once here. setText can replace it later without changing textId.
        this(kind, (Object)Audio.getString(textId));
        this.textId = textId;
    }

    private void measureHeight() {
        int line = TextDraw.font(alignment).getHeight();
        switch (kind) {
        case 0:
        case 4:
            height = line + 4;
            break;
        case 1:
            height = line;
            break;
        case 2:
            height = line * lines.length;
            break;
        case 3:
            height = image == null ? 0 : image.getHeight();
            break;
        case 5:
            // A kind 5 row is as tall as the taller of a text line and its image, plus 2 pixels.
            height = Math.max(line, image == null ? 0 : image.getHeight()) + 2;
            break;
        case 6:
            height = 5;
            break;
        default:
            height = 0;
        }
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        measureHeight();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A disabled item is skipped by the selection and does not run its command.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return kind != -1;
    }

    public boolean isSelectable() {
        return (kind == 0 || kind == 3 || kind == 4) && enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasTextId(int id) {
        return textId == id;
    }

    /**
     * Right (key 14) steps a setting to its next value and left (12) to the previous one,
     * wrapping at the ends; other items ignore it.
     */
    public void changeValue(int key) {
        if (kind != 4) {
            return;
        }
        int count = valueCount();
        // Adding count - 1 instead of subtracting 1 keeps the sum from going negative before %.
        // With 3 values, left from 0 gives (0 + 2) % 3 = 2. labels must hold at least one value.
        value = (byte)((value + (key == 14 ? 1 : count - 1)) % count);
    }

    private int valueCount() {
        // A String[] label list is shown as it is. An int[] list is looked up through
        // Audio.getString on every paint.
        return labels instanceof String[] ? ((String[])labels).length : ((int[])labels).length;
    }

    private String valueLabel() {
        if (labels instanceof String[]) {
            return ((String[])labels)[value];
        }
        return Audio.getString(((int[])labels)[value]);
    }

    /**
     * Lets go of what the item shows, for screens used once.
     */
    public void clear() {
        // With kind -1 the item is no longer active, has no height and paints nothing.
        kind = -1;
        height = 0;
        text = null;
        lines = null;
        image = null;
        labels = null;
    }

    /**
     * Paints a header or footer at a corner, with a Graphics anchor.
     */
    public void paint(Graphics g, int x, int y, int anchor) {
        if (kind == 3) {
            if (image != null) {
                g.drawImage(image, x, y, anchor);
            }
        } else if (text != null) {
            TextDraw.graphics = g;
            TextDraw.drawText(alignment, text, x, y, anchor);
        }
    }

    /**
     * Paints the row with its top at y, centred on x; text that is not centred starts
     * labelWidth / 2 left of x, or at the clip's left edge if that is further right.
     */
    public void paint(Graphics g, int x, int y, int anchor, int clipX, int clipY, int clipRight, int clipBottom) {
        TextDraw.graphics = g;
        // With x = 120 and labelWidth 114, uncentred text starts at 63, or at clipX if that is
        // larger.
        int left = Math.max(x - (labelWidth >> 1), clipX);
        int textColumn = (alignment & 32) != 0 ? x : left;
        int textAnchor = Graphics.TOP | ((alignment & 32) != 0 ? Graphics.HCENTER : Graphics.LEFT);
        switch (kind) {
        case 0:
        case 4:
            // A setting shows its label followed by the current value between arrows.
            String shown = kind == 0 ? text : text + "  < " + valueLabel() + " >";
            g.setFont(TextDraw.font(alignment));
            // Grey when disabled, black on the highlighted row, white otherwise.
            g.setColor(!enabled ? 0x707070 : state == 0 ? 0x000000 : 0xFFFFFF);
            // Drawn with the host font and always centred on x, so for these kinds alignment only
            // picks the font.
            g.drawString(shown, x, y + 2, Graphics.TOP | Graphics.HCENTER);
            break;
        case 1:
            TextDraw.drawText(alignment, text, textColumn, y, textAnchor);
            break;
        case 2:
            Font f = TextDraw.font(alignment);
            for (int i = 0; i < lines.length; i++) {
                TextDraw.drawText(alignment, lines[i], textColumn, y + i * f.getHeight(), textAnchor);
            }
            break;
        case 3:
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 5:
            if (image != null) {
                g.drawImage(image, left, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            // The text ends at the right end of the label column, with the image at its left end.
            TextDraw.drawText(alignment, text, left + labelWidth, y + 1, Graphics.TOP | Graphics.RIGHT);
            break;
        case 6:
            g.setColor(colour);
            // The line spans labelWidth pixels, 2 below the row's top.
            g.drawLine(left, y + 2, left + labelWidth - 1, y + 2);
            break;
        }
    }
}
