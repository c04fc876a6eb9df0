/**
 * The physics world: movers (dynamic bodies), static actors, a tile terrain, PairConstraints and
 * Joints. Each step applies gravity, finds contacts (candidate pairs from the Renderer), solves
 * them with sequential impulses (warm-started from the last step) together with the constraints,
 * pushes overlapping bodies apart and steps the movers. Contacts are convex polygon pairs
 * separated along the axis of least overlap, with up to two points clipped to the reference
 * edge. Terrain edges are one-way: only solid ones, crossed from outside, push back.
 */
public final class Engine {
    /** Solver passes over contacts and constraints per step. */
    private static final int ITERATIONS = 6;
    /** Bounce (Q10) kept of an approach faster than BOUNCE_SPEED; slower hits do not bounce. */
    private static final int RESTITUTION = 320;
    /** Approach speed (units per step) above which contacts bounce. */
    private static final int BOUNCE_SPEED = 1024;
    /** Coulomb friction coefficient (Q10). */
    private static final int FRICTION = 307;
    /** Overlap (units) left alone by the positional correction, so resting contacts persist. */
    private static final int SLOP = 256;
    /** Points of the incident edge this far (units) outside the reference edge still count;
     *  they only stop an approach that would close the gap within the step. */
    private static final int MARGIN = 1024;
    /** Part (Q10) of the remaining overlap removed each step. */
    private static final int CORRECTION = 614;
    /** A stuck mover hit with a relative speed above this (squared, units per step) wakes up. */
    private static final long WAKE_SPEED2 = 512L * 512L;
    /** Overlap (units) beyond what the body's last move explains (turning included), still
     *  taken as crossing a one-way terrain edge from outside. */
    private static final int CROSS_TOLERANCE = 4096;
    /** Edges of body a must beat those of b by this much (units) to become the reference. */
    private static final int REFERENCE_BIAS = 128;
    /**
     * Contact points per step; points past this are dropped for that step.
     */
    private static final int MAX_POINTS = 256;
    /** A contact point within this distance (units, x plus y) of one of the last step between
     *  the same bodies starts from that point's impulses. */
    private static final int MATCH = 2048;

    public Renderer renderer;
    public PairConstraint[] constraints;
    public int constraintCount;
    public Joint[] joints;
    public int jointCount;
    /**
     * Last code passed to error(): 1 and 2 bad mover mass or inertia, 3 no room left in the world,
     * 6 a body without a world, 15 moving a mover that was never placed.
     */
    public static byte lastError;

    private Mover[] movers;
    private int moverCount;
    private StaticBody[] actors;
    private int actorCount;
    private boolean[] inRegion;
    private boolean[] awake;
    private boolean[] quiet;
    private int[][] polyX;
    private int[][] polyY;
    private int[] shiftX;
    private int[] shiftY;

    private byte mode;
    /**
     * -1 means no squared speed is ever below it, so no mover is ever quiet and settleGroups does
     * nothing.
     */
    private long sleepSpeed2 = -1;
    private int sleepSpin;
    private int sleepSteps;
    private Vec2 gravity = new Vec2();
    private int[] region = new int[4];

    private int tileShift;
    private byte[][] tiles;
    private StaticBody[] templates;
    /** Per tile: bits 0-3 solid edges not shared with a neighbour, bits 4-7 solid corners. */
    private byte[][] tileMask;

    // contact points of the current step
    private int pointCount;
    private Body[] pointA = new Body[MAX_POINTS];
    private Body[] pointB = new Body[MAX_POINTS];
    private boolean[] dynA = new boolean[MAX_POINTS];
    private boolean[] dynB = new boolean[MAX_POINTS];
    private int[] normalX = new int[MAX_POINTS];
    private int[] normalY = new int[MAX_POINTS];
    private int[] armAX = new int[MAX_POINTS];
    private int[] armAY = new int[MAX_POINTS];
    private int[] armBX = new int[MAX_POINTS];
    private int[] armBY = new int[MAX_POINTS];
    private int[] depth = new int[MAX_POINTS];
    /** Target separating speed: the bounce, or minus the gap of a point not yet touching. */
    private int[] bounce = new int[MAX_POINTS];
    private long[] invMassN = new long[MAX_POINTS];
    private long[] invMassT = new long[MAX_POINTS];
    private long[] sumN = new long[MAX_POINTS];
    private long[] sumT = new long[MAX_POINTS];
    private int[] pointX = new int[MAX_POINTS];
    private int[] pointY = new int[MAX_POINTS];

    // contact points of the last step, to warm-start the solver
    private int lastCount;
    private Body[] lastA = new Body[MAX_POINTS];
    private Body[] lastB = new Body[MAX_POINTS];
    private int[] lastX = new int[MAX_POINTS];
    private int[] lastY = new int[MAX_POINTS];
    private long[] lastN = new long[MAX_POINTS];
    private long[] lastT = new long[MAX_POINTS];

    // narrow phase output and scratch polygon
    private int hitX;
    private int hitY;
    private int[] hitPX = new int[2];
    private int[] hitPY = new int[2];
    private int[] hitDepth = new int[2];
    private int[] tmpX = new int[8];
    private int[] tmpY = new int[8];

    public Engine() {
        // Starts with no region limit, so every mover is stepped.
        setBounds(null);
    }

    /**
     * Reports an engine error; only the last code is kept, in lastError.
     */
    public static void error(byte code) {
        lastError = code;
    }

