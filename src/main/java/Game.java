import javax.microedition.lcdui.Graphics;

/**
 * The player's dummy: the Unit parts that "/vo" shapes (6 the torso, 7 the head, 9 the arm, 12
 * the leg), joined at the torso. Mode 0 holds it still in the air, 1 carries it along the
 * level's path, 5 leaves it hanging from the hook and 4 lets it fly free and score. It counts the
 * stats of a run from what the parts report.
 */
public final class Game {

    /**
     * The values of the pickups, kinds 37, 38 and 39.
     */
    public static int[] pickupValues;

    /**
     * Below this squared speed of the torso, in units per step, the dummy counts as still.
     */
    private static final int STILL = 200 * 200;

    /**
     * The parts by kind; kinds without shape data stay null.
     */
    public Unit[] units = new Unit[15];
    public byte mode;
    /**
     * On a path: 1 while it runs, 2 once it has ended.
     */
    public int subState;
    /**
     * Steps the dummy has kept moving; 0 while it is still.
     */
    public int stepCount;

    // What the parts report.
    public boolean bossDefeated;
    public int damageDealt;
    public boolean hitOnce;
    public int bonusCount;
    public int coreHitCount;
    /**
     * Steps since a part last struck something; Unit sets it back to 0.
     */
    public int stepsSinceHit;
    /**
     * The value of the pickups taken.
     */
    public int pickupValue;

    // The stats of the run, counted while the dummy flies free.
    /**
     * Steps in flight, divided by four.
     */
    public int time;
    /**
     * Times it struck something after at least 10 steps in the air.
     */
    public int jumps;
    /**
     * Scoring hits.
     */
    public int hits;
    /**
     * The largest single hit.
     */
    public int lives;
    /**
     * Pickups taken.
     */
    public int coins;
    /**
     * Hits on a core (Unit counts them as coreHitCount).
     */
    public int ammo;
    /**
     * The farthest it got from where it was let go, in pixels.
     */
    public int gems;

    private GameController controller;
    /**
     * One joint per part except the first in loadOrder, the torso, which every other part hangs
     * from.
     */
    private PairConstraint[] joints = new PairConstraint[Unit.loadOrder.length - 1];
    private int[] bounds = new int[4];
    private int flightSteps;
    private int lastDamage;
    private int lastPickupValue;
    private int lastStepsSinceHit;
    private int startX;
    private int[][] path;
    private int pathStep;
    private Vec2 pathOrigin = new Vec2();
    private Vec2 pathPoint = new Vec2();

    public static void init() {
        pickupValues = new int[] {100, 250, 500};
    }

    /**
     * Builds the parts at position, parents first, and joins each to the torso.
     */
    public Game(GameController controller, Vec2 position) {
        this.controller = controller;
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            byte kind = Unit.loadOrder[i];
            units[kind] = new Unit(controller, this, kind, position);
            if (i > 0) {
                // Parts are made in loadOrder, so the parent this joint needs is already built
                // when the child is.
                joints[i - 1] = Unit.createJoint(units[Unit.parentOf[kind]], units[kind]);
                controller.world.addConstraint(joints[i - 1]);
            }
        }
        updateBounds();
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Builds one leg of a path to (x, y) from (fromX, fromY), at speed (units per step, 10
     * fraction bits), starting at step start: {the step it ends at, x, y}.
     */
    public static int[] computeSegment(int x, int y, int fromX, int fromY, int speed, int start) {
        // The length is shifted up by 10 bits before dividing by a speed with 10 fraction bits,
        // which gives whole steps. For example, a length of 5000 at speed 2048 (2.0) takes 2560000
        // / 2048 = 2500 steps. The long keeps the shift from overflowing. The minimum of one step
        // keeps each leg's span above zero, which followPath divides by.
        int steps = (int)(((long)Trig.length(x - fromX, y - fromY) << 10) / speed);
        return new int[] {start + (steps < 1 ? 1 : steps), x, y};
    }

    /**
     * Carries the dummy once along segments from where it is now; every level's path runs the
     * same way, whatever its pathMode byte.
     */
    public void setPath(byte pathMode, int[][] segments) {
        path = segments;
        pathStep = 0;
        pathOrigin.set(getPosition());
        subState = 1;
        mode = 1;
    }

    public Vec2 getPosition() {
        return units[6].position;
    }

    public int[] getBounds() {
        return bounds;
    }

