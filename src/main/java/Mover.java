/**
 * Rigid body stepped in fixed point with 10 fractional bits; a weight of 0 leaves maxSpeed at 0,
 * which makes step() return at once so the body never moves.
 */
public class Mover extends Body {
    private Vec2 drift;
    private Vec2 accel;
    private int heading;
    private int spin;
    private long inertia;
    private Rotation rotation;
    private int maxSpeed;
    private int drag;
    private int invMass;
    private int damping;
    private byte state;
    private boolean active;
    private Vec2 target;
    private int targetHeading;
    public int index;
    private static int[] cachedBounds = new int[4];
    private static Vec2 tempVec = new Vec2();

    public final void init(Engine engine, Shape shapeArg, int halfW, int halfH, int weight, boolean flag) {
        super.attach(engine, shapeArg, halfW, halfH);
        rotated = true;
        accel = new Vec2();
        inertia = 0L;
        drift = new Vec2();
        spin = 0;
        rotation = new Rotation();
        if(weight == 0) {
            maxSpeed = 0;
            drag = 0;
            invMass = 0;
            damping = 0;
        } else {
            int scaled = weight;
            // The speed limit depends on point count: one point gives weight*10, two points scale
            // totalLength by 2^-10, more points by 2^-11.
            if (shape.points.length == 1) {
                setSpeedLimit((long)(scaled * 10));
            } else if (shape.points.length == 2) {
                setSpeedLimit(shape.totalLength * scaled >> 10);
            } else {
                setSpeedLimit(shape.totalLength * scaled >> 11);
            }
            int speedLimit = maxSpeed;
            if(shape.points.length == 1) {
                setDrag(0L);
            } else {
                // Shifted left 10 before the divisions so the quotient keeps fractional bits;
                // setDrag shifts them back out.
                long value = shape.weightedLength * speedLimit << 10;
                setDrag(value / shape.totalLength / 6L);
            }
        }
        state = 0;
        active = false;
        target = new Vec2();
        targetHeading = Integer.MAX_VALUE;
    }

    public final void place(Vec2 pos, int angle) {
        super.place(pos, angle);
        heading = angle;
        rotation.setAngle(heading);
        world.activate(this, true);
        active = true;
    }

    public final void deactivate() {
        active = false;
        world.deactivate(this);
    }

    public final Vec2 getAimPoint() {
        if (target == null) {
            return position;
        }
        return target;
    }

    public final int getAimHeading() {
        if (target == null) {
            return heading;
        }
        return targetHeading;
    }

    public final void clampTarget() {
        if(target == null) return;
        Vec2 pos = position;
        int dx = target.xComponent - pos.xComponent;
        int dy = target.yComponent - pos.yComponent;
        // A target more than 512 units away on either axis is dropped back onto the current
        // position.
        if (dx < -512 || dx > 512 || dy < -512 || dy > 512) {
            target.xComponent = position.xComponent;
            target.yComponent = position.yComponent;
        }
        int current = heading;
        int diff;
        // Likewise, a target heading more than 91505 units from the current heading is reset to
        // the heading.
        if ((diff = targetHeading - current) < -91505 || diff > 91505) {
            targetHeading = current;
        }
    }

    public final void snapToTarget() {
        if (target == null) return;
        Vec2 pos = position;
        target.xComponent = pos.xComponent;
        target.yComponent = pos.yComponent;
        targetHeading = heading;
    }

    /**
     * The old bounds are copied into the shared static array before updateBounds overwrites them,
     * so the renderer gets both old and new boxes; this happens only in mode 0.
     */
    public final void refresh() {
        if (world.getMode() == 0) {
            int[] bounds = super.bounds;
            cachedBounds[0] = bounds[0];
            cachedBounds[1] = bounds[1];
            cachedBounds[2] = bounds[2];
            cachedBounds[3] = bounds[3];
        }
        updateBounds();
        if (world.getMode() == 0) {
            Renderer renderer = world.renderer;
            int index = this.index;
            int[] cb = cachedBounds;
            renderer.updateEntity(index, cb, super.bounds);
        }
    }

