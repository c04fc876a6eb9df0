/**
 * Immovable body for the physics world: it reports zero inverse mass, inertia, velocity, spin and
 * heading and the identity rotation, so PairConstraint.solve() never pushes it. open() attaches it
 * to an engine with size 512, place() adds it to the world, and dispose() removes it. update()
 * recomputes its bounds and, in world mode 0, hands the old and new boxes to the renderer under
 * its slot.
 */
public class StaticBody extends Body {
    public int slot;
    /**
     * Shared by every static body; update() fills it just before handing it to the renderer.
     */
    private static int[] oldBounds = new int[4];

    public final void open(Engine engine, Shape shape) {
        openSized(engine, shape, 512, 0);
    }

    public final void openSized(Engine engine, Shape shape, int size, int offset) {
        super.attach(engine, shape, size, offset);
        rotated = false;
        moveBy(new Vec2());
    }

    public final void place(Vec2 position, int rotation) {
        super.place(position, rotation);
        world.addActor(this, false);
    }

    public final void dispose() {
        world.removeActor(this);
    }

    public final int getInvInertia() {
        return 0;
    }

    public final int getInvMass() {
        return 0;
    }

    public final Vec2 getVelocity() {
        return Vec2.ZERO;
    }

    public final int getSpin() {
        return 0;
    }

    public final int getMass() {
        return 0;
    }

    public final int getHeading() {
        return 0;
    }

    public final Rotation getRotation() {
        return Rotation.identity;
    }

    public final void update() {
        // remember the previous bounds, so the renderer is handed both the old and the new box
        if (world != null && world.getMode() == 0) {
            oldBounds[0] = bounds[0];
            oldBounds[1] = bounds[1];
            oldBounds[2] = bounds[2];
            oldBounds[3] = bounds[3];
        }
        updateBounds();
        if (world != null && world.getMode() == 0) {
            world.renderer.updateEntity(slot, oldBounds, bounds);
        }
    }
}