    /**
     * Mode 0 means Movers and Actors report every move to the renderer; otherwise step() copies
     * the bounds itself. Sleeping: a mover whose squared velocity stays below sleepSpeed2 and
     * whose |spin| stays below sleepSpin for more than sleepSteps steps gets stuck (-1 disables).
     */
    public final void configure(byte mode, int sleepSpeed2, int sleepSpin, int sleepSteps) {
        this.mode = mode;
        this.sleepSpeed2 = sleepSpeed2;
        this.sleepSpin = sleepSpin;
        this.sleepSteps = sleepSteps;
    }

    public final int getMode() {
        return mode;
    }

    public final long getSleepSpeed2() {
        return sleepSpeed2;
    }

    public final int getSleepSpin() {
        return sleepSpin;
    }

    public final int getSleepSteps() {
        return sleepSteps;
    }

    /**
     * Sets the gravity, handed to every awake mover each step as a force (Mover.addForce makes
     * it independent of mass).
     */
    public final void setGravity(Vec2 gravity) {
        this.gravity.set(gravity);
    }

    /**
     * Sizes and empties the body, constraint and joint lists for a (re)loaded level. Terrain
     * already added is kept; its size comes from the map given to addTerrain, so width and
     * height are not needed.
     */
    public final void init(int tileShift, int width, int height, int maxMovers, int maxActors,
        int maxConstraints, int maxJoints) {
        this.tileShift = tileShift;
        movers = new Mover[maxMovers];
        actors = new StaticBody[maxActors];
        constraints = new PairConstraint[maxConstraints];
        joints = new Joint[maxJoints];
        moverCount = actorCount = constraintCount = jointCount = pointCount = lastCount = 0;
        inRegion = new boolean[maxMovers];
        awake = new boolean[maxMovers];
        quiet = new boolean[maxMovers];
        polyX = new int[maxMovers][];
        polyY = new int[maxMovers][];
        shiftX = new int[maxMovers];
        shiftY = new int[maxMovers];
        // Renderer slots: movers take 0..maxMovers-1 and static actors follow, from maxMovers.
        renderer = new Renderer(maxMovers + maxActors);
        setBounds(null);
    }

    /**
     * Adds a mover (again placing one that is already in just updates it) and gives it its index;
     * awake false puts it to sleep.
     */
    public final void activate(Mover m, boolean awake) {
        if (!contains(m)) {
            if (moverCount == movers.length) {
                error((byte) 3);
                return;
            }
            m.index = moverCount;
            movers[moverCount++] = m;
        }
        if (awake)
            m.reset();
        else
            m.setStuck();
        // Refreshes bounds and renderer state for both new and re-added movers.
        m.refresh();
    }

    public final void deactivate(Mover m) {
        if (!contains(m))
            return;
        int i = m.index;
        // Swap-remove: the last mover takes the freed index, so indices are not stable; per-index
        // data such as polyX is rebuilt each step.
        Mover last = movers[--moverCount];
        movers[i] = last;
        movers[moverCount] = null;
        last.index = i;
        // The old last slot is dropped in the renderer and the moved mover is registered again at
        // its new index.
        renderer.remove(moverCount);
        if (last != m)
            renderer.updateEntity(i, last.bounds, last.bounds);
    }

    private boolean contains(Mover m) {
        return m.index >= 0 && m.index < moverCount && movers[m.index] == m;
    }

    /**
     * Adds a static actor and gives it its slot (after the movers' indices); flag is unused.
     */
    public final void addActor(StaticBody a, boolean flag) {
        int i = a.slot - movers.length;
        if (i < 0 || i >= actorCount || actors[i] != a) {
            if (actorCount == actors.length) {
                error((byte) 3);
                return;
            }
            // Slots start after all mover indices so renderer slots never clash.
            a.slot = movers.length + actorCount;
            actors[actorCount++] = a;
        }
        renderer.updateEntity(a.slot, a.bounds, a.bounds);
    }

    public final void removeActor(StaticBody a) {
        int i = a.slot - movers.length;
        if (i < 0 || i >= actorCount || actors[i] != a)
            return;
        StaticBody last = actors[--actorCount];
        actors[i] = last;
        actors[actorCount] = null;
        // Swap-remove, as in deactivate.
        last.slot = movers.length + i;
        renderer.remove(movers.length + actorCount);
        if (last != a)
            renderer.updateEntity(last.slot, last.bounds, last.bounds);
    }

    /**
     * Stores the tile map: types[tx][ty] indexes templates (-1 empty); templates[t] is an opened
     * StaticBody whose shape points are about the tile centre; edgeFlags[t][e] marks edge e (point e
     * to e+1) solid; shapeFlag[t] makes the vertices between two solid edges solid corners. An
     * edge that coincides with an edge of the neighbouring tile is never collided.
     */
    public final void addTerrain(int tileSize, byte[][] types, StaticBody[] templates,
        boolean[][] edgeFlags, boolean[] shapeFlag) {
        this.tiles = types;
        this.templates = templates;
        int cols = types.length;
        int rows = cols == 0 ? 0 : types[0].length;
        tileMask = new byte[cols][rows];
        for (int tx = 0; tx < cols; tx++)
            for (int ty = 0; ty < rows; ty++) {
                int t = types[tx][ty];
                if (t < 0)
                    continue;
                Vec2[] p = templates[t].shape.points;
                int n = p.length;
                int mask = 0;
                for (int e = 0; e < n; e++)
                    if (edgeFlags[t][e] && !shared(tx, ty, p[e], p[(e + 1) % n], tileSize))
                        mask |= 1 << e;
                for (int v = 0; v < n; v++)
                    if (shapeFlag[t] && (mask & 1 << v) != 0 && (mask & 1 << (v + n - 1) % n) != 0)
                        mask |= 16 << v;
                tileMask[tx][ty] = (byte) mask;
            }
    }

