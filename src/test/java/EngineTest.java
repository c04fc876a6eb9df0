/*
 * Exercises the physics Engine directly, without the MIDlet. Each test builds a map with at most
 * one tile, drops square Movers into it, steps the world and checks contacts, angle limits and
 * joint lengths; the last test checks Trig's fixed-point angle folding. build must run before box,
 * since box initialises each Mover against the current world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest {
    /**
     * One tile is 1 << 15 units, matching the shift 15 passed to Engine.init.
     */
    private static final int TILE = 32768;
    /** Edge flags of the quad tile types 0-9, as GameController sets them. */
    private static final String FLAGS = "TFFF TFFT TTFF FTFF FFFT FFTF TFTT TFTF TTTF TTTT";

    private Engine world;

    /** A world like the game's, cols x rows tiles, with tile (tx, ty) of the given type. */
    private void build(int cols, int rows, int tx, int ty, int type, int gravity) {
        world = new Engine();
        world.configure((byte) 0, 204, 164709, 40);
        world.setGravity(new Vec2(0, gravity));
        // init takes the tile shift and the world size in units, cols << 15 by rows << 15.
        world.init(15, cols << 15, rows << 15, 64, 64, 32, 32);
        Vec2[] quad = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 16), new Vec2(-16, 16)};
        Trig.preparePoints(quad);
        StaticBody[] templates = new StaticBody[10];
        boolean[][] edges = new boolean[10][4];
        boolean[] corners = new boolean[10];
        // There are ten templates, one per tile type, each a square shape on layer 3 while the
        // boxes go on layer 2; addTerrain picks a template for each cell by its type.
        for (int t = 0; t < 10; t++) {
            templates[t] = new StaticBody();
            templates[t].layer = 3;
            templates[t].open(world, new Shape(quad, false));
            for (int e = 0; e < 4; e++)
                edges[t][e] = FLAGS.charAt(t * 5 + e) == 'T';
            corners[t] = "FTTFFFTFTT".charAt(t) == 'T';
        }
        byte[][] map = new byte[cols][rows];
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++)
                map[x][y] = -1;
        map[tx][ty] = (byte) type;
        world.addTerrain(TILE, map, templates, edges, corners);
    }

    private Mover box(Mover m, int half, int x, int y) {
        Vec2[] p = {new Vec2(-half, -half), new Vec2(half, -half), new Vec2(half, half),
            new Vec2(-half, half)};
        // half is a half size, so 8192 gives a square 16384 units across, half a tile.
        m.init(world, new Shape(p, true), 1024, 512, 1024, true);
        m.layer = 2;
        m.place(new Vec2(x, y), 0);
        return m;
    }

    private void run(int steps) {
        for (int i = 0; i < steps; i++)
            world.step();
    }

    private static int distance(Vec2 a, Vec2 b) {
        return Trig.length(b.xComponent - a.xComponent, b.yComponent - a.yComponent);
    }

    @Test
    public void fallsOntoSolidTileAndSleepsThere() {
        build(3, 4, 1, 3, 9, 100000);
        int top = 3 * TILE;
        Mover m = box(new Mover(), 8192, TILE + TILE / 2, TILE / 2);
        int deepest = 0;
        for (int i = 0; i < 300; i++) {
            world.step();
            // bounds[3] minus the tile's top is how far the box has sunk past it; the deepest
            // value over all steps must stay under 4096.
            deepest = Math.max(deepest, m.bounds[3] - top);
        }
        assertTrue("sank " + deepest, deepest < 4096);
        // The tile's top is 3 * 32768 = 98304, so a box of half size 8192 rests with its centre at
        // 90112.
        assertEquals(top - 8192, m.position.yComponent, 1024);
        assertEquals(TILE + TILE / 2, m.position.xComponent, 1024);
        assertTrue(m.isStuck());
        int y = m.position.yComponent;
        run(10);
        assertEquals(y, m.position.yComponent);
    }

    @Test
    public void onlySolidEdgesCrossedFromOutsideCollide() {
        // type 0 has only its top edge solid; a body sliding in through the open left side just
        // under that edge must not be thrown onto it, and leaves through the open right side
        build(6, 4, 2, 2, 0, 0);
        // y = 69632 puts the box (61440 to 77824) across the tile's top edge at 65536. It enters
        // overlapping the tile, and 100 steps at 1500 carry it past the tile's right side at
        // 98304.
        int y = 2 * TILE + 4096;
        Mover m = box(new Mover(), 8192, TILE / 2, y);
        m.getVelocity().setXY(1500, 0);
        run(100);
        assertTrue(m.bounds[0] > 3 * TILE);
        assertEquals(y, m.position.yComponent, 64);
    }

    @Test
    public void moversBounceApart() {
        build(8, 4, 0, 0, -1, 0);
        Mover a = box(new Mover(), 8192, 2 * TILE, 2 * TILE);
        Mover b = box(new Mover(), 8192, 5 * TILE, 2 * TILE);
        a.getVelocity().setXY(3000, 0);
        b.getVelocity().setXY(-3000, 0);
        // The boxes start 98304 apart and close at 6000 a step, so they meet after about 14 of the
        // 40 steps. They must end moving apart at more than 300 each, with their centres more than
        // two half sizes apart.
        run(40);
        assertTrue(a.getVelocity().xComponent < -300 && b.getVelocity().xComponent > 300);
        assertTrue(b.position.xComponent - a.position.xComponent > 2 * 8192);
    }

    @Test
    public void angleLimitsHoldJoinedBodies() {
        build(8, 8, 0, 0, -1, 0);
        Mover a = box(new Mover(), 8192, 4 * TILE, 4 * TILE);
        Mover b = box(new Mover(), 8192, 4 * TILE + 16384, 4 * TILE);
        // The anchors, +8192 on a and -8192 on b, coincide at the start because the centres are
        // 16384 apart; ±314572 bounds the relative heading.
        PairConstraint c = new PairConstraint(a, b, new Vec2(8192, 0), new Vec2(-8192, 0),
            -314572, 314572);
        world.addConstraint(c);
        b.setSpin(60000);
        int worst = 0;
        for (int i = 0; i < 100; i++) {
            world.step();
            worst = Math.max(worst, Math.abs(Trig.angleDiff(a.getHeading(), b.getHeading())));
        }
        // A spin of 60000 on b may overshoot the limit by less than 120000, and the two anchors
        // must stay within 2048 of each other.
        assertTrue("angle " + worst, worst < 314572 + 120000);
        assertTrue(distance(c.getWorldAnchorA(), c.getWorldAnchorB()) < 2048);
    }

    @Test
    public void jointPullsToItsLength() {
        build(8, 8, 0, 0, -1, 0);
        StaticBody hook = new StaticBody();
        hook.open(world, null);
        hook.place(new Vec2(2 * TILE, 4 * TILE), 0);
        Mover m = box(new Mover(), 8192, 6 * TILE, 4 * TILE);
        // The hook has no shape. The box's anchor starts at 196608 - 8192 = 188416, which is
        // 122880 from the hook, and it must be pulled to length 20480, then to 61440 after
        // setLength.
        Joint j = new Joint(hook, m, new Vec2(0, 0), new Vec2(-8192, 0), 33792, 71680, 20480);
        world.addJoint(j);
        run(150);
        assertEquals(20480, distance(j.getAnchorA(), j.getAnchorB()), 1024);
        j.setLength(61440);
        run(150);
        assertEquals(61440, distance(j.getAnchorA(), j.getAnchorB()), 1024);
    }

    @Test
    public void refusedContactLetsBodiesPass() {
        build(3, 6, 1, 2, 9, 100000);
        final boolean[] asked = new boolean[1];
        Mover m = box(new Mover() {
            // Refusing every contact lets the box fall through the solid tile, and asked shows
            // that the engine consulted the override.
            protected boolean canCollideAt(Body other, int nx, int ny) {
                asked[0] = true;
                return false;
            }
        }, 8192, TILE + TILE / 2, TILE / 2);
        run(120);
        assertTrue(asked[0]);
        // The box must be past 3 * TILE, the lower side of tile row 2.
        assertTrue(m.bounds[1] > 3 * TILE);
    }

    @Test
    public void trigFoldsAngles() {
        // A full turn is 6588397 units: -1 folds to 6588396, and three turns plus 5 fold to 5.
        assertEquals(6588396, Trig.normalize(-1));
        assertEquals(5, Trig.normalize(6588397 * 3 + 5));
        // angleDiff goes the shorter way round, so from -100 (folded to 6588297) to 100 is 200,
        // and the reverse is -200.
        assertEquals(200, Trig.angleDiff(6588397 - 100, 100));
        assertEquals(-200, Trig.angleDiff(100, 6588397 - 100));
        // Sines are fixed point with 1024 as one. A quarter turn, 1647099, sets matrix[1][0] to
        // 1024 and converts to 90 * 1024 degrees within 2.
        assertEquals(1024, Trig.sines[Trig.sines.length - 1]);
        Rotation r = new Rotation();
        r.setAngle(1647099);
        assertEquals(1024, r.matrix[1][0]);
        assertEquals(90 * 1024, Trig.toDegrees(1647099), 2);
    }
}
