/*
 * Holds a vertical list of MenuItem entries, drawn and clipped within a 128 by 128 area, with an
 * optional header item at the bottom-left and footer at the bottom-right, and passes choices to an
 * Audio host. After items are added, layout() picks the first selection, sums item heights and
 * sets scrollOffset. computeVisible() then keeps the window firstVisible..lastVisible in step with
 * the selection or scroll. paint() draws that window plus scroll arrows, and handleKey() turns key
 * codes into selection moves, value changes, host.screen switches or onItemSelected callbacks.
 * Three styles share this state: a plain list stepped item by item, a paged list that jumps a
 * whole window, and a pixel-scrolled list moved by repeatScroll().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
    /**
     * MenuItem entries in display order; every index field below refers into this Vector.
     */
    Vector items = new Vector();
    /**
     * Index of the highlighted item, or -1 when the list is empty; layout() sets it and
     * moveSelection() changes it.
     */
    public int selected = -1;
    /**
     * Inclusive window of item indices that paint() draws; computeVisible() recalculates one end
     * from the other.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    /**
     * Graphics anchor passed to each item; the constructor fixes it at 17, which is HCENTER | TOP.
     */
    private int alignment;
    /**
     * Index into Audio.images of an icon whose height plus one pixel computeVisible() takes off
     * the usable height; a negative value reserves nothing.
     */
    private int titleIcon;
    /**
     * Set by callers; layout, paint and handleKey compare it with fixed codes, and the default -1
     * matches none of them.
     */
    public byte kind;
    private int width;
    public int height;
    private int x;
    public int top;
    private int innerX;
    /**
     * Vertical pixel offset of the drawn items from top; in style 2 it becomes more negative as
     * the list scrolls down, 8 pixels per step.
     */
    public int scrollOffset;
    /**
     * Height kept free at the bottom for the header, footer or Audio.okItem row; layout() only
     * ever raises it, and paint(), computeVisible() and hasItemBelow() subtract it.
     */
    private byte maxItemHeight;
    /**
     * Sum of item heights computed by layout(); compared with the usable height to decide
     * centering and whether the down arrow shows.
     */
    public int contentHeight;
    /**
     * When true, moving past either end of a style 0 or style 1 list jumps to the other end.
     */
    public boolean wrapAround;
    // 0: plain list, 1: paged list, 2: pixel-scrolled list
    public byte style;
    public MenuItem header;
    public MenuItem footer;
    public Audio host;
    /**
     * Held scroll direction for style 2 (1 down, -1 up, 0 none); handleKey only sets it and
     * repeatScroll() does the moving.
     */
    int direction;

    public MenuList(int x, int top, int width, int height, int titleIcon) {
        this.maxItemHeight = (byte)0;
        this.kind = (byte)-1;
        this.wrapAround = true;
        this.style = (byte)0;
        this.direction = 0;
        this.alignment = 17;
        this.width = width;
        this.height = height;
        this.x = x;
        this.top = top;
        // Alignment 17 has the HCENTER bit 1 set, so items are anchored at the middle of the list:
        // for width 100, innerX is 50. The LEFT bit 4 test would move the anchor to the left edge.
        if ((this.alignment & 1) != 0) {
            this.innerX = width >> 1;
        }
        if ((this.alignment & 4) != 0) {
            this.innerX = 0;
        }
        this.titleIcon = titleIcon;
    }

    public final void addItem(MenuItem item) {
        this.items.addElement(item);
    }

    /**
     * Kind 2 expects content to be a String array and makes one kind-1 item per string, switching
     * the list to the paged style; any other kind wraps content in a single item.
     */
    public final void addTyped(byte kind, Object content) {
        if (kind == (byte)2) {
            this.style = (byte)1;
            String[] buffer = (String[])content;
            for (int i = 0; i < buffer.length; i++) {
                this.addItem(new MenuItem((byte)1, buffer[i]));
            }
            return;
        }
        this.addItem(new MenuItem(kind, content));
    }

    /**
     * Must run after items, header and footer are set and before the first paint, since it chooses
     * the selection, the visible window and the centering offset.
     */
    public final void layout() {
        this.firstVisible = 0;
        this.contentHeight = 0;
        // Pixel-scrolled lists start with item 0 selected, count every item whether active or not,
        // and add a 5-pixel margin to contentHeight.
        if (this.style == (byte)2) {
            if (!this.items.isEmpty()) {
                this.selected = this.firstVisible;
                this.lastVisible = this.items.size() - 1;
                this.contentHeight = 0;
                for (int i = 0; i < this.items.size(); i++) {
                    this.contentHeight += ((MenuItem)this.items.elementAt(i)).height;
                }
                this.contentHeight += 5;
            }
        } else if (!this.items.isEmpty()) {
            MenuItem lf;
            // Skips leading inactive items so the first selection lands on an active one; in this
            // branch only active items count towards contentHeight.
            while (!(lf = (MenuItem)this.items.elementAt(this.firstVisible)).isActive()) {
                this.firstVisible++;
            }
            this.selected = this.firstVisible;
            this.lastVisible = this.firstVisible;
            for (int i = 0; i < this.items.size(); i++) {
                MenuItem lf1;
                if ((lf1 = (MenuItem)this.items.elementAt(i)).isActive()) {
                    this.contentHeight += lf1.height;
                }
            }
        } else {
            this.selected = -1;
        }
        // maxItemHeight is not reset here, so across repeated layouts it keeps the tallest bottom
        // row seen so far.
        if (this.header != null && this.header.height > this.maxItemHeight) {
            this.maxItemHeight = (byte)this.header.height;
        }
        if (this.footer != null && this.footer.height > this.maxItemHeight) {
            this.maxItemHeight = (byte)this.footer.height;
        }
        if (this.kind == (byte)23) {
            this.maxItemHeight = (byte)Audio.okItem.height;
        }
        // Fills the window forward from firstVisible, which the style 0 centering below relies on
        // through lastVisible.
        this.computeVisible(false);
        int visibleHeight = this.height - this.maxItemHeight;
        if (!this.items.isEmpty()) {
            // center the content vertically when it fits
            if (this.contentHeight < visibleHeight) {
                // Example: height 100, maxItemHeight 20 and contentHeight 50 give visibleHeight 80
                // and scrollOffset (80 - 50) >> 1 = 15.
                this.scrollOffset = (visibleHeight - this.contentHeight) >> 1;
                return;
            }
            // An overflowing plain list centers only the items in the current window; styles 1 and
            // 2 keep whatever scrollOffset they already had.
            if (this.style == (byte)0) {
                int totalHeight = 0;
                for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                    totalHeight += ((MenuItem)this.items.elementAt(i)).height;
                }
                // Example: a window whose items total 70 pixels in a visibleHeight of 80 gives
                // scrollOffset (80 - 70) >> 1 = 5.
                this.scrollOffset = (visibleHeight - totalHeight) >> 1;
            }
        }
    }

    /**
     * Draws header and footer, then the scroll arrows, then items firstVisible..lastVisible
     * stacked downward from top + scrollOffset; only style 2 clips the items to the list area.
     */
    public final void paint(Graphics graphics) {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 128;
        int clipHeight = 128;
        if (this.header != null && this.header.isActive()) {
            // Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put header and footer in the
            // bottom-left and bottom-right corners of the list area.
            this.header.paint(graphics, this.x, (this.top + this.height) - 1, 36);
        }
        if (this.footer != null && this.footer.isActive()) {
            this.footer.paint(graphics, (this.x + this.width) - 1, (this.top + this.height) - 1, 40);
        }
        boolean hasAbove = this.hasItemAbove();
        boolean hasBelow = this.hasItemBelow();
        if (hasAbove || hasBelow) {
            Image arrowImg;
            int arrowH;
            // the arrow image holds the up and down halves stacked
            if (this.kind != (byte)22) {
                arrowImg = Audio.images[10];
                arrowH = arrowImg.getHeight() >> 1;
                // Arrows sit at the bottom of the 128-pixel area: for an arrow image 16 pixels
                // high, arrowH is 8 and arrowY is 113, so the up half shows in rows 112 to 119 and
                // the down half from row 121.
                int arrowY = 128 - (arrowH << 1) + 1;
                if (hasAbove) {
                    // Each clip keeps only one half of the image, and the clip is reset to the
                    // full 128 by 128 area afterwards so later drawing is not cut.
                    graphics.setClip(this.x, arrowY - 1, this.width, arrowH);
                    graphics.drawImage(arrowImg, this.x + (this.width >> 1), arrowY - 1, 17);
                    graphics.setClip(0, 0, 128, 128);
                }
                if (hasBelow) {
                    graphics.setClip(this.x, arrowY + arrowH, this.width, arrowH);
                    graphics.drawImage(arrowImg, this.x + (this.width >> 1), arrowY, 17);
                    graphics.setClip(0, 0, 128, 128);
                }
            } else {
                // Kind 22 places the arrows just outside the list: the up half above top and the
                // down half below the bottom edge.
                arrowImg = Audio.images[11];
                arrowH = arrowImg.getHeight() >> 1;
                if (hasAbove) {
                    graphics.setClip(this.x, (this.top - 1) - arrowH, this.width, arrowH);
                    graphics.drawImage(arrowImg, this.x + (this.width >> 1), (this.top - 1) - arrowH, 17);
                    graphics.setClip(0, 0, 128, 128);
                }
                if (hasBelow) {
                    graphics.setClip(this.x, this.top + this.height + 1, this.width, arrowH);
                    // The image is drawn arrowH above the clip so that its lower half is the part
                    // falling inside it.
                    graphics.drawImage(arrowImg, this.x + (this.width >> 1), ((this.top + this.height) + 1) - arrowH, 17);
                    graphics.setClip(0, 0, 128, 128);
                }
            }
        }
        if (this.style == (byte)2) {
            // clipWidth and clipHeight hold the right and bottom edges here and become a width and
            // height in setClip; kind 22 does not leave out the bottom row. The same edges go to
            // each item's paint call, while other styles pass 0, 0, 128, 128.
            if (this.kind != (byte)22) {
                clipX = this.x;
                clipY = this.top;
                clipWidth = this.width + this.x;
                clipHeight = (this.height + this.top) - this.maxItemHeight;
            } else {
                clipX = this.x;
                clipY = this.top;
                clipWidth = this.width + this.x;
                clipHeight = this.height + this.top;
            }
            graphics.setClip(clipX, clipY, clipWidth - clipX, clipHeight - clipY);
        }
        int drawX = this.x + this.innerX;
        int drawY = this.top + this.scrollOffset;
        // In style 2 scrollOffset is measured from item 0, so the heights of the items above the
        // window are added to find where firstVisible is drawn.
        if (this.style == (byte)2) {
            for (int i = 0; i < this.firstVisible; i++) {
                drawY += ((MenuItem)this.items.elementAt(i)).height;
            }
        }
        if (!this.items.isEmpty()) {
            for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                MenuItem lf;
                // Only kinds 0 and 4 show the selection highlight; other kinds paint the same
                // whether selected or not.
                if ((lf = (MenuItem)this.items.elementAt(i)).kind == (byte)0 || lf.kind == (byte)4) {
                    if (this.selected != i) {
                        lf.paint(graphics, drawX, drawY, this.alignment, clipX, clipY, clipWidth, clipHeight);
                    } else {
                        // selected item: draw the highlight and paint the item in its default state
                        graphics.drawImage(Audio.getImage(9), drawX, drawY, 17);
                        int originalState = lf.state;
                        lf.state = 0;
                        lf.paint(graphics, drawX, drawY, this.alignment, clipX, clipY, clipWidth, clipHeight);
                        // The saved state is put back so the forced 0 lasts only for this draw
                        // call.
                        lf.state = originalState;
                    }
                } else {
                    lf.paint(graphics, drawX, drawY, this.alignment, clipX, clipY, clipWidth, clipHeight);
                }
                drawY += lf.height;
            }
        }
        if (this.style == (byte)2) {
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Handles three groups of input: confirm keys (1, 13 or gameAction 3), key 2 for the footer,
     * and the rest for moving and changing values; host must be set before any of them.
     */
    public final void handleKey(int key, int gameAction) {
        if (key == 1 || key == 13 || gameAction == 3) {
            // Confirm order: an active header with a submenu wins, then a submenu on the selected
            // item, then a header-only report for an empty list or kinds 17, 11, 24 and 13, and
            // otherwise the selected item is reported.
            if (this.header != null && this.header.isActive() && this.header.subMenu != null) {
                if (this.header.subMenu.kind == (byte)2) {
                    this.host.refreshContinue(this.header.subMenu);
                }
                // host.screen is set even when the next menu is not kind 2, and onItemSelected
                // still reports the header.
                this.host.screen = this.header.subMenu;
                this.host.onItemSelected(this, this.header);
                return;
            } else if (this.selected >= 0 && ((MenuItem)this.items.elementAt(this.selected)).subMenu != null) {
                MenuItem lf;
                if ((lf = (MenuItem)this.items.elementAt(this.selected)).subMenu.kind == (byte)2) {
                    this.host.refreshContinue(lf.subMenu);
                }
                this.host.screen = lf.subMenu;
                return;
            } else if (this.selected < 0 || this.kind == (byte)17 || this.kind == (byte)11 || this.kind == (byte)24 || this.kind == (byte)13) {
                if (this.header != null && this.header.isActive()) {
                    this.host.onItemSelected(this, this.header);
                }
            } else {
                this.host.onItemSelected(this, (MenuItem)this.items.elementAt(this.selected));
                return;
            }
        } else if (key == 2) {
            MenuItem lf;
            // The footer is reported to the host before its submenu, if any, replaces host.screen.
            if ((lf = this.footer) != null && lf.isActive()) {
                this.host.onItemSelected(this, lf);
                if (lf.subMenu != null) {
                    if (lf.subMenu.kind == (byte)2) {
                        this.host.refreshContinue(lf.subMenu);
                    }
                    this.host.screen = lf.subMenu;
                }
            }
        } else {
            while (this.selected != -1) {
                // Key 16 or gameAction 5 moves towards the end of the list and key 10 or
                // gameAction 4 towards the start; style 2 only records the direction here.
                if (key == 16 || gameAction == 5) {
                    if (this.style == (byte)2) {
                        this.direction = 1;
                    } else {
                        this.moveSelection(false);
                    }
                } else if (key == 10 || gameAction == 4) {
                    if (this.style == (byte)2) {
                        this.direction = -1;
                    } else {
                        this.moveSelection(true);
                    }
                }
                if (this.items.size() == 0 || this.selected != -1 || ((MenuItem)this.items.elementAt(this.selected)).isActive() && ((MenuItem)this.items.elementAt(this.selected)).isSelectable()) {
                    break;
                }
            }
            // Key 14 or gameAction 7 and key 12 or gameAction 6 pass the key code to the selected
            // item's changeValue and report the new value; nothing happens without a selection.
            if (key == 14 || gameAction == 7) {
                if (this.selected != -1 && this.items.size() > 0) {
                    MenuItem lf;
                    (lf = (MenuItem)this.items.elementAt(this.selected)).changeValue(14);
                    this.host.onSettingChanged(lf, lf.value);
                    return;
                }
            } else if ((key == 12 || gameAction == 6) && this.selected != -1 && this.items.size() > 0) {
                MenuItem lf;
                (lf = (MenuItem)this.items.elementAt(this.selected)).changeValue(12);
                this.host.onSettingChanged(lf, lf.value);
                return;
            }
        }
    }

    /**
     * Each call scrolls a style 2 list one 8-pixel step in the direction handleKey recorded; other
     * styles ignore it.
     */
    public final void repeatScroll() {
        if (this.style == (byte)2) {
            if (this.direction == 1) {
                this.moveSelection(false);
            } else if (this.direction == -1) {
                this.moveSelection(true);
            }
        }
    }

    /**
     * upward moves towards index 0. Style 1 flips a whole page, style 2 shifts scrollOffset by 8
     * pixels, and style 0 steps to the next selectable item, sliding the window one item at a
     * time.
     */
    private void moveSelection(boolean upward) {
        int itemCount = this.items.size();
        if (upward) {
            // Style 2 bypasses the index check because it scrolls by pixels rather than by
            // selection, which also means it never wraps.
            if (this.selected > 0 || this.style == (byte)2) {
                // Paged move up: the item just before the current page becomes both the new
                // lastVisible and the selection, and computeVisible(true) walks backward to find
                // where that page starts. Example: from page 5..9 the new page ends at 4 with 4
                // selected.
                if (this.style == (byte)1) {
                    if ((this.firstVisible - 1) >= 0) {
                        this.lastVisible = this.firstVisible - 1;
                        this.selected = this.lastVisible;
                        this.computeVisible(upward);
                    }
                } else if (this.style == (byte)2) {
                    if (this.hasItemAbove()) {
                        this.scrollOffset += 8;
                        this.computeVisible(true);
                    }
                } else {
                    // skip non-selectable items, restoring the selection if none is found
                    int previousSel = this.selected;
                    this.selected--;
                    while (true) {
                        if (!((MenuItem)this.items.elementAt(this.selected)).isSelectable()) {
                            this.selected--;
                            // Running off the top with nothing selectable puts the previous
                            // selection back; each step above firstVisible shrinks lastVisible by
                            // one and refits the window backward.
                            if (this.selected >= 0) {
                                if (this.selected < this.firstVisible) {
                                    this.lastVisible--;
                                    this.computeVisible(upward);
                                }
                            } else {
                                this.selected = previousSel;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (this.selected < this.firstVisible) {
                        this.lastVisible--;
                        this.computeVisible(upward);
                    }
                }
            } else if (this.wrapAround) {
                // Wrap from the top: select the last item and fit a window ending there.
                this.selected = itemCount - 1;
                this.lastVisible = itemCount - 1;
                this.computeVisible(upward);
            }
        } else if (this.selected < itemCount - 1 || this.style == (byte)2) {
            if (this.style == (byte)1) {
                // Paged move down: the page after lastVisible starts at its first item, which is
                // selected, and computeVisible(false) fills forward from it.
                if ((this.lastVisible + 1) < itemCount) {
                    this.firstVisible = this.lastVisible + 1;
                    this.selected = this.firstVisible;
                    this.computeVisible(upward);
                }
            } else if (this.style == (byte)2) {
                if (this.hasItemBelow()) {
                    this.scrollOffset -= 8;
                    this.computeVisible(false);
                }
            } else {
                int previousSel = this.selected;
                this.selected++;
                while (true) {
                    if (!((MenuItem)this.items.elementAt(this.selected)).isSelectable()) {
                        this.selected++;
                        // Passing the end with nothing selectable restores the old selection;
                        // crossing lastVisible slides firstVisible by one item and refits forward.
                        if (this.items.size() > this.selected) {
                            if (this.selected > this.lastVisible) {
                                this.firstVisible++;
                                this.computeVisible(upward);
                            }
                        } else {
                            this.selected = previousSel;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (this.selected > this.lastVisible) {
                    this.firstVisible++;
                    this.computeVisible(upward);
                }
            }
        } else if (this.wrapAround) {
            // Wrap from the bottom resets selection and window to index 0 before refilling
            // forward.
            this.selected = 0;
            this.firstVisible = 0;
            this.lastVisible = 0;
            this.computeVisible(upward);
        }
    }

    /**
     * Slides the window down one item per pass, keeping its size, until the selection is inside;
     * e.g. window 0..3 with selected 6 becomes 3..6. It never moves the window up.
     */
    public final void keepSelectionVisible() {
        while (this.selected > this.lastVisible) {
            this.firstVisible++;
            this.lastVisible++;
        }
    }

    /**
     * Usable height is the list height minus the title icon with a 1-pixel gap and minus the
     * bottom row. For styles 0 and 1, upward fills backward from lastVisible to set firstVisible,
     * otherwise forward from firstVisible to set lastVisible, stopping at the first item that
     * would not fit; if none fits the window is left as it was.
     */
    private void computeVisible(boolean upward) {
        int itemCount = this.items.size();
        int availableHeight = this.height;
        if (this.titleIcon >= 0) {
            availableHeight -= Audio.images[this.titleIcon].getHeight() + 1;
        }
        if (this.maxItemHeight > 0) {
            availableHeight -= this.maxItemHeight;
        }
        if (this.style == (byte)2) {
            // find the first item touched by the scroll offset, then fill the available height
            int scrollY = -this.scrollOffset;
            this.firstVisible = 0;
            // Example with 20-pixel items and scrollOffset -30: scrollY goes 30, 10, -10, so
            // firstVisible reaches 2 and is stepped back to 1, the item cut by the top edge.
            while (scrollY > 0) {
                scrollY -= ((MenuItem)this.items.elementAt(this.firstVisible)).height;
                this.firstVisible++;
            }
            if (this.firstVisible > 0) {
                this.firstVisible--;
            }
            if (this.firstVisible > (this.items.size() - 1)) {
                this.firstVisible = this.items.size() - 1;
            }
            this.lastVisible = this.firstVisible;
            // An item is subtracted before lastVisible advances, so the window can reach past the
            // items that fit whole and the clip hides the rest; with 50 pixels free and 20-pixel
            // items from index 1 it ends at 4.
            while (availableHeight > 0 && this.lastVisible < (this.items.size() - 1)) {
                availableHeight -= ((MenuItem)this.items.elementAt(this.lastVisible)).height;
                this.lastVisible++;
            }
            return;
        }
        if (upward) {
            for (int i = this.lastVisible + 1; --i >= 0; availableHeight -= ((MenuItem)this.items.elementAt(i)).height) {
                if (availableHeight - ((MenuItem)this.items.elementAt(i)).height < 0) {
                    return;
                }
                this.firstVisible = i;
            }
        } else {
            // Example going forward with 60 pixels free and heights 20, 30, 20 from index 0: items
            // 0 and 1 fit, leaving 10, so lastVisible becomes 1.
            for (int i = this.firstVisible; i < itemCount; availableHeight -= ((MenuItem)this.items.elementAt(i)).height, i++) {
                if (availableHeight - ((MenuItem)this.items.elementAt(i)).height < 0) {
                    return;
                }
                this.lastVisible = i;
            }
        }
    }

    /**
     * True when an active item precedes the window, or when a style 2 list has a negative
     * scrollOffset.
     */
    private boolean hasItemAbove() {
        if (this.firstVisible > 0 && ((MenuItem)this.items.elementAt(this.firstVisible - 1)).isActive()) {
            return true;
        }
        if (this.style == (byte)2 && this.scrollOffset < 0) {
            return true;
        }
        return false;
    }

    private boolean hasItemBelow() {
        if (this.lastVisible < this.items.size() - 1 && ((MenuItem)this.items.elementAt(this.firstVisible + 1)).isActive()) {
            return true;
        }
        if (this.style == (byte)2) {
            // Style 2 compares the scrolled distance with the content that does not fit: height
            // minus the bottom row (not taken off for kind 22) and a 2-pixel margin. Example:
            // contentHeight 205, height 100 and maxItemHeight 20 give a limit of 205 - 78 = 127,
            // so 120 pixels scrolled still shows the arrow and 128 does not.
            int notVisible = -this.scrollOffset;
            int visibleHeight = this.height;
            if (this.kind != (byte)22) {
                visibleHeight -= this.maxItemHeight;
            }
            visibleHeight -= 2;
            if (notVisible <= this.contentHeight - visibleHeight) {
                return true;
            }
            return false;
        } else if (-this.scrollOffset < this.contentHeight - this.height + this.maxItemHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls clear() on each item and sets header and footer to null inside the same loop.
     */
    public final void reset() {
        for (int i = 0; i < this.items.size(); i++) {
            ((MenuItem)this.items.elementAt(i)).clear();
            this.header = null;
            this.footer = null;
        }
    }
}