    /**
     * True when the edge p-q of tile (tx, ty) lies on the tile's border and the neighbouring
     * tile across it has the same edge.
     */
    private boolean shared(int tx, int ty, Vec2 p, Vec2 q, int tileSize) {
        int half = tileSize >> 1;
        int dx = 0;
        int dy = 0;
        // An edge lies on the border when both ends share x (or y) = ±half; for example tileSize
        // 1024 gives ±512.
        if (p.xComponent == q.xComponent && (p.xComponent == half || p.xComponent == -half))
            dx = p.xComponent > 0 ? 1 : -1;
        else if (p.yComponent == q.yComponent && (p.yComponent == half || p.yComponent == -half))
            dy = p.yComponent > 0 ? 1 : -1;
        else
            return false;
        int nx = tx + dx;
        int ny = ty + dy;
        if (nx < 0 || ny < 0 || nx >= tiles.length || ny >= tiles[0].length || tiles[nx][ny] < 0)
            return false;
        Vec2[] o = templates[tiles[nx][ny]].shape.points;
        for (int e = 0; e < o.length; e++) {
            Vec2 a = o[e];
            Vec2 b = o[(e + 1) % o.length];
            // The neighbour's matching edge runs the other way (q to p), shifted by one tile.
            if (a.xComponent + dx * tileSize == q.xComponent &&
                a.yComponent + dy * tileSize == q.yComponent &&
                b.xComponent + dx * tileSize == p.xComponent &&
                b.yComponent + dy * tileSize == p.yComponent)
                return true;
        }
        return false;
    }

    /**
     * Adding or removing a constraint or joint wakes its bodies, since sleeping ones would
     * neither feel a new one nor fall when one lets go.
     */
    public final void addConstraint(PairConstraint c) {
        if (constraintCount == constraints.length) {
            error((byte) 3);
            return;
        }
        constraints[constraintCount++] = c;
        wake(c.bodyA);
        wake(c.bodyB);
    }

    public final void removeConstraint(PairConstraint c) {
        for (int i = 0; i < constraintCount; i++)
            if (constraints[i] == c) {
                // Shifting rather than swapping keeps the order in which constraints are solved.
                System.arraycopy(constraints, i + 1, constraints, i, constraintCount - i - 1);
                constraints[--constraintCount] = null;
                wake(c.bodyA);
                wake(c.bodyB);
                return;
            }
    }

    public final void addJoint(Joint j) {
        if (jointCount == joints.length) {
            error((byte) 3);
            return;
        }
        joints[jointCount++] = j;
        wake(j.bodyA);
        wake(j.bodyB);
    }

    public final void removeJoint(Joint j) {
        for (int i = 0; i < jointCount; i++)
            if (joints[i] == j) {
                System.arraycopy(joints, i + 1, joints, i, jointCount - i - 1);
                joints[--jointCount] = null;
                wake(j.bodyA);
                wake(j.bodyB);
                return;
            }
    }

    /**
     * Wakes b if it is a stuck mover.
     */
    static void wake(Body b) {
        // Only movers have inverse mass above 0, so the cast is reached only for movers.
        if (b.getInvMass() > 0 && ((Mover) b).isStuck())
            ((Mover) b).reset();
    }

    /**
     * Sets the region (world units) in which movers are stepped; null means everywhere.
     */
    public final void setBounds(int[] b) {
        if (b == null) {
            // Extremes let every bounds overlap the region.
            region[0] = region[1] = Integer.MIN_VALUE;
            region[2] = region[3] = Integer.MAX_VALUE;
        } else
            System.arraycopy(b, 0, region, 0, 4);
    }

    public final int[] getBounds() {
        return region;
    }

    /**
     * Removes every mover and actor.
     */
    public final void clear() {
        for (int i = 0; i < moverCount; i++)
            movers[i] = null;
        for (int i = 0; i < actorCount; i++)
            actors[i] = null;
        moverCount = actorCount = 0;
        if (renderer != null)
            renderer.clear();
    }

    /**
     * Removes every constraint and joint.
     */
    public final void reset() {
        for (int i = 0; i < constraintCount; i++)
            constraints[i] = null;
        for (int i = 0; i < jointCount; i++)
            joints[i] = null;
        constraintCount = jointCount = 0;
    }

    /**
     * Drops the contacts of the last step and the stepping region, so nothing of the old level
     * is referenced.
     */
    public final void stop() {
        for (int i = 0; i < MAX_POINTS; i++)
            pointA[i] = pointB[i] = lastA[i] = lastB[i] = null;
        pointCount = lastCount = 0;
        setBounds(null);
    }

