import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A level object with a shape built in code: 1 a crate, 2 the anchor of a stone's spring, 6 the
 * hook the dummy hangs from, 10 a ball, 11 a platform, 22 a barrel, 37 to 39 pickups and 40 the
 * target. Crates, balls and barrels fall once play starts; the others stay where they are.
 */
public final class Block extends Mover implements Creature {

    public static Shape[] shapes;

    /**
     * Drawing of each kind, as GameController.drawShapes takes it.
     */
    private static int[][][][] looks;

    /**
     * Weight of each kind once it moves; 0 for the kinds that never move.
     */
    private static final int[] weights = new int[41];

    /**
     * As Creature says; Unit sets 4 on a touched target and 6 on a taken pickup.
     */
    public byte state;

    private GameController controller;
    private byte kind;
    private int id;
    private boolean ready;
    private boolean pinned;
    private Vec2 goal = new Vec2();

    public Block(GameController controller, byte kind, int id) {
        this.controller = controller;
        this.kind = kind;
        this.id = id;
        this.layer = 2;
    }

    /**
     * Builds the shapes; sizes are half pixels.
     */
    public static void loadBlocks() {
        shapes = new Shape[41];
        looks = new int[41][][][];
        // box(kind, w, h) spans -w..w by -h..h, so the crate is 24 by 24 half pixels.
        box(1, 12, 12, 0xB07030);
        box(2, 5, 5, 0x606060);
        box(6, 6, 4, 0x303030);
        polygon(10, new int[] {-4, -10, 4, -10, 10, -4, 10, 4, 4, 10, -4, 10, -10, 4, -10, -4}, 0x2060E0);
        box(11, 32, 6, 0x808040);
        box(22, 10, 14, 0x905020);
        for (int k = 37; k <= 39; k++) {
            // Pickups are diamonds of half-size 6, 8 and 10 for kinds 37, 38 and 39.
            int r = 2 * k - 68;
            polygon(k, new int[] {0, -r, r, 0, 0, r, -r, 0}, 0xF0D000);
        }
        box(40, 12, 16, 0xE02020);
        // Only crates, balls and barrels get a weight; the rest keep 0 and never fall.
        weights[1] = 1024;
        weights[10] = 512;
        weights[22] = 1536;
    }

    private static void box(int kind, int w, int h, int colour) {
        polygon(kind, new int[] {-w, -h, w, -h, w, h, -w, h}, colour);
    }

    private static void polygon(int kind, int[] xy, int colour) {
        Vec2[] points = new Vec2[xy.length / 2];
        // One part: entries 0 and 1 are its header, then vertex i is at entry i + 2 with its
        // colour.
        int[][][] look = new int[1][points.length + 2][];
        look[0][0] = new int[] {0};
        look[0][1] = new int[] {0, 0};
        for (int i = 0; i < points.length; i++) {
            // Shape points are 1024 times the drawing units; for example 12 becomes 12288.
            points[i] = new Vec2(xy[2 * i] << 10, xy[2 * i + 1] << 10);
            look[0][i + 2] = new int[] {xy[2 * i], xy[2 * i + 1], colour};
        }
        shapes[kind] = new Shape(points, true);
        looks[kind] = look;
    }

    /**
     * Puts the block in the world at pos, moving with its kind's weight or held still.
     */
    private void settle(Vec2 pos, int angle, boolean moving) {
        init(controller.world, shapes[kind], 512, 512, moving ? weights[kind] : 0, true);
        place(pos, angle);
    }

    public void init(Vec2 position, int angle) {
        settle(position, angle, false);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public byte getKind() {
        return kind;
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    /**
     * State 3 lets a newly placed block drop until it comes to rest.
     */
    public void setState(byte state) {
        this.state = state;
        // A pinned block never drops while being placed.
        if (state == 3 && !pinned) {
            settle(position, getHeading(), true);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks are never offered for firing.
     */
    public void activate() {
    }

    public void tick() {
        goal.set(position);
        if (controller.moveFocus(goal, shape.extents, this)) {
            teleport(goal);
            getVelocity().setZero();
        }
    }

    public void update() {
        // Placing ends once the block falls asleep or has no mass; it is then held still again.
        if (state == 3 && (isStuck() || getInvMass() == 0)) {
            state = 0;
            settle(position, getHeading(), false);
        }
    }

    public void unpause() {
        // Kinds with weight 0 stay held even in play.
        if (!pinned && weights[kind] != 0) {
            settle(position, getHeading(), true);
        }
    }

    public void release() {
        deactivate();
    }

    public void paint(Graphics g) {
        // A taken pickup is no longer drawn; a touched target is drawn grey.
        if (state != 6) {
            controller.drawShapes(g, looks[kind], position, getHeading(), state == 4 ? 0xFF808080 : 0xFFFFFFFF);
        }
    }

    public Vec2 getAnchor() {
        return position;
    }

    public void setPosition(Vec2 pos) {
        teleport(pos);
    }

    /**
     * Pickups let everything through; the dummy takes one while it flies free, after Unit has
     * counted its value.
     */
    protected boolean canCollideAt(Body other, int normalX, int normalY) {
        // Only pickups, kinds 37 to 39, get the special handling.
        if (kind < 37 || kind > 39) {
            return true;
        }
        if (other instanceof Unit && ((Unit)other).game.mode == 4) {
            state = 6;
        }
        // With false the engine drops the contact for every body, and neither side's onTouch runs.
        return false;
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(position.xComponent);
        out.writeInt(position.yComponent);
        out.writeInt(getHeading());
        out.writeBoolean(ready);
        out.writeBoolean(pinned);
        out.writeByte(state);
    }

    public void load(DataInputStream in) throws IOException {
        Vec2 pos = new Vec2(in.readInt(), in.readInt());
        // Reads in the order save writes; the restored block is held still.
        settle(pos, in.readInt(), false);
        ready = in.readBoolean();
        pinned = in.readBoolean();
        state = in.readByte();
    }
}
