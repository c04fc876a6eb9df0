import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A level object shaped from "/vo": 3 a stone on a spring to its anchor block, fired to let it
 * go; 12 and 13 bumpers; 17 spikes; 18 a weight, held until fired. A pinned actor turns about a
 * pin at its centre once play starts.
 */
public final class Actor extends Mover implements Creature {

    /**
     * Steps for which the last fired actor flashes.
     */
    public static int flashTimer;

    public static Shape[] shapes;

    private static int[][][][] looks;

    /**
     * The kinds "/vo" holds after the dummy's parts, in order.
     */
    private static final byte[] kinds = {3, 12, 13, 17, 18};

    /**
     * Weight by kind once the actor moves; the length of 19 covers kinds up to 18, the highest
     * Actor kind.
     */
    private static final int[] weights = {0, 0, 0, 1024, 0, 0, 0, 0, 0, 0, 0, 0, 1024, 1024, 0, 0, 0, 1536, 2048};

    private static Actor lastFired;

    /**
     * The spring of a stone (kind 3) to its anchor block.
     */
    public Joint joint;

    /**
     * The pin of a pinned actor.
     */
    public PairConstraint constraint;

    private GameController controller;
    private byte kind;
    private int id;
    private byte state;
    private boolean ready;
    private boolean pinned;
    private Vec2 goal = new Vec2();

    public Actor(GameController controller, byte kind, int id) {
        this.controller = controller;
        this.kind = kind;
        this.id = id;
        this.layer = 2;
    }

    /**
     * Reads each kind's drawing and collision hull, in the order of kinds.
     */
    public static void loadData(DataInputStream in) {
        // Sized 41 so they index by kind 0..40 like Creature; only the entries for kinds are
        // filled.
        shapes = new Shape[41];
        looks = new int[41][][][];
        // "/vo" is read strictly in this order, so kinds must list the kinds in the order they are
        // stored.
        for (int i = 0; i < kinds.length; i++) {
            looks[kinds[i]] = GameController.readShapeDefs(in);
            shapes[kinds[i]] = new Shape(GameController.readPolyline(in), true);
            Audio.tickIcon(1);
        }
    }

    private void settle(Vec2 pos, int angle, boolean moving) {
        // With moving false the weight is 0, so the actor is held where it is placed.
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
     * State 3 lets a newly placed actor drop until it comes to rest.
     */
    public void setState(byte state) {
        this.state = state;
        // A pinned actor never drops while being placed.
        if (state == 3 && !pinned) {
            settle(position, getHeading(), true);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Fires the actor: a stone leaves its spring, a weight drops.
     */
    public void activate() {
        // Only state 5, set by unpause for kinds 3 and 18, can fire; a second call does nothing.
        if (state != 5) {
            return;
        }
        state = 0;
        // Only a stone has a joint. Engine.settleGroups groups only joints in mode 0, so after
        // mode 1 the stone no longer falls asleep together with its anchor.
        if (joint != null) {
            joint.setMode((byte)1);
        } else {
            // A weight had weight 0 until now, so settling it again with its weight lets it fall.
            settle(position, getHeading(), true);
        }
        lastFired = this;
        flashTimer = 20;
    }

    public void tick() {
        // goal is a copy so moveFocus can change it; after a move the actor keeps no speed from
        // before it.
        goal.set(position);
        if (controller.moveFocus(goal, shape.extents, this)) {
            teleport(goal);
            getVelocity().setZero();
        }
    }

    public void update() {
        // Placing ends once the body falls asleep or has no mass; it is then held still again.
        if (state == 3 && (isStuck() || getInvMass() == 0)) {
            state = 0;
            settle(position, getHeading(), false);
        }
    }

    /**
     * A stone swings on its spring and a weight waits, both until fired; a pinned actor turns on
     * its pin.
     */
    public void unpause() {
        if (pinned) {
            // The actor moves with its weight but is tied to a static pin at its position, so it
            // can only turn.
            settle(position, getHeading(), true);
            StaticBody pin = new StaticBody();
            pin.open(null, null);
            constraint = new PairConstraint(this, pin, new Vec2(), position);
            controller.world.addConstraint(constraint);
        } else if (kind == 3 || kind == 18) {
            // A weight stays held until activate; a stone gets its weight now so it swings on its
            // spring.
            if (kind == 3) {
                settle(position, getHeading(), true);
            }
            state = 5;
        }
    }

    public void release() {
        // The joint or pin is removed from the world as well, or the world would keep solving it.
        deactivate();
        if (joint != null) {
            controller.world.removeJoint(joint);
        }
        if (constraint != null) {
            controller.world.removeConstraint(constraint);
        }
    }

    public void paint(Graphics g) {
        int tint = (flashTimer > 0 && lastFired == this) ? 0xFFFFE040 : 0xFFFFFFFF;
        controller.drawShapes(g, looks[kind], position, getHeading(), tint);
    }

    public Vec2 getAnchor() {
        return position;
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(position.xComponent);
        out.writeInt(position.yComponent);
        out.writeInt(getHeading());
        out.writeBoolean(ready);
        out.writeBoolean(pinned);
        out.writeByte(state);
    }

    /**
     * Reads in the order save writes; the restored actor is held still.
     */
    public void load(DataInputStream in) throws IOException {
        Vec2 pos = new Vec2(in.readInt(), in.readInt());
        settle(pos, in.readInt(), false);
        ready = in.readBoolean();
        pinned = in.readBoolean();
        state = in.readByte();
    }
}
