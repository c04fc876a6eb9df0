/**
 * Pins an anchor point fixed on one body to an anchor on another, optionally limiting their
 * relative heading, using fixed-point impulses. Anchors are kept in each body's local frame;
 * solve() rotates them by the current body rotation, builds and inverts a 2x2 effective-mass
 * matrix, and applies one impulse that cancels the anchors' relative velocity plus a part of their
 * positional gap. Bodies with zero inverse mass or inertia are left alone, while the others are
 * cast to Mover. The static scratch objects are shared by all instances, so a vector returned by
 * an anchor getter is overwritten by the next call to that getter on any instance.
 */
public final class PairConstraint {
    public Body bodyA;
    public Body bodyB;
    private Vec2 localA;
    private Vec2 localB;
    /**
     * 0 means no angle limit; the six-argument constructor sets 1, and solve() then switches it
     * between 1, 2 and 3 each step.
     */
    private byte mode;
    /**
     * Bounds compared with Trig.angleDiff of the two headings; used only when mode is not 0.
     */
    private int minThreshold;
    private int maxThreshold;
    private static Vec2 tmpVecA = new Vec2();
    private static Vec2 tmpVecB = new Vec2();
    private static Vec2 tmpVecC = new Vec2();
    private static Vec2 worldA = new Vec2();
    private static Vec2 worldB = new Vec2();
    private static Rotation effectiveMass = new Rotation();
    private static Vec2 gap = new Vec2();
    private static Vec2 impulse = new Vec2();

    public PairConstraint(Body a, Body b, Vec2 anchorA, Vec2 anchorB) {
        this.mode = 0;
        this.minThreshold = 0;
        this.maxThreshold = 0;
        this.bodyA = a;
        this.bodyB = b;
        this.localA = new Vec2(anchorA);
        this.localB = new Vec2(anchorB);
    }

    public PairConstraint(Body a, Body b, Vec2 anchorA, Vec2 anchorB, int minAngle, int maxAngle) {
        this.mode = 0;
        this.minThreshold = 0;
        this.maxThreshold = 0;
        this.bodyA = a;
        this.bodyB = b;
        this.localA = new Vec2(anchorA);
        this.localB = new Vec2(anchorB);
        this.mode = 1;
        this.minThreshold = minAngle;
        this.maxThreshold = maxAngle;
    }

    /**
     * Returns the shared tmpVecB holding anchor A in world coordinates: the local anchor rotated
     * by body A's rotation, then offset by its position; solve() does not touch this vector.
     */
    public final Vec2 getWorldAnchorA() {
        tmpVecB.set(this.localA);
        tmpVecB.transformShifted(this.bodyA.getRotation());
        tmpVecB.add(this.bodyA.position);
        return tmpVecB;
    }

    public final Vec2 getWorldAnchorB() {
        tmpVecC.set(this.localB);
        tmpVecC.transformShifted(this.bodyB.getRotation());
        tmpVecC.add(this.bodyB.position);
        return tmpVecC;
    }

    /**
     * Returns the stored local anchor itself, so changing the returned vector moves the joint.
     */
    public final Vec2 getAnchorA() {
        return this.localA;
    }

    public final Vec2 getAnchorB() {
        return this.localB;
    }