    /**
     * Takes a value with 10 fractional bits; invMass is 2^40 / value, so a value of 1024 gives
     * maxSpeed 1 and invMass 2^30.
     */
    private void setSpeedLimit(long value) {
        maxSpeed = (int)(value >> 10);
        if (maxSpeed <= 0)
            Engine.error((byte) 1);
        invMass = (int)(1099511627776L / value);
        if (invMass <= 0) {
            Engine.error((byte) 1);
        }
    }

    private void setDrag(long value) {
        drag = (int)(value >> 10);
        if (drag < 0) {
            Engine.error((byte) 2);
        }
        // A drag of 0 skips the division and leaves damping at 0, so no spin is added in step().
        damping = drag == 0? 0 : (int)(1099511627776L / value);
        if (damping <= 0 && drag != 0) {
            Engine.error((byte) 2);
        }
    }

    public final void addForce(Vec2 force) {
        Vec2 acc = accel;
        acc.xComponent = (int)((long)acc.xComponent + ((long)force.xComponent * maxSpeed >> 10));
        Vec2 acc1 = accel;
        acc1.yComponent = (int)((long)acc1.yComponent + ((long)force.yComponent * maxSpeed >> 10));
    }

    /**
     * The offset is taken into body space through the transposed rotation before the cross
     * product, and the torque is collected with a negative sign.
     */
    public final void steer(Vec2 force, Vec2 offset) {
        accel.add(force);
        tempVec.set(offset);
        Vec2 localVec = tempVec;
        localVec.transformTransposed(rotation);
        inertia -= (long)force.cross(tempVec);
    }

    public final void step() {
        if (world == null) {
            Engine.error((byte) 6);
            return;
        }
        if (maxSpeed == 0) return;
        long limit;
        // Sleep counting runs only when the world gives a limit other than -1 and the body is not
        // stuck (-1) or locked (-2); once the counter passes getMaxState the body becomes stuck
        // and stops stepping.
        if ((limit = world.getSleepTicks()) != -1L && state >= 0) {
            if(drift.lengthSquared() < limit && (spin < 0? -spin : spin) < world.getMaxDistance()) {
                state++;
                if(state > world.getMaxState()) {
                    if (state != -2) state = -1;
                    return;
                }
            } else {
                state = 0;
            }
        }
        // Position moves by the velocity from before this tick's acceleration, since dx and dy are
        // read before drift changes.
        int dx = drift.xComponent;
        int dy = drift.yComponent;
        heading = Trig.normalize(heading + spin);
        if (spin != 0) rotation.setAngle(heading);
        // Forces are scaled by invMass with a shift of 3 before they are added to the velocity.
        accel.scaleShift(invMass, 3);
        drift.add(accel);
        if (drag > 0) {
            spin = (int)((long)spin + (inertia * damping >> 30));
        }
        Vec2 pos = position;
        pos.xComponent += dx;
        pos.yComponent += dy;
        refresh();
        resetForces();
    }

    public final void nudge(Vec2 offset) {
        if (!active) {
            Engine.error((byte) 15);
            return;
        }
        position.add(offset);
        refresh();
    }

    public final void teleport(Vec2 pos) {
        if (!active) {
            Engine.error((byte) 15);
            return;
        }
        position.set(pos);
        refresh();
    }

    private void resetForces() {
        accel.setZero();
        inertia = 0;
    }

    public final int getHeading() {
        return heading;
    }

    public final void setHeading(int angle) {
        if (heading != angle) {
            heading = Trig.normalize(angle);
            rotation.setAngle(heading);
        }
    }

    public final int getSpin() {
        return spin;
    }

    public final void setSpin(int value) {
        spin = value;
    }

    public final int getDamping() {
        return damping;
    }

    public final int getInvMass() {
        return invMass;
    }

    public final Vec2 getVelocity() {
        return drift;
    }

    public final int getMaxSpeed() {
        return maxSpeed;
    }

    public final Rotation getRotation() {
        return rotation;
    }

    public final boolean isStuck() {
        if (state == -1) return true;
        return false;
    }

    /**
     * State -2 is a lock that setStuck, the sleep counter and reset all keep.
     */
    public final void lock(boolean flag) {
        state = -2;
    }

    public final void setStuck() {
        if(state != -2) state = -1;
    }

    public final void reset() {
        if (state != -2) {
            state = 0;
            resetForces();
        }
    }
}