    private void updateBounds() {
        // Starting from the extremes lets the first part's box replace them outright.
        bounds[0] = bounds[1] = Integer.MAX_VALUE;
        bounds[2] = bounds[3] = Integer.MIN_VALUE;
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            int[] b = units[Unit.loadOrder[i]].getBounds();
            bounds[0] = Math.min(bounds[0], b[0]);
            bounds[1] = Math.min(bounds[1], b[1]);
            bounds[2] = Math.max(bounds[2], b[2]);
            bounds[3] = Math.max(bounds[3], b[3]);
        }
    }

    /**
     * Before the world steps: carried along the path in mode 1, held still in mode 0 and at the
     * path's end.
     */
    public void preUpdate() {
        // Mode 1 with subState 2 falls through to resetForces, so the dummy stays put at the
        // path's end. Modes 4 and 5 are left to the world.
        if (mode == 1 && subState == 1) {
            followPath();
        } else if (mode == 0 || mode == 1) {
            resetForces();
        }
    }

    /**
     * Gives every part the velocity that brings the torso to the path's next point.
     */
    private void followPath() {
        // Past the last leg's end step the path is over. The parts are stopped here so they do not
        // drift on with the last velocity.
        if (++pathStep > path[path.length - 1][0]) {
            subState = 2;
            resetForces();
            return;
        }
        int i = 1;
        // This finds the first leg whose end step is not yet passed. Since pathStep never exceeds
        // the last end step here, the loop stays inside the array.
        while (path[i][0] < pathStep) {
            i++;
        }
        int[] from = path[i - 1];
        int[] to = path[i];
        int done = pathStep - from[0];
        int span = to[0] - from[0];
        // The point is interpolated linearly between the two ends. For example, from {0, 0, 0} to
        // {10, 1000, 0} at pathStep 4, x is 1000 * 4 / 10 = 400.
        pathPoint.setXY(from[1] + (int)((long)(to[1] - from[1]) * done / span),
                        from[2] + (int)((long)(to[2] - from[2]) * done / span));
        // Path points are offsets from where the dummy stood when setPath ran.
        pathPoint.add(pathOrigin);
        // The velocity becomes the gap left between the torso and the point. All parts get the
        // same velocity, so the dummy moves as one piece.
        pathPoint.subtract(getPosition());
        for (int k = 0; k < Unit.loadOrder.length; k++) {
            units[Unit.loadOrder[k]].getVelocity().set(pathPoint);
            units[Unit.loadOrder[k]].setSpin(0);
        }
    }

    /**
     * After the world steps: the parts follow each other and the stats of the run are counted.
     */
    public void update() {
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            units[Unit.loadOrder[i]].applyState();
        }
        updateBounds();
        // Comparing squared lengths avoids a square root.
        if (units[6].getVelocity().lengthSquared() > STILL) {
            stepCount++;
        } else {
            stepCount = 0;
        }
        if (mode != 4) {
            // Until the dummy flies free this keeps tracking it, so it holds the launch spot once
            // mode 4 begins.
            startX = getPosition().xComponent;
            return;
        }
        // For example, after 10 steps in flight time is 2.
        time = ++flightSteps / 4;
        if (damageDealt > lastDamage) {
            hits++;
            // Only the growth since the last step counts as one hit, and the largest such growth
            // is kept.
            lives = Math.max(lives, damageDealt - lastDamage);
            lastDamage = damageDealt;
        }
        if (pickupValue > lastPickupValue) {
            coins++;
            lastPickupValue = pickupValue;
        }
        // Unit resets stepsSinceHit to 0 during the world step. postUpdate runs after this and
        // copies the counter into lastStepsSinceHit, so a drop here means a strike happened this
        // step.
        if (stepsSinceHit < lastStepsSinceHit && lastStepsSinceHit >= 10) {
            jumps++;
        }
        ammo = coreHitCount;
        // For example, 4096 units from the launch spot is 4096 >> 11 = 2 pixels.
        gems = Math.max(gems, Math.abs(getPosition().xComponent - startX) >> 11);
    }

    /**
     * Runs every step, in the world's bounds or not: the parts' hit cooldowns count down.
     */
    public void postUpdate() {
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            units[Unit.loadOrder[i]].tickCooldown();
        }
        // This snapshot is what update compares against on the next step.
        lastStepsSinceHit = ++stepsSinceHit;
    }

    /**
     * Damage dealt plus the value of the pickups taken.
     */
    public int getScore() {
        return damageDealt + pickupValue;
    }

    /**
     * Stops every part.
     */
    public void resetForces() {
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            units[Unit.loadOrder[i]].getVelocity().setZero();
            units[Unit.loadOrder[i]].setSpin(0);
        }
    }

    public void resetState() {
        for (int i = 0; i < Unit.loadOrder.length; i++) {
            units[Unit.loadOrder[i]].resetState();
        }
    }

    /**
     * Whether c is one of the joints between the dummy's parts.
     */
    public boolean isAttached(PairConstraint c) {
        for (int i = 0; i < joints.length; i++) {
            if (joints[i] == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limbs first, so the torso and the head are drawn over them.
     */
    public void paint(Graphics g) {
        units[12].draw(g);
        units[9].draw(g);
        units[6].draw(g);
        units[7].draw(g);
    }
}