    /**
     * One physics step.
     */
    public final void step() {
        if (movers == null)
            return;
        for (int i = 0; i < moverCount; i++) {
            Mover m = movers[i];
            // The renderer needs current bounds before findContacts asks it for pairs.
            if (mode != 0)
                renderer.updateEntity(i, m.bounds, m.bounds);
            inRegion[i] = inRegion(m);
            // Gravity goes only to awake movers in the region, so sleeping ones do not gather
            // speed.
            awake[i] = inRegion[i] && m.getInvMass() > 0 && !m.isStuck();
            if (awake[i])
                m.addForce(gravity);
            // Built for every mover, sleeping ones too, since awake movers still collide with
            // them.
            buildPolygon(i);
        }
        if (mode != 0)
            for (int k = 0; k < actorCount; k++)
                renderer.updateEntity(actors[k].slot, actors[k].bounds, actors[k].bounds);
        findContacts();
        // Joints are solved once per step, before the warm start and the iterations.
        for (int k = 0; k < jointCount; k++)
            if (isLive(joints[k].bodyA) || isLive(joints[k].bodyB))
                joints[k].solve();
        // Warm start: the impulses each point ended with last step are applied first, so stacks
        // settle in few iterations.
        for (int p = 0; p < pointCount; p++) {
            push(p, sumN[p], normalX[p], normalY[p]);
            push(p, sumT[p], -normalY[p], normalX[p]);
        }
        for (int it = 0; it < ITERATIONS; it++) {
            for (int k = 0; k < constraintCount; k++)
                if (isLive(constraints[k].bodyA) || isLive(constraints[k].bodyB))
                    constraints[k].solve();
            // contacts come last, so that resting bodies end the pass still; the order
            // alternates so that no point of a pair is always solved first
            for (int p = 0; p < pointCount; p++)
                solvePoint((it & 1) == 0 ? p : pointCount - 1 - p);
        }
        // Runs after the velocities are solved, so it corrects only the overlap that is left.
        separate();
        for (int i = 0; i < moverCount; i++) {
            Mover m = movers[i];
            quiet[i] = false;
            if (!inRegion[i] || m.getInvMass() == 0 || m.isStuck())
                continue;
            // Quiet is measured on the solved velocity, before this step moves the mover.
            quiet[i] = m.getVelocity().lengthSquared() < sleepSpeed2 &&
                Math.abs(m.getSpin()) < sleepSpin;
            m.step();
            if (m.isStuck())
                halt(m);
        }
        // Runs after every mover has stepped, so quiet flags are complete.
        settleGroups();
    }

    /**
     * True for a mover that is awake and inside the region.
     */
    private boolean isLive(Body b) {
        // Short-circuit keeps the cast off static bodies.
        return b.getInvMass() > 0 && !((Mover) b).isStuck() && inRegion(b);
    }

    /**
     * True when b's bounds meet the region; a body without points (whose bounds are left
     * inverted by Body.updateBounds) counts by its position.
     */
    private boolean inRegion(Body b) {
        int[] r = region;
        // Inverted bounds: min x above max x.
        if (b.bounds[0] > b.bounds[2])
            return r[0] <= b.position.xComponent && b.position.xComponent <= r[2] &&
                r[1] <= b.position.yComponent && b.position.yComponent <= r[3];
        return Trig.overlaps(r, b.bounds);
    }

    /**
     * Movers joined by a constraint or joint fall asleep together: once one gets stuck, quiet
     * partners are put to sleep too (otherwise the constraint would wake it again at once).
     */
    private void settleGroups() {
        if (sleepSpeed2 == -1)
            return;
        boolean changed = true;
        // Repeats until nothing changes, so sleep spreads along chains: A stuck puts B to sleep,
        // then B puts C.
        while (changed) {
            changed = false;
            for (int k = 0; k < constraintCount; k++)
                changed |= settle(constraints[k].bodyA, constraints[k].bodyB) |
                    settle(constraints[k].bodyB, constraints[k].bodyA);
            for (int k = 0; k < jointCount; k++)
                if (joints[k].getMode() == 0)
                    changed |= settle(joints[k].bodyA, joints[k].bodyB) |
                        settle(joints[k].bodyB, joints[k].bodyA);
        }
    }

    private boolean settle(Body sleeper, Body other) {
        if (sleeper.getInvMass() == 0 || !((Mover) sleeper).isStuck() || other.getInvMass() == 0)
            return false;
        Mover m = (Mover) other;
        // contains guards the quiet index against a mover already removed.
        if (m.isStuck() || !contains(m) || !quiet[m.index])
            return false;
        m.setStuck();
        halt(m);
        return true;
    }

    /**
     * A mover that just fell asleep keeps no leftover motion.
     */
    private static void halt(Mover m) {
        m.getVelocity().setZero();
        m.setSpin(0);
    }

    /**
     * World points of mover i, rotated about its position.
     */
    private void buildPolygon(int i) {
        Mover m = movers[i];
        int n = m.shape.points.length;
        // Arrays only grow, so no allocation happens in the steady state.
        if (polyX[i] == null || polyX[i].length < n) {
            polyX[i] = new int[n];
            polyY[i] = new int[n];
        }
        toWorld(m, polyX[i], polyY[i]);
    }

    private static void toWorld(Body b, int[] xs, int[] ys) {
        Vec2[] p = b.shape.points;
        int[][] r = b.getRotation().matrix;
        for (int k = 0; k < p.length; k++) {
            long x = p[k].xComponent;
            long y = p[k].yComponent;
            if (b.rotated) {
                // Rotation entries are Q10 (1024 = 1), hence the shift by 10.
                xs[k] = (int) ((x * r[0][0] + y * r[0][1]) >> 10) + b.position.xComponent;
                ys[k] = (int) ((x * r[1][0] + y * r[1][1]) >> 10) + b.position.yComponent;
            } else {
                xs[k] = (int) x + b.position.xComponent;
                ys[k] = (int) y + b.position.yComponent;
            }
        }
    }

