/**
 * Damped spring between a pivot on each of two bodies. Each step it moves the relative speed of
 * the two anchors along their axis toward closing the gap to the joint length; its damper slows
 * the anchors' relative motion in both directions and the bodies' turning against each other.
 * The impulses act at the anchors like PairConstraint's, so they also turn the bodies. Per step
 * the spring takes stiffness/2^18 of the stretch and the damper damping/2^18 of the relative
 * speed, integrated implicitly, so no values can make it blow up.
 */
public final class Joint {
    /** Stiffness and damping are per-step gains scaled by 2^GAIN_SHIFT. */
    private static final int GAIN_SHIFT = 18;

    public Body bodyA;
    public Body bodyB;
    private Vec2 pivotA;
    private Vec2 pivotB;
    private int stiffness;
    private int damping;
    private int length;
    private byte mode;
    private Vec2 anchorA = new Vec2();
    private Vec2 anchorB = new Vec2();
    private int[] bounds = new int[4];

    /**
     * Pivots are body-local and copied; stiffness and damping are gains in units of 1/2^18
     * (GAIN_SHIFT), length is in world units.
     */
    public Joint(Body a, Body b, Vec2 pivotA, Vec2 pivotB, int stiffness, int damping, int length) {
        this.bodyA = a;
        this.bodyB = b;
        this.pivotA = new Vec2(pivotA);
        this.pivotB = new Vec2(pivotB);
        this.stiffness = stiffness;
        this.damping = damping;
        this.length = length;
        this.mode = 0;
    }

    /**
     * A new length wakes the bodies, so that a sleeping body follows it.
     */
    public final void setLength(int length) {
        if (length != this.length) {
            Engine.wake(bodyA);
            Engine.wake(bodyB);
        }
        this.length = length;
    }

    public final int getLength() {
        return length;
    }

    /**
     * Mode 0: the spring works; mode 1: released, solve applies nothing. A change wakes the
     * bodies.
     */
    public final void setMode(byte mode) {
        if (mode != this.mode) {
            Engine.wake(bodyA);
            Engine.wake(bodyB);
        }
        this.mode = mode;
    }

    public final byte getMode() {
        return mode;
    }

    public final int getStiffness() {
        return stiffness;
    }

    public final int getDamping() {
        return damping;
    }

    public final Vec2 getPivotA() {
        return pivotA;
    }

    public final Vec2 getPivotB() {
        return pivotB;
    }

    /**
     * World position of the pivot on body A; the vector belongs to this joint and is overwritten
     * by the next call.
     */
    public final Vec2 getAnchorA() {
        return toWorld(bodyA, pivotA, anchorA);
    }

    /**
     * World position of the pivot on body B; overwritten by the next call.
     */
    public final Vec2 getAnchorB() {
        return toWorld(bodyB, pivotB, anchorB);
    }

    /**
     * Box {minX, minY, maxX, maxY} around the two anchors; overwritten by the next call.
     */
    public final int[] getBounds() {
        Vec2 a = getAnchorA();
        Vec2 b = getAnchorB();
        bounds[0] = Math.min(a.xComponent, b.xComponent);
        bounds[1] = Math.min(a.yComponent, b.yComponent);
        bounds[2] = Math.max(a.xComponent, b.xComponent);
        bounds[3] = Math.max(a.yComponent, b.yComponent);
        return bounds;
    }

    private static Vec2 toWorld(Body body, Vec2 pivot, Vec2 out) {
        out.set(pivot);
        out.transformShifted(body.getRotation());
        out.add(body.position);
        return out;
    }

    /**
     * One step of the spring, called once per Engine step.
     */
    final void solve() {
        if (mode != 0)
            return;
        Vec2 a = getAnchorA();
        Vec2 b = getAnchorB();
        int rax = a.xComponent - bodyA.position.xComponent;
        int ray = a.yComponent - bodyA.position.yComponent;
        int rbx = b.xComponent - bodyB.position.xComponent;
        int rby = b.yComponent - bodyB.position.yComponent;
        int dx = b.xComponent - a.xComponent;
        int dy = b.yComponent - a.yComponent;
        int dist = Trig.length(dx, dy);
        int ux = 0;
        int uy = 1024;
        if (dist > 0) {
            // The unit axis has 10 fraction bits. When the anchors coincide, the fixed axis (0,
            // 1024) avoids dividing by zero.
            ux = (int) (((long) dx << 10) / dist);
            uy = (int) (((long) dy << 10) / dist);
        }
        // Along the axis: v' = (v - k*stretch) / (1 + k + c), k and c being the per-step gains.
        long stretch = dist - length;
        // For example, with stiffness 2^18, no damping, speed 0 and stretch 100, the target is
        // -2^18 * 100 / 2^19 = -50: half the stretch closed in one step.
        long gains = (1L << GAIN_SHIFT) + stiffness + damping;
        push(rax, ray, rbx, rby, ux, uy, -stiffness * stretch, gains);
        // Across the axis only the damper works, so a body swinging on the joint comes to rest.
        push(rax, ray, rbx, rby, -uy, ux, 0, (1L << GAIN_SHIFT) + damping);
        // and it brakes the bodies' turning against each other, like friction at the pivots
        int invInertiaA = bodyA.getInvInertia();
        int invInertiaB = bodyB.getInvInertia();
        if (invInertiaA + invInertiaB > 0) {
            long w = bodyB.getSpin() - bodyA.getSpin();
            // Implicit damping of the relative spin. With damping 2^18 the relative spin halves
            // each step.
            long change = (w << GAIN_SHIFT) / ((1L << GAIN_SHIFT) + damping) - w;
            // The change is shared by the inverse inertias, which keeps angular momentum. The 20
            // bits keep precision in the division.
            long turn = (change << 20) / (invInertiaA + invInertiaB);
            // A body with nonzero inverse inertia has to be a Mover, or this cast throws.
            if (invInertiaA > 0)
                ((Mover) bodyA).setSpin(bodyA.getSpin() - (int) (turn * invInertiaA >> 20));
            if (invInertiaB > 0)
                ((Mover) bodyB).setSpin(bodyB.getSpin() + (int) (turn * invInertiaB >> 20));
        }
        // Both bodies are woken every step the spring works, so neither rests while it pulls.
        Engine.wake(bodyA);
        Engine.wake(bodyB);
    }

    /**
     * Sets the relative anchor speed along unit (ux, uy) to (v*2^18 + pull) / gains with an
     * impulse on both anchors.
     */
    private void push(int rax, int ray, int rbx, int rby, int ux, int uy, long pull, long gains) {
        long invMass = Engine.inverseMass(bodyA, rax, ray, ux, uy) +
            Engine.inverseMass(bodyB, rbx, rby, ux, uy);
        // If both anchors are immovable along this axis there is nothing to push, and the division
        // below is avoided.
        if (invMass == 0)
            return;
        long v = Engine.pointVelocity(bodyB, rbx, rby, ux, uy) -
            Engine.pointVelocity(bodyA, rax, ray, ux, uy);
        long target = ((v << GAIN_SHIFT) + pull) / gains;
        long impulse = ((target - v) << 30) / invMass;
        // Dividing by 1024 removes the axis's 10 fraction bits.
        long jx = impulse * ux / 1024;
        long jy = impulse * uy / 1024;
        // The impulses are equal and opposite, so the joint adds no net momentum.
        Engine.applyImpulse(bodyB, rbx, rby, jx, jy);
        Engine.applyImpulse(bodyA, rax, ray, -jx, -jy);
    }
}
