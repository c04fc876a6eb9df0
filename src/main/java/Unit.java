/*
 * Represents one jointed segment of a figure built from 15 kinds, where each kind indexes shared
 * static tables (scale, radius, mass, outline, draw shapes, attachment offsets, joint values,
 * damage factor) that loadData fills once from a stream. Segments form a tree through parentOf
 * with kind 6 as its root: the constructor uses fillChain to place a new unit relative to its
 * ancestors, and createJoint links a parent and child with a PairConstraint. During play,
 * canCollideAt turns fast impacts into damage, floating score text and banners, and counts
 * pickups, while draw flashes a unit after a scoring hit. setMirrored flips the shared static
 * geometry in place, so the flip affects every unit at once. save and load write and read
 * position, heading, velocity and spin.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Mover
{
    /**
     * Per-kind scale handed to init; this table and the two below are indexed by kind 0..14,
     * matching the 15 slots loadData allocates.
     */
    private static final int[] unitScales =
    {
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024,
        1024
    };

    /**
     * Per-kind radius for init; kinds 7 and 9 get 102, the rest 512.
     */
    private static final int[] unitRadii =
    {
        512,
        512,
        512,
        512,
        512,
        512,
        512,
        102,
        512,
        102,
        512,
        512,
        512,
        512,
        512
    };

    /**
     * Per-kind mass for init; kinds 5, 7 and 11 get 204, the rest 1024.
     */
    private static final int[] unitMasses =
    {
        1024,
        1024,
        1024,
        1024,
        1024,
        204,
        1024,
        204,
        1024,
        1024,
        1024,
        204,
        1024,
        1024,
        1024
    };

    /**
     * Tracks whether the shared static geometry is currently flipped in X; setMirrored compares
     * against it so a flip is never applied twice.
     */
    private static boolean mirrored = false;
    /**
     * One temporary vector shared by every unit and the static methods. fillChain finishes its
     * recursive call on the parent before writing scratch, so the parent's use of it is over by
     * then.
     */
    private static Vec2 scratch = new Vec2();

    static
    {
        int[] lengths =
        {
            85,
            90,
            90,
            95,
            85,
            90,
            270,
            270,
            270,
            95,
            85,
            90,
            85,
            90,
            90
        };
    }

    /**
     * Parent kind of each kind, forming a tree rooted at kind 6 (marked -1). For example, kind 2
     * hangs from 1, which hangs from 0, which hangs from 6; kind 8 hangs from 7.
     */
    public static final byte[] parentOf =
    {
        6,
        0,
        1,
        6,
        3,
        4,
        -1,
        6,
        7,
        6,
        9,
        10,
        6,
        12,
        13
    };

    /**
     * Kinds whose data loadData reads from the stream, in this sequence; the reads are back to
     * back, so this order must match the stream layout.
     */
    public static final byte[] loadOrder =
    {
        6,
        7,
        9,
        12
    };

    private byte kind;
    /**
     * Set to 1 only for kind 8 at construction; while it is 1, applyState glues the unit to unit
     * 7, and resetState clears it.
     */
    private byte autoTrigger;
    private static Shape[] bodies;
    private static int[][][][] shapes;
    private static int[][] jointData;
    private static Vec2[][] shapeOffsets;
    public Vec2 offset;
    private GameController controller;
    /**
     * Set to 2 by a scoring hit; draw uses the flash colour while it is positive and counts it
     * down once per draw.
     */
    private int flashTimer;
    /**
     * Set to 30 after each non-pickup contact while scoring is active, and lowered by
     * tickCooldown; while it is nonzero, no contact can score.
     */
    private int cooldown;
    /**
     * Damage multiplier per kind, filled by loadData; 0 means the kind never scores.
     */
    private static int[] damageFactors;
    public Game game;

    /**
     * Per-creature-kind damage multipliers in percent, since hitDamage is later divided by 100:
     * 200 doubles the damage and 50 halves it.
     */
    private static int crateScale = 200;
    private static int weightScale = 250;
    private static int spikesScale = 350;
    private static int ballScale = 100;
    private static int platformScale = 50;
    private static int bumperScale = 50;

    public final void draw(Graphics g)
    {
        updateDrawPosition();
        int color = (flashTimer > 0) ? 0xffb02900 : 0xffffffff;
        controller.drawShapes(g, shapes[kind], getDrawPosition(),
            getDrawHeading(), color);

        // Counted down after drawing, so a value of 2 gives two flash-coloured frames.
        if (flashTimer > 0)
            --flashTimer;
    }

    public final void tickCooldown()
    {
        if (cooldown > 0)
            --cooldown;
    }

    public final void applyState()
    {
        // Places this unit so that its attachment point 0 lands on unit 7's position under unit
        // 7's rotation, and copies unit 7's spin, velocity and heading. For example, offset (0,
        // 100) with no rotation puts it at unit 7's position minus (0, 100).
        if (autoTrigger == 1)
        {
            setSpin(game.units[7].getSpin());
            getVelocity().set(game.units[7].getVelocity());
            scratch.setNegated(shapeOffsets[kind][0]);
            scratch.transformShifted(game.units[7].getRotation());
            scratch.add(game.units[7].position);
            nudge(scratch);
            setHeading(game.units[7].getHeading());
            refresh();
        }
    }

    public final boolean collidesWith(Body other)
    {
        // In game modes 0 and 1, bodies that are neither rotated nor in layer 2 are ignored.
        if (!other.rotated && (other.layer != 2) &&
            ((game.mode == 0) || (game.mode == 1)))
            return false;

        // Two layer-1 bodies never collide, so units, which start in layer 1, pass through each
        // other.
        if (this.layer == 1 && other.layer == 1)
            return false;

        return true;
    }

    /**
     * Returning false cancels the contact response; only the pickup branch (creature kinds
     * 37..39) does that.
     */
    protected final boolean canCollideAt(Body other, int normalX, int normalY)
    {
        // Assigned inside the condition below; the else branch is reached only when that
        // assignment ran and gave 37, 38 or 39.
        byte creatureKind;

        // Any layer-2 contact during play switches to mode 4, which the scoring block below
        // requires, so the very first contact can already score.
        if (other.layer == 2 && controller.isPlayingState())
        {
            game.setMode((byte) 4);
        }

        // A creature of kind 40 is moved to state 4 once; the state check stops bossDefeated from
        // being set again on later contacts.
        if (kind != 8 && other.layer == 2 &&
            (((Creature) other).getKind() == 40) &&
            (((Block) other).state != 4))
        {
            ((Block) other).state = 4;
            game.bossDefeated = true;
        }

        // Scoring and pickups apply only in mode 4, for units other than kind 8 that are still in
        // layer 1, against bodies outside layer 1.
        if (game.mode == 4 && kind != 8 && this.layer == 1 &&
            other.layer != 1)
        {
            if (other.layer != 2 ||
                ((creatureKind = ((Creature) other).getKind()) != 37 &&
                    creatureKind != 38 && creatureKind != 39))
            {
                // Unit direction from this unit to the other; the difference below is positive
                // when the bodies approach each other.
                scratch.set(other.position);
                scratch.subtract(this.position);
                scratch.normalize();

                // Relative speed of the two bodies along the line between them.
                int difference = this.getVelocity().dot(scratch) -
                    other.getVelocity().dot(scratch);

                // 500 is the minimum closing speed; cooldown stops one contact from scoring again
                // within 30 physics steps, and kinds with damageFactors 0 never score.
                if ((difference > 500) && (cooldown == 0) &&
                    (damageFactors[kind] != 0))
                {
                    flashTimer = 2;
                    int hitScale = 100;

                    // Bodies outside layer 2 keep 100, meaning no change; layer-2 kinds not listed
                    // get 0 and deal no damage.
                    if (other.layer == 2)
                    {
                        byte otherKind =
                                ((Creature) other).getKind();

                        switch (otherKind)
                        {
                            case 1:
                                hitScale = crateScale;
                                break;
                            case 17:
                                hitScale = spikesScale;
                                break;
                            case 18:
                                hitScale = weightScale;
                                break;
                            case 10:
                                hitScale = ballScale;
                                break;
                            case 11:
                                hitScale = platformScale;
                                break;
                            case 12:
                            case 13:
                                hitScale = bumperScale;
                                break;
                            default:
                                hitScale = 0;
                                break;
                        }
                    }

                    // Example: difference 1024, hitScale 200, damageFactors 3 gives
                    // (1024000>>10)=1000, times 600 is 600000, over 100 is 6000. Large speeds can
                    // overflow int.
                    int hitDamage =
                            (difference * 1000 >>
                            10) * hitScale * damageFactors[kind];
                    hitDamage /= 100;
                    // Also true for an unlisted layer-2 kind, so such contacts still start the hit
                    // effect above closing speed 7500, even though they deal no damage.
                    boolean force =
                        (hitDamage > 0 ||
                        ((other.layer == 2) && hitScale == 0));

                    if (force && difference > 7500)
                        controller.startHitEffect(position);

                    if (hitDamage > 0)
                    {
                        if (Audio.vibrate != 0)
                            Main.vibrate(50);

                        controller.ticks = 0;
                        controller.pushFloatText(
                            GameController.toPixels(position.xComponent),
                            GameController.toPixels(position.yComponent),
                            hitDamage);
                        game.damageDealt += hitDamage;

                        // Whether the other body is the controller's currently selected entity;
                        // hits on it earn no bonus and do not set hitOnce.
                        boolean selected =
                            (controller.selIdx != -1 &&
                            controller.entities[controller.selIdx] == other);

                        boolean core = (other.layer == 4);

                        // hitOnce is set only after this check, so kind 7 earns the bonus only
                        // when its hit is the first damaging hit on a body that is neither
                        // selected nor core.
                        if (kind == 7 &&
                            !game.hitOnce && !selected && !core)
                        {
                            ++game.bonusCount;
                            controller.showBanner((byte) 1);
                        }

                        if (!selected && !core)
                            game.hitOnce = true;

                        // Core hits, meaning the other body is in layer 4, count only after 60
                        // elapsed ticks.
                        if (core && (controller.elapsedTicks > 60))
                        {
                            controller.showBanner((byte) 2);
                            ++game.coreHitCount;
                        }
                    }
                }

                // Runs for every non-pickup contact in this block, even slow ones that dealt no
                // damage, so a light touch also blocks scoring for 30 steps.
                cooldown = 30;
                game.stepsSinceHit = 0;
            }
            else
            {
                // Pickups in state 6 add nothing. Others add their value, indexed 0..2 by kind
                // minus 37, and show it at the pickup's x and bounds[1].
                if (((Block) other).state != 6)
                {
                    game.pickupValue +=
                        Game.pickupValues[creatureKind - 37];
                    controller.pushFloatText(
                        GameController.toPixels(other.position.xComponent),
                        GameController.toPixels(other.bounds[1]),
                        Game.pickupValues[creatureKind - 37]);
                }

                // Returned for state 6 as well, so the unit never bounces off a pickup.
                return false;
            }
        }

        return true;
    }

    public final void resetState()
    {
        // Ends the link to unit 7. Kind 8 moves to layer 4, which canCollideAt treats as core when
        // it is the other body; otherwise the unit goes to layer 0.
        if (autoTrigger == 1)
        {
            autoTrigger = 0;

            if (kind == 8)
                this.layer = 4;
            else
                this.layer = 0;
        }
    }

    /**
     * Writes six ints (24 bytes): position x and y, heading, velocity x and y, then spin; load
     * reads them in the same order.
     */
    public final void save(DataOutputStream out) throws IOException
    {
        Vec2 vec = position;

        out.writeInt(vec.xComponent);
        out.writeInt(vec.yComponent);
        out.writeInt(getHeading());
        vec = getVelocity();
        out.writeInt(vec.xComponent);
        out.writeInt(vec.yComponent);
        out.writeInt(getSpin());
    }

    public final void load(DataInputStream in) throws IOException
    {
        // Java evaluates arguments left to right, so the first int read is x.
        scratch.setXY(in.readInt(), in.readInt());
        teleport(scratch);
        setHeading(in.readInt());
        getVelocity().setXY(in.readInt(), in.readInt());
        setSpin(in.readInt());
        refresh();
    }

    public Unit(GameController controller, Game game, byte kind, Vec2 pos)
    {
        this.offset = new Vec2();
        this.controller = controller;
        this.game = game;
        this.kind = kind;

        // init reads the static tables for this kind, so loadData must have run first.
        init(this.controller.world, bodies[this.kind],
            unitScales[this.kind], unitRadii[this.kind],
            unitMasses[this.kind], true);

        this.layer = 1;
        flashTimer = 0;
        cooldown = 0;

        if (this.kind == 8)
            autoTrigger = 1;
        else
            autoTrigger = 0;

        // fillChain reads game.units[parentOf[kind]] and each ancestor's rotation, so parents must
        // already exist in game.units. The result is relative to the root, and pos shifts it into
        // place.
        Vec2 chain = new Vec2();
        fillChain(chain);
        chain.add(pos);
        place(chain, 0);
    }

    public final void fillChain(Vec2 out)
    {
        // The root, kind 6, sits at the chain origin.
        if (parentOf[kind] == -1)
        {
            out.setXY(0, 0);
        }
        else
        {
            Unit parent = game.units[parentOf[kind]];
            // The parent's chain is summed first. This level then adds the parent's attachment
            // point, rotated by the parent, minus this unit's point 0, rotated by this unit. For
            // example, kind 2 gives chain(1) + R1·offset[1][1] - R2·offset[2][0].
            parent.fillChain(out);

            // The parent slot used here matches createJoint: slot 3 of kind 6 for kind 0, slot 0
            // for kind 7, slot 2 for kind 12, and slot 1 for the listed rest. Kind 8 adds nothing
            // at this step.
            switch (kind)
            {
                case 0:
                    scratch.set(shapeOffsets[parentOf[kind]][3]);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    scratch.set(shapeOffsets[parentOf[kind]][1]);
                    break;
                case 7:
                    scratch.set(shapeOffsets[parentOf[kind]][0]);
                    break;
                case 12:
                    scratch.set(shapeOffsets[parentOf[kind]][2]);
                    break;
                default:
                    scratch.setXY(0, 0);
                    break;
            }

            scratch.transformShifted(parent.getRotation());
            out.add(scratch);

            switch (kind)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    scratch.setNegated(shapeOffsets[kind][0]);
                    break;
                default:
                    scratch.setXY(0, 0);
                    break;
            }

            scratch.transformShifted(getRotation());
            out.add(scratch);
        }
    }

    /**
     * u1 must be the parent and u2 the child; any other pair, including a reversed one, returns
     * null. The anchor on u1 uses the same slot fillChain uses, the anchor on u2 is its point 0,
     * and both joint values come from the child's jointData.
     */
    public static PairConstraint createJoint(Unit u1, Unit u2)
    {
        byte kind1 = u1.kind;
        byte kind2 = u2.kind;

        if (kind1 == 6 && kind2 == 7)
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][0],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if (kind1 == 6 && (kind2 == 9 || kind2 == 3))
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][1],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if ((kind1 == 9 || kind1 == 3) && (kind2 == 10 || kind2 == 4))
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][1],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if ((kind1 == 10 || kind1 == 4) && (kind2 == 11 || kind2 == 5))
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][1],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if (kind1 == 6 && kind2 == 12)
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][2],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if (kind1 == 6 && kind2 == 0)
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][3],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if ((kind1 == 12 || kind1 == 0) &&
            (kind2 == 13 || kind2 == 1))
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][1],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else if ((kind1 == 13 || kind1 == 1) &&
            (kind2 == 14 || kind2 == 2))
        {
            return new PairConstraint(u1, u2, shapeOffsets[kind1][1],
                shapeOffsets[kind2][0], jointData[kind2][0],
                jointData[kind2][1]);
        }
        else
            return null;

    }

    public static boolean isMirrored()
    {
        return mirrored;
    }

    public static void setMirrored(boolean mirror)
    {
        // Acts only when the requested state differs, so repeated calls with the same value flip
        // nothing.
        if (mirrored == mirror)
            return;

        mirrored = !mirrored;
        int i;

        // Negate all X coordinates of bodies, offsets and shapes.
        for (i = 0; i < bodies.length; ++i)
        {
            if (bodies[i] == null)
                continue;

            Vec2[] points = bodies[i].points;
            
            for (int j = 0; j < points.length; ++j)
                points[j].xComponent = -points[j].xComponent;

            // Bounds are recomputed because flipping X changes the outline's extent.
            bodies[i].computeBounds(true);
        }

        for (i = 0; i < shapeOffsets.length; ++i)
        {
            if (shapeOffsets[i] != null)
            {
                Vec2[] offsets = shapeOffsets[i];

                for (int j = 0; j < offsets.length; ++j)
                    offsets[j].xComponent = -offsets[j].xComponent;
            }

            // Joint values are negated and swapped so the smaller value stays first: {-549033,
            // 470599} becomes {-470599, 549033}.
            if (jointData[i] != null)
            {
                int temp = jointData[i][0];
                jointData[i][0] = -jointData[i][1];
                jointData[i][1] = -temp;
            }
        }

        for (i = 0; i < shapes.length; ++i)
        {
            if (shapes[i] == null)
                continue;

            for (int j = 0; j < shapes[i].length; ++j)
            {
                int[][] shapeDef = shapes[i][j];
                // Row 0 holds the shape type. Types 1 and 3 flip only row 1's X, types 0, 2 and 4
                // flip every row after row 0, and other types are left as they are.
                int type = shapeDef[0][0];

                switch (type)
                {
                    case 1:
                    case 3:
                        shapeDef[1][0] = -shapeDef[1][0];
                        break;
                    case 4:
                    case 0:
                    case 2:
                    {
                        for (int k = 1; k < shapeDef.length; ++k)
                            shapeDef[k][0] = -shapeDef[k][0];

                        break;
                    }
                }
            }
        }
    }

    /**
     * Must run before any Unit is built; ends with mirrored true since the loaded data counts as
     * already mirrored.
     */
    public static void loadData(DataInputStream in)
    {
        shapes = new int[15][][][];
        bodies = new Shape[15];
        Vec2[][] shapeInfo = new Vec2[15][];
        shapeOffsets = new Vec2[15][];
        jointData = new int[15][];
        damageFactors = new int[15];

        // Every kind except 6 and 8 gets a pair of joint values; kinds that createJoint treats
        // alike (9 and 3, 10 and 4, and so on) share the same values.
        jointData[7] = new int[]
            {-1098066, 1098066};
        jointData[9] = new int[]
            {-1098066, 1647099};
        jointData[3] = new int[]
            {-1098066, 1647099};
        jointData[10] = new int[]
            {-1098066, 0};
        jointData[4] = new int[]
            {-1098066, 0};
        jointData[11] = new int[]
            {-549033, 470599};
        jointData[5] = new int[]
            {-549033, 470599};
        jointData[12] = new int[]
            {-549033, 2964778};
        jointData[0] = new int[]
            {-549033, 2964778};
        jointData[13] = new int[]
            {0, 2470648};
        jointData[1] = new int[]
            {0, 2470648};
        jointData[14] = new int[]
            {-823549, 1281789};
        jointData[2] = new int[]
            {-823549, 1281789};
        // Kind 8 is never set here and keeps the 0 from array creation; canCollideAt also skips
        // kind 8.
        damageFactors[11] = 0;
        damageFactors[5] = 0;
        damageFactors[14] = 0;
        damageFactors[2] = 0;
        damageFactors[7] = 5;
        damageFactors[6] = 3;
        damageFactors[12] = 3;
        damageFactors[0] = 3;
        damageFactors[13] = 2;
        damageFactors[1] = 2;
        damageFactors[9] = 2;
        damageFactors[3] = 2;
        damageFactors[10] = 1;
        damageFactors[4] = 1;

        // For each kind in loadOrder, reads draw shapes, body outline and attachment offsets back
        // to back. Audio.tickIcon is called after each kind and once more at the end.
        for (int i = 0; i < loadOrder.length; ++i)
        {
            byte loadIdx = loadOrder[i];
            shapes[loadIdx] = GameController.readShapeDefs(in);
            shapeInfo[loadIdx] = GameController.readPolyline(in);
            shapeOffsets[loadIdx] = GameController.readPolygon(in);
            Audio.tickIcon(1);
        }

        // Shape bodies exist only for kinds whose outline was read; the other slots stay null.
        for (int i = 0; i < shapeInfo.length; ++i)
        {
            if (shapeInfo[i] != null)
                bodies[i] = new Shape(shapeInfo[i], true);
        }

        mirrored = true;
        Audio.tickIcon(1);
    }
}