    private void scratchFor(Body b) {
        int n = b.shape.points.length;
        // One scratch pair shared by all static bodies: valid only until the next scratchFor.
        if (tmpX.length < n) {
            tmpX = new int[n];
            tmpY = new int[n];
        }
        toWorld(b, tmpX, tmpY);
    }

    /**
     * Broad and narrow phase: mover pairs and mover-actor pairs from the Renderer, and each
     * awake mover against the tiles under its bounds.
     */
    private void findContacts() {
        // The current points become last step's before being overwritten, for warm-starting.
        lastCount = pointCount;
        System.arraycopy(pointA, 0, lastA, 0, pointCount);
        System.arraycopy(pointB, 0, lastB, 0, pointCount);
        System.arraycopy(pointX, 0, lastX, 0, pointCount);
        System.arraycopy(pointY, 0, lastY, 0, pointCount);
        System.arraycopy(sumN, 0, lastN, 0, pointCount);
        System.arraycopy(sumT, 0, lastT, 0, pointCount);
        pointCount = 0;
        for (int i = 0; i < moverCount; i++) {
            Mover m = movers[i];
            int nm = m.shape.points.length;
            for (int j = i + 1; j < moverCount; j++) {
                // Pairs with both asleep are skipped; the awake one becomes a, as addContact
                // expects.
                if (!awake[i] && !awake[j] || !renderer.mayTouch(i, j))
                    continue;
                int ia = awake[i] ? i : j;
                int ib = ia == i ? j : i;
                Mover a = movers[ia];
                Mover b = movers[ib];
                if (!a.collidesWith(b) || !b.collidesWith(a))
                    continue;
                int n = collide(polyX[ia], polyY[ia], a.shape.points.length, polyX[ib],
                    polyY[ib], b.shape.points.length, -1, 0, 0, 0);
                addContact(a, b, ia, ib, n);
            }
            // Actors and terrain never move, so only awake movers test against them.
            if (!awake[i])
                continue;
            for (int k = 0; k < actorCount; k++) {
                StaticBody b = actors[k];
                if (!renderer.mayTouch(i, b.slot) || !m.collidesWith(b) || !b.collidesWith(m))
                    continue;
                scratchFor(b);
                int n = collide(polyX[i], polyY[i], nm, tmpX, tmpY, b.shape.points.length, -1,
                    0, 0, 0);
                addContact(m, b, i, -1, n);
            }
            collideTerrain(i);
        }
    }

    private void collideTerrain(int i) {
        if (tiles == null)
            return;
        Mover m = movers[i];
        int[] bb = m.bounds;
        int size = 1 << tileShift;
        // Tile range under the bounds, clamped to the map; for example tileShift 10 and x 5000
        // give tile 4.
        int x0 = Math.max(bb[0] >> tileShift, 0);
        int y0 = Math.max(bb[1] >> tileShift, 0);
        int x1 = Math.min(bb[2] >> tileShift, tiles.length - 1);
        int y1 = Math.min(bb[3] >> tileShift, tiles[0].length - 1);
        Vec2 v = m.getVelocity();
        // About the speed of a point at half the mover's extent from its spin; for example spin
        // 2^18 and extent 8192 give 1024.
        int turn = (int) ((long) Math.abs(m.getSpin()) * Math.max(bb[2] - bb[0], bb[3] - bb[1])
            >> 21);
        for (int tx = x0; tx <= x1; tx++)
            for (int ty = y0; ty <= y1; ty++) {
                int t = tiles[tx][ty];
                if (t < 0 || tileMask[tx][ty] == 0)
                    continue;
                StaticBody tile = templates[t];
                // One template is shared by all tiles of a type, so its position and bounds are
                // valid only for this tile.
                tile.position.setXY((tx << tileShift) + (size >> 1), (ty << tileShift) +
                    (size >> 1));
                tile.updateBounds();
                if (!m.collidesWith(tile) || !tile.collidesWith(m))
                    continue;
                scratchFor(tile);
                int n = collide(polyX[i], polyY[i], m.shape.points.length, tmpX, tmpY,
                    tile.shape.points.length, tileMask[tx][ty] & 0xFF, v.xComponent, v.yComponent,
                    CROSS_TOLERANCE + turn);
                addContact(m, tile, i, -1, n);
            }
    }