    public final void solve() {
        int invMassA = this.bodyA.getInvMass();
        int invMassB = this.bodyB.getInvMass();
        int invInertiaA = this.bodyA.getInvInertia();
        int invInertiaB = this.bodyB.getInvInertia();
        worldA.set(this.localA);
        worldA.transformShifted(this.bodyA.getRotation());
        worldB.set(this.localB);
        worldB.transformShifted(this.bodyB.getRotation());
        // build the effective mass matrix in fixed point, then invert it
        int invMassSum = invMassA + invMassB >> 10;
        effectiveMass.matrix[0][0] = invMassSum;
        effectiveMass.matrix[0][1] = 0;
        effectiveMass.matrix[1][0] = 0;
        effectiveMass.matrix[1][1] = invMassSum;
        // Each body adds invInertia times [ry*ry, -rx*ry; -rx*ry, rx*rx] for its rotated anchor r;
        // the products are widened to long and shifted by 20 and then 10 to stay in fixed point.
        effectiveMass.matrix[0][0] += (int)(((long)invInertiaA * worldA.yComponent >> 20) * worldA.yComponent >> 10);
        int offDiagonalA = -(int)(((long)invInertiaA * worldA.xComponent >> 20) * worldA.yComponent >> 10);
        effectiveMass.matrix[0][1] += offDiagonalA;
        effectiveMass.matrix[1][0] += offDiagonalA;
        effectiveMass.matrix[1][1] += (int)(((long)invInertiaA * worldA.xComponent >> 20) * worldA.xComponent >> 10);
        effectiveMass.matrix[0][0] += (int)(((long)invInertiaB * worldB.yComponent >> 20) * worldB.yComponent >> 10);
        int offDiagonalB = -(int)(((long)invInertiaB * worldB.xComponent >> 20) * worldB.yComponent >> 10);
        effectiveMass.matrix[0][1] += offDiagonalB;
        effectiveMass.matrix[1][0] += offDiagonalB;
        effectiveMass.matrix[1][1] += (int)(((long)invInertiaB * worldB.xComponent >> 20) * worldB.xComponent >> 10);
        effectiveMass.invert();
        // positional error between the two anchors
        gap.set(this.bodyA.position);
        gap.add(worldA);
        gap.subtract(this.bodyB.position);
        gap.subtract(worldB);
        // Baumgarte-style correction: 102/1024 is roughly 10% of the gap fed back each step,
        // as scale multiplies by n/1024.
        gap.scale(102);
        // relative velocity at the anchors
        impulse.setPerpendicular(worldB);
        // Velocity of anchor B from spin is the anchor's perpendicular scaled by spin; A's is
        // built the same way in tmpVecA and subtracted to give the relative velocity.
        impulse.scaleShift(this.bodyB.getSpin(), 2);
        tmpVecA.setPerpendicular(worldA);
        tmpVecA.scaleShift(this.bodyA.getSpin(), 2);
        impulse.subtract(tmpVecA);
        impulse.add(this.bodyB.getVelocity());
        impulse.subtract(this.bodyA.getVelocity());
        // Once the gap term is taken off and the sign flipped, multiplying by the inverted matrix
        // gives the impulse that drives this velocity error to zero.
        impulse.subtract(gap);
        impulse.xComponent = -impulse.xComponent;
        impulse.yComponent = -impulse.yComponent;
        impulse.transformShifted(effectiveMass);
        // Body A receives the impulse negatively and body B positively, each scaled by its inverse
        // mass; a body with zero inverse mass, such as StaticBody, is skipped.
        if (invMassA > 0) {
            Mover moverA = (Mover)this.bodyA;
            tmpVecA.set(impulse);
            tmpVecA.scaleShift(invMassA, 3);
            moverA.getVelocity().subtract(tmpVecA);
            if (invInertiaA > 0) {
                moverA.setSpin(moverA.getSpin() - (int)(((long)worldA.crossScaled(impulse) * invInertiaA) >> 20));
            }
            // A Mover that reports isStuck() after the impulse is reset.
            if (moverA.isStuck()) {
                moverA.reset();
            }
        }
        if (invMassB > 0) {
            Mover moverB = (Mover)this.bodyB;
            tmpVecA.set(impulse);
            tmpVecA.scaleShift(invMassB, 3);
            moverB.getVelocity().add(tmpVecA);
            if (invInertiaB > 0) {
                moverB.setSpin(moverB.getSpin() + (int)(((long)worldB.crossScaled(impulse) * invInertiaB) >> 20));
            }
            if (moverB.isStuck()) {
                moverB.reset();
            }
        }
        // angle limits: 2 means at the lower limit, 3 at the upper limit
        if (this.mode != 0) {
            int currentAngle = Trig.angleDiff(this.bodyA.getHeading(), this.bodyB.getHeading());
            if (currentAngle <= this.minThreshold) {
                this.mode = 2;
            } else if (currentAngle >= this.maxThreshold) {
                this.mode = 3;
            } else {
                this.mode = 1;
            }
            if (this.mode != 1) {
                // If both inverse inertias are zero this divides by zero and throws ArithmeticException.
                int angularImpulse = (int)(-((long)(this.bodyB.getSpin() - this.bodyA.getSpin()) << 20) / (invInertiaA + invInertiaB));
                // At the lower limit a negative impulse is dropped and at the upper limit a
                // positive one. Example: spins A 10 and B 40 with both inverse inertias 1 << 20
                // give -(30 << 20) / (2 << 20) = -15, which in mode 3 leaves both spins at 25; in
                // mode 2 the impulse becomes 0.
                if (this.mode == 2 && angularImpulse < 0) {
                    angularImpulse = 0;
                } else if (this.mode == 3 && angularImpulse > 0) {
                    angularImpulse = 0;
                }
                if (invInertiaA > 0) {
                    ((Mover)this.bodyA).setSpin(this.bodyA.getSpin() - (int)(((long)angularImpulse * invInertiaA) >> 20));
                }
                if (invInertiaB > 0) {
                    ((Mover)this.bodyB).setSpin(this.bodyB.getSpin() + (int)(((long)angularImpulse * invInertiaB) >> 20));
                }
            }
        }
    }
}
