/**
 * Rigid body stepped in fixed point with 10 fractional bits; a weight of 0 leaves mass at 0,
 * which makes step() return at once so the body never moves.
 */
public class Mover extends Body {
    private Vec2 velocity;
    private Vec2 force;
    private int heading;
    private int spin;
    private long torque;
    private Rotation rotation;
    private int mass;
    private int inertia;
    private int invMass;
    private int invInertia;
    private byte state;
    private boolean active;
    private Vec2 drawPosition;
    private int drawHeading;
    public int index;
    private static int[] cachedBounds = new int[4];
    private static Vec2 tempVec = new Vec2();

    public final void init(Engine engine, Shape shapeArg, int halfW, int halfH, int weight, boolean flag) {
        super.attach(engine, shapeArg, halfW, halfH);
        rotated = true;
        force = new Vec2();
        torque = 0L;
        velocity = new Vec2();
        spin = 0;
        rotation = new Rotation();
        if(weight == 0) {
            mass = 0;
            inertia = 0;
            invMass = 0;
            invInertia = 0;
        } else {
            // The mass depends on point count: one point gives weight*10, two points scale
            // doubleArea by 2^-10, more points by 2^-11.
            if (shape.points.length == 1) {
                setMass(weight * 10);
            } else if (shape.points.length == 2) {
                setMass(shape.doubleArea * weight >> 10);
            } else {
                setMass(shape.doubleArea * weight >> 11);
            }
            if(shape.points.length == 1) {
                setInertia(0L);
            } else {
                // Shifted left 10 before the divisions so the quotient keeps fractional bits;
                // setInertia shifts them back out.
                long value = shape.inertiaSum * mass << 10;
                setInertia(value / shape.doubleArea / 6L);
            }
        }
        state = 0;
        active = false;
        drawPosition = new Vec2();
        drawHeading = Integer.MAX_VALUE;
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

    public final Vec2 getDrawPosition() {
        if (drawPosition == null) {
            return position;
        }
        return drawPosition;
    }

    public final int getDrawHeading() {
        if (drawPosition == null) {
            return heading;
        }
        return drawHeading;
    }

    public final void updateDrawPosition() {
        if(drawPosition == null) return;
        int dx = drawPosition.xComponent - position.xComponent;
        int dy = drawPosition.yComponent - position.yComponent;
        // A drawn position more than 512 units away on either axis is dropped back onto the current
        // position.
        if (dx < -512 || dx > 512 || dy < -512 || dy > 512) {
            drawPosition.xComponent = position.xComponent;
            drawPosition.yComponent = position.yComponent;
        }
        int diff;
        // Likewise, a drawn heading more than 91505 units from the current heading is reset to
        // the heading.
        if ((diff = drawHeading - heading) < -91505 || diff > 91505) {
            drawHeading = heading;
        }
    }

    public final void snapDrawPosition() {
        if (drawPosition == null) return;
        drawPosition.xComponent = position.xComponent;
        drawPosition.yComponent = position.yComponent;
        drawHeading = heading;
    }

    /**
     * The old bounds are copied into the shared static array before updateBounds overwrites them,
     * so the renderer gets both old and new boxes; this happens only in mode 0.
     */
    public final void refresh() {
        if (world.getMode() == 0) {
            cachedBounds[0] = bounds[0];
            cachedBounds[1] = bounds[1];
            cachedBounds[2] = bounds[2];
            cachedBounds[3] = bounds[3];
        }
        updateBounds();
        if (world.getMode() == 0) {
            world.renderer.updateEntity(index, cachedBounds, bounds);
        }
    }

    /**
     * Takes a value with 10 fractional bits; invMass is 2^40 / value, so a value of 1024 gives
     * mass 1 and invMass 2^30.
     */
    private void setMass(long value) {
        mass = (int)(value >> 10);
        if (mass <= 0)
            Engine.error((byte) 1);
        invMass = (int)(1099511627776L / value);
        if (invMass <= 0) {
            Engine.error((byte) 1);
        }
    }

    private void setInertia(long value) {
        inertia = (int)(value >> 10);
        if (inertia < 0) {
            Engine.error((byte) 2);
        }
        // An inertia of 0 skips the division and leaves invInertia at 0, so no spin is added in step().
        invInertia = inertia == 0? 0 : (int)(1099511627776L / value);
        if (invInertia <= 0 && inertia != 0) {
            Engine.error((byte) 2);
        }
    }

    public final void addForce(Vec2 force) {
        this.force.xComponent = (int)(this.force.xComponent + ((long)force.xComponent * mass >> 10));
        this.force.yComponent = (int)(this.force.yComponent + ((long)force.yComponent * mass >> 10));
    }

    /**
     * The offset is taken into body space through the transposed rotation before the cross
     * product, and the torque is collected with a negative sign.
     */
    public final void steer(Vec2 force, Vec2 offset) {
        this.force.add(force);
        tempVec.set(offset);
        tempVec.transformTransposed(rotation);
        torque -= force.cross(tempVec);
    }

    public final void step() {
        if (world == null) {
            Engine.error((byte) 6);
            return;
        }
        if (mass == 0) return;
        long limit;
        // Sleep counting runs only when the world gives a limit other than -1 and the body is not
        // stuck (-1) or locked (-2); once the counter passes getSleepSteps the body becomes stuck
        // and stops stepping.
        if ((limit = world.getSleepSpeed2()) != -1L && state >= 0) {
            if(velocity.lengthSquared() < limit && (spin < 0? -spin : spin) < world.getSleepSpin()) {
                state++;
                if(state > world.getSleepSteps()) {
                    if (state != -2) state = -1;
                    return;
                }
            } else {
                state = 0;
            }
        }
        // Position moves by the velocity from before this tick's acceleration, since dx and dy are
        // read before velocity changes.
        int dx = velocity.xComponent;
        int dy = velocity.yComponent;
        heading = Trig.normalize(heading + spin);
        if (spin != 0) rotation.setAngle(heading);
        // Forces are scaled by invMass (a shift of 30 bits) before they are added to the velocity.
        force.scaleShift(invMass, 3);
        velocity.add(force);
        if (inertia > 0) {
            spin = (int)(spin + (torque * invInertia >> 30));
        }
        position.xComponent += dx;
        position.yComponent += dy;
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
        force.setZero();
        torque = 0;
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

    public final int getInvInertia() {
        return invInertia;
    }

    public final int getInvMass() {
        return invMass;
    }

    public final Vec2 getVelocity() {
        return velocity;
    }

    public final int getMass() {
        return mass;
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