    /**
     * Separating-axis test between convex polygons a and b (world points, either winding; one
     * point is a point, two a segment). On contact it sets hitX/hitY to the Q10 normal from b to
     * a and returns up to two points on the incident body with their depths. With mask != -1,
     * b is a terrain tile: only its active edges (mask bits 0-3) may push, or a's edges where
     * the tile's deepest vertex is a solid corner (bits 4-7), and only if a was no more than
     * slack inside before its last move at velocity (vx, vy).
     */
    private int collide(int[] ax, int[] ay, int na, int[] bx, int[] by, int nb, int mask,
        int vx, int vy, int slack) {
        boolean onA = false;
        int best = Integer.MIN_VALUE;
        int edge = -1;
        int nx = 0;
        int ny = 0;
        for (int side = 0; side < 2; side++) {
            int[] px = side == 0 ? bx : ax;
            int[] py = side == 0 ? by : ay;
            int np = side == 0 ? nb : na;
            int[] qx = side == 0 ? ax : bx;
            int[] qy = side == 0 ? ay : by;
            int nq = side == 0 ? na : nb;
            // A single point has no edges and cannot give axes.
            if (np < 2 || nq < 1)
                continue;
            // sign makes every normal point outward whatever the winding.
            int sign = orientation(px, py, np);
            for (int e = 0; e < np; e++) {
                int f = (e + 1) % np;
                long ex = px[f] - px[e];
                long ey = py[f] - py[e];
                int len = Trig.length((int) ex, (int) ey);
                // Skipping zero-length edges avoids dividing by zero.
                if (len == 0)
                    continue;
                // Normal in Q10; for example edge (1024, 0) with sign 1 gives (0, -1024).
                int ux = (int) ((ey * sign << 10) / len);
                int uy = (int) ((-ex * sign << 10) / len);
                long min = Long.MAX_VALUE;
                int deepest = 0;
                for (int k = 0; k < nq; k++) {
                    long s = ((long) (qx[k] - px[e]) * ux + (long) (qy[k] - py[e]) * uy) >> 10;
                    if (s < min) {
                        min = s;
                        deepest = k;
                    }
                }
                // All points of the other polygon outside this edge: the polygons are apart,
                // whatever the masks say.
                if (min > 0)
                    return 0;
                int sep = (int) min;
                if (mask != -1) {
                    // before is the penetration before the last move; more than slack means the
                    // body came from inside, and the one-way edge does not push.
                    int along = (int) (((long) vx * ux + (long) vy * uy) >> 10);
                    int before = side == 0 ? along - sep : -along - sep;
                    // Tile edges use their own bit; a's edges use the corner bit of the tile
                    // vertex deepest inside them.
                    int bit = side == 0 ? 1 << e : 16 << deepest;
                    if (before > slack || (mask & bit) == 0)
                        continue;
                }
                // The largest separation is the axis of least overlap; the bias keeps b's edge as
                // reference when a's is barely better, so the choice does not flip between steps.
                if (edge < 0 || sep > best + (side == 1 ? REFERENCE_BIAS : 0)) {
                    best = sep;
                    edge = e;
                    onA = side == 1;
                    nx = ux;
                    ny = uy;
                }
            }
        }
        // Every axis was masked out, so the tile does not push.
        if (edge < 0)
            return 0;
        return clip(onA ? ax : bx, onA ? ay : by, onA ? na : nb, edge, nx, ny,
            onA ? bx : ax, onA ? by : ay, onA ? nb : na, onA);
    }

    /**
     * 1 for a polygon wound like the terrain templates (positive cross products), else -1.
     */
    private static int orientation(int[] x, int[] y, int n) {
        long area = 0;
        for (int k = 1; k + 1 < n; k++)
            area += (long) (x[k] - x[0]) * (y[k + 1] - y[0]) -
                (long) (y[k] - y[0]) * (x[k + 1] - x[0]);
        return area >= 0 ? 1 : -1;
    }

    /**
     * Builds the contact points: the incident edge of polygon i (the one facing the reference
     * edge e of polygon r, outward normal (nx, ny)) clipped to the reference edge's extent.
     */
    private int clip(int[] rx, int[] ry, int nr, int e, int nx, int ny, int[] ix, int[] iy,
        int ni, boolean flip) {
        int r1x = rx[e];
        int r1y = ry[e];
        int dx = rx[(e + 1) % nr] - r1x;
        int dy = ry[(e + 1) % nr] - r1y;
        int len = Trig.length(dx, dy);
        long min = Long.MAX_VALUE;
        int k = 0;
        for (int j = 0; j < ni; j++) {
            // Incident vertex: the one deepest along the reference normal (Q10-scaled distance).
            long s = (long) (ix[j] - r1x) * nx + (long) (iy[j] - r1y) * ny;
            if (s < min) {
                min = s;
                k = j;
            }
        }
        // Normal from b to a whichever side gave the reference edge.
        hitX = flip ? -nx : nx;
        hitY = flip ? -ny : ny;
        int count = 0;
        if (ni > 1) {
            int prev = (k + ni - 1) % ni;
            int next = (k + 1) % ni;
            // the neighbour edge more nearly perpendicular to the normal faces the reference
            int j = facing(ix, iy, k, next, nx, ny) <= facing(ix, iy, k, prev, nx, ny) ? next : prev;
            // Parameters along the reference edge scaled by its length, so 0..len² spans the edge.
            long u1 = (long) (ix[k] - r1x) * dx + (long) (iy[k] - r1y) * dy;
            long u2 = (long) (ix[j] - r1x) * dx + (long) (iy[j] - r1y) * dy;
            long end = (long) len * len;
            count = clipEnd(ix[k], iy[k], u1, ix[j], iy[j], u2, end, r1x, r1y, nx, ny, 0);
            count = clipEnd(ix[j], iy[j], u2, ix[k], iy[k], u1, end, r1x, r1y, nx, ny, count);
        }
        // Fallback to the deepest vertex alone: the incident body is a point, or neither clipped
        // point was kept.
        if (count == 0) {
            hitPX[0] = ix[k];
            hitPY[0] = iy[k];
            hitDepth[0] = (int) (-min >> 10);
            count = 1;
        }
        return count;
    }

    /**
     * |d.n| / |d| scaled by 1024 for the edge from point k to point j.
     */
    private static long facing(int[] x, int[] y, int k, int j, int nx, int ny) {
        int dx = x[j] - x[k];
        int dy = y[j] - y[k];
        int len = Trig.length(dx, dy);
        if (len == 0)
            return Long.MAX_VALUE;
        // A zero-length neighbour edge is never chosen.
        return Math.abs((long) dx * nx + (long) dy * ny) / len;
    }

