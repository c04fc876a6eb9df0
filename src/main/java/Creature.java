import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a level, indexed by kind (0..40): an Actor (shaped from "/vo", with joints) or a
 * Block (a shape built in code). States: 0 still, 3 being placed (it drops into place), 4 a
 * touched target, 5 waiting to be fired by the player, 6 a taken pickup.
 */
public interface Creature {

    /**
     * Kinds 3, 12, 13, 17 and 18 are Actors, the rest Blocks.
     */
    boolean[] isActorKind = {
        false, false, false, true, false, false, false, false, false, false,
        false, false, true, true, false, false, false, true, true, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false };

    /**
     * Kinds that stand on the spawn point instead of hanging at it: 1, 10, 22 and 40.
     */
    boolean[] restsOnGround = {
        false, true, false, false, false, false, false, false, false, false,
        true, false, false, false, false, false, false, false, false, false,
        false, false, true, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        true };

    /**
     * The kinds in the levels passed so far; free play stocks the toolbar with them.
     */
    boolean[] unlocked = new boolean[41];

    /**
     * Places the object, held still until play starts.
     */
    void init(Vec2 position, int angle);

    /**
     * Whether the player may move it in setup.
     */
    void setReady(boolean ready);

    /**
     * A pinned object stays where it is, in play too.
     */
    void setPinned(boolean pinned);

    /**
     * Kind indexes isActorKind, restsOnGround, unlocked and the shape arrays, so it must be 0..40.
     */
    byte getKind();

    int getId();

    int getState();

    /**
     * In both implementations state 3 makes an unpinned object drop until it falls asleep.
     */
    void setState(byte state);

    boolean isReady();

    /**
     * What firing the object in play does.
     */
    void activate();

    /**
     * Moves the object with the pan keys while the player has it in focus.
     */
    void tick();

    /**
     * The object's own behaviour, each physics step.
     */
    void update();

    /**
     * Lets the object move when play starts.
     */
    void unpause();

    /**
     * Takes the object out of the world.
     */
    void release();

    void paint(Graphics g);

    /**
     * Where the focus arrows and markers point.
     */
    Vec2 getAnchor();

    /**
     * Actor and Block return the same point here as getAnchor.
     */
    Vec2 getPosition();

    int[] getBounds();

    /**
     * Both implementations write x, y, heading, ready, pinned and state in that order; load reads
     * the same order.
     */
    void save(DataOutputStream out) throws IOException;

    /**
     * Restores a saved object in place of init, setReady and setPinned.
     */
    void load(DataInputStream in) throws IOException;
}
