/**
 * Broad phase of the Engine (it draws nothing): keeps the latest bounding box of every body by
 * index and tells which pairs of bodies may touch. Movers use indices from 0, static actors the
 * indices after the movers'.
 */
public final class Renderer {
    /** Boxes {minX, minY, maxX, maxY} by body index. */
    private int[][] boxes;
    private boolean[] used;

    public Renderer(int capacity) {
        boxes = new int[capacity][4];
        used = new boolean[capacity];
    }

    /**
     * Called by Mover.refresh and StaticBody.update after a body moved. oldBounds is a shared scratch
     * array, so only newBounds is read, and it is copied.
     */
    public final void updateEntity(int index, int[] oldBounds, int[] newBounds) {
        // An index outside the capacity is ignored, so that body is never reported by mayTouch.
        if (index < 0 || index >= boxes.length)
            return;
        int[] box = boxes[index];
        box[0] = newBounds[0];
        box[1] = newBounds[1];
        box[2] = newBounds[2];
        box[3] = newBounds[3];
        // A box counts only after its body has reported it. remove and clear hide boxes without
        // wiping their numbers.
        used[index] = true;
    }

    public final void remove(int index) {
        if (index >= 0 && index < used.length)
            used[index] = false;
    }

    public final void clear() {
        for (int i = 0; i < used.length; i++)
            used[i] = false;
    }

    /**
     * True when both bodies are known and their stored boxes overlap (touching counts).
     */
    public final boolean mayTouch(int i, int j) {
        // A body that has never reported, or has been removed, touches nothing.
        if (i < 0 || j < 0 || i >= used.length || j >= used.length || !used[i] || !used[j])
            return false;
        return Trig.overlaps(boxes[i], boxes[j]);
    }
}