    /**
     * Moves point p (parameter u along the reference edge, 0..end) toward q until it lies
     * within the edge's extent, and stores it if it is inside the reference polygon.
     */
    private int clipEnd(int px, int py, long u, int qx, int qy, long uq, long end, int r1x,
        int r1y, int nx, int ny, int count) {
        long limit = u < 0 ? 0 : u > end ? end : u;
        if (limit != u) {
            // Both ends beyond the same end of the edge: the segment misses it.
            if (uq < 0 && u < 0 || uq > end && u > end)
                return count;
            // Interpolates toward q up to the edge end.
            px += (int) ((long) (qx - px) * (limit - u) / (uq - u));
            py += (int) ((long) (qy - py) * (limit - u) / (uq - u));
        }
        long s = ((long) (px - r1x) * nx + (long) (py - r1y) * ny) >> 10;
        // Points up to MARGIN outside are kept with negative depth, a gap the solver may close but
        // not cross.
        if (s > MARGIN)
            return count;
        hitPX[count] = px;
        hitPY[count] = py;
        hitDepth[count] = (int) -s;
        return count + 1;
    }

    /**
     * Runs the contact callbacks for count points found between a (moving) and b, and stores
     * the points for the solver. ia and ib are mover indices, -1 for static bodies.
     */
    private void addContact(Body a, Body b, int ia, int ib, int count) {
        if (count == 0)
            return;
        boolean okA = a.canCollideAt(b, hitX, hitY);
        boolean okB = b.canCollideAt(a, -hitX, -hitY);
        if (!okA || !okB)
            return;
        a.onTouch();
        b.onTouch();
        boolean da = ia >= 0 && awake[ia];
        boolean db = ib >= 0 && awake[ib];
        // A sleeping mover hit faster than 512 units per step (WAKE_SPEED2 is 512²) wakes up.
        if (ib >= 0 && !db && inRegion[ib] && b.getInvMass() > 0) {
            // a sleeping mover hit hard enough wakes up; otherwise it stands still like a wall
            long dx = a.getVelocity().xComponent - b.getVelocity().xComponent;
            long dy = a.getVelocity().yComponent - b.getVelocity().yComponent;
            if (dx * dx + dy * dy > WAKE_SPEED2) {
                ((Mover) b).reset();
                awake[ib] = db = true;
            }
        }
        if (!da && !db)
            return;
        // Stops at MAX_POINTS; the rest of this step's points are lost.
        for (int k = 0; k < count && pointCount < MAX_POINTS; k++) {
            int p = pointCount++;
            pointA[p] = a;
            pointB[p] = b;
            dynA[p] = da;
            dynB[p] = db;
            normalX[p] = hitX;
            normalY[p] = hitY;
            armAX[p] = hitPX[k] - a.position.xComponent;
            armAY[p] = hitPY[k] - a.position.yComponent;
            armBX[p] = hitPX[k] - b.position.xComponent;
            armBY[p] = hitPY[k] - b.position.yComponent;
            depth[p] = hitDepth[k];
            invMassN[p] = pointInvMass(p, hitX, hitY);
            invMassT[p] = pointInvMass(p, -hitY, hitX);
            int vn = relativeSpeed(p, hitX, hitY);
            if (hitDepth[k] < 0)
                bounce[p] = hitDepth[k];
            else
                bounce[p] = vn < -BOUNCE_SPEED ? (int) ((long) -vn * RESTITUTION >> 10) : 0;
            pointX[p] = hitPX[k];
            pointY[p] = hitPY[k];
            sumN[p] = sumT[p] = 0;
            // A match needs the same bodies in the same order and a point within MATCH (x plus y
            // distance).
            for (int q = 0; q < lastCount; q++)
                if (lastA[q] == a && lastB[q] == b && Math.abs(lastX[q] - pointX[p]) +
                    Math.abs(lastY[q] - pointY[p]) < MATCH) {
                    sumN[p] = lastN[q];
                    sumT[p] = lastT[q];
                    break;
                }
        }
    }

    private long pointInvMass(int p, int ux, int uy) {
        long invMass = 0;
        if (dynA[p])
            invMass += inverseMass(pointA[p], armAX[p], armAY[p], ux, uy);
        if (dynB[p])
            invMass += inverseMass(pointB[p], armBX[p], armBY[p], ux, uy);
        return invMass;
    }

    /**
     * Speed of a's point relative to b's along unit (ux, uy); positive means separating along
     * the normal. A body held still in this contact counts as not moving.
     */
    private int relativeSpeed(int p, int ux, int uy) {
        return (dynA[p] ? pointVelocity(pointA[p], armAX[p], armAY[p], ux, uy) : 0) -
            (dynB[p] ? pointVelocity(pointB[p], armBX[p], armBY[p], ux, uy) : 0);
    }

    /**
     * One sequential-impulse pass on a contact point: the accumulated normal impulse stays
     * non-negative and the friction impulse within FRICTION times it.
     */
    private void solvePoint(int p) {
        int nx = normalX[p];
        int ny = normalY[p];
        if (invMassN[p] > 0) {
            long vn = relativeSpeed(p, nx, ny);
            // invMassN carries the 2^30 scale, so the shift by 30 gives impulse units.
            long lambda = ((bounce[p] - vn) << 30) / invMassN[p];
            // Accumulated impulse cannot go below 0: contacts push, never pull.
            long total = Math.max(sumN[p] + lambda, 0);
            lambda = total - sumN[p];
            sumN[p] = total;
            push(p, lambda, nx, ny);
        }
        if (invMassT[p] > 0) {
            long vt = relativeSpeed(p, -ny, nx);
            long lambda = (-vt << 30) / invMassT[p];
            // Friction is bounded by FRICTION times the current normal impulse, so it is 0 when
            // the normal impulse is 0.
            long limit = sumN[p] * FRICTION >> 10;
            long total = Math.max(-limit, Math.min(limit, sumT[p] + lambda));
            lambda = total - sumT[p];
            sumT[p] = total;
            push(p, lambda, -ny, nx);
        }
    }

    private void push(int p, long lambda, int ux, int uy) {
        // Division truncates toward zero, so pushes of either sign are treated alike.
        long jx = lambda * ux / 1024;
        long jy = lambda * uy / 1024;
        if (dynA[p])
            applyImpulse(pointA[p], armAX[p], armAY[p], jx, jy);
        if (dynB[p])
            applyImpulse(pointB[p], armBX[p], armBY[p], -jx, -jy);
    }

    /**
     * Positional correction: pushes overlapping bodies apart along the contact normals by a part
     * of the overlap beyond SLOP, shared by inverse mass. Each point sees the corrections already
     * given to its bodies, so several points on one body do not add up.
     */
    private void separate() {
        for (int i = 0; i < moverCount; i++)
            shiftX[i] = shiftY[i] = 0;
        for (int p = 0; p < pointCount; p++) {
            int ia = dynA[p] ? ((Mover) pointA[p]).index : -1;
            int ib = dynB[p] ? ((Mover) pointB[p]).index : -1;
            long sx = (ia >= 0 ? shiftX[ia] : 0) - (ib >= 0 ? shiftX[ib] : 0);
            long sy = (ia >= 0 ? shiftY[ia] : 0) - (ib >= 0 ? shiftY[ib] : 0);
            // Depth left after shifts already given to these bodies, minus SLOP; for example 1280
            // - 0 - 256 = 1024, of which 614 is removed.
            long left = depth[p] - ((sx * normalX[p] + sy * normalY[p]) >> 10) - SLOP;
            if (left <= 0)
                continue;
            long amount = left * CORRECTION >> 10;
            long ma = ia >= 0 ? pointA[p].getInvMass() : 0;
            long mb = ib >= 0 ? pointB[p].getInvMass() : 0;
            if (ma + mb == 0)
                continue;
            if (ia >= 0) {
                // Shared by inverse mass: against a static body the mover takes the whole amount.
                long share = amount * ma / (ma + mb);
                shiftX[ia] += (int) (share * normalX[p] >> 10);
                shiftY[ia] += (int) (share * normalY[p] >> 10);
            }
            if (ib >= 0) {
                long share = amount * mb / (ma + mb);
                shiftX[ib] -= (int) (share * normalX[p] >> 10);
                shiftY[ib] -= (int) (share * normalY[p] >> 10);
            }
        }
        for (int i = 0; i < moverCount; i++)
            if (shiftX[i] != 0 || shiftY[i] != 0) {
                // Bodies moved here need refresh to update their bounds.
                movers[i].position.add(shiftX[i], shiftY[i]);
                movers[i].refresh();
            }
    }

    /**
     * Velocity along unit (ux, uy) of the point of b at offset (rx, ry) from its position.
     */
    static int pointVelocity(Body b, int rx, int ry, int ux, int uy) {
        Vec2 v = b.getVelocity();
        int spin = b.getSpin();
        // Spin is scaled by 2^20: point velocity is v + spin × r.
        long vx = v.xComponent - ((long) ry * spin >> 20);
        long vy = v.yComponent + ((long) rx * spin >> 20);
        return (int) ((vx * ux + vy * uy) >> 10);
    }

    /**
     * How fast (2^30 = 1 unit per step per impulse unit) the point of b at offset (rx, ry)
     * answers an impulse along unit (ux, uy), turning included; 0 for bodies that never move.
     */
    static long inverseMass(Body b, int rx, int ry, int ux, int uy) {
        int im = b.getInvMass();
        if (im == 0)
            return 0;
        long c = ((long) rx * uy - (long) ry * ux) >> 10;
        // im plus (r × n)² times inverse inertia, the usual effective inverse mass along n.
        return im + (((c * c) >> 10) * b.getInvInertia() >> 10);
    }

    /**
     * Applies impulse (jx, jy) at offset (rx, ry) from b's position as PairConstraint does:
     * velocity by J*invMass>>30, spin by ((r x J)>>10)*invInertia>>20, but rounded to nearest so
     * that many small impulses do not drift. Static bodies ignore it.
     */
    static void applyImpulse(Body b, int rx, int ry, long jx, long jy) {
        int im = b.getInvMass();
        if (im == 0)
            return;
        Mover m = (Mover) b;
        Vec2 v = m.getVelocity();
        // Adding 2^29 before shifting by 30 rounds to nearest.
        v.xComponent += (int) ((jx * im + (1L << 29)) >> 30);
        v.yComponent += (int) ((jy * im + (1L << 29)) >> 30);
        int invInertia = m.getInvInertia();
        // With inverse inertia 0 the body never turns.
        if (invInertia > 0)
            m.setSpin(m.getSpin() +
                (int) ((((rx * jy - ry * jx) >> 10) * invInertia + (1L << 19)) >> 20));
    }
}
