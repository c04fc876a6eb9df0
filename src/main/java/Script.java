/*
 * Runs small byte-coded scripts read from the resource "/sc", with at most two running at once,
 * and has them drive the host's camera target, notices and play state. setHost must run before any
 * script is used, and loadScripts must run before launch because it marks both running slots free
 * with -1. Each tick, updateAll runs execute on each active script in a slot and frees slots whose
 * script has stopped. execute runs at most one op per call, and then may hold until the camera
 * arrives or a wait time passes.
 */
import java.io.DataInputStream;

public final class Script {
    
    private static GameController host;
    private static Script[] scripts;
    /**
     * Each slot holds an index into scripts, or -1 when free.
     */
    private static short[] running = new short[2];
    private boolean active;
    private short pc;
    private byte[] code;
    private byte repeatCount;
    private byte repeatIndex;
    private int lastOp;
    /**
     * A value of -1 means no wait. A value from 0 to 255 is a count of tenths of a second still
     * waiting for the camera. Any larger value is an absolute time in milliseconds.
     */
    private long waitUntil;
    
    private Script(byte[] code) {
        active = false;
        pc = 0;
        lastOp = -1;
        waitUntil = -1;
        this.code = code;
    }
    
    private void deactivate() {
        active = false;
        host.requestReturn();
    }
    
    public final boolean hasMoreCode() {
        // The last byte counts as the end, the same test execute uses to restart or stop.
        if(pc < code.length - 1) return true;
        return false;
    }

    private void execute() {
        // Returns without running while a camera move from op 1 or 2 is under way, a timed wait
        // has not passed, or the host is in state 7, is leaving state 8 for 7, or is entering
        // state 8.
        if ((lastOp == 2 || lastOp == 1) && !host.isCameraAtTarget() || waitUntil != -1L && waitUntil > System.currentTimeMillis() || host.state == 7 || host.state == 8 && host.nextState == 7 || host.state != 8 && host.nextState == 8) {
            return;
        }
        // A wait of up to 255 is still a count of tenths of a second and becomes an absolute time
        // once the camera arrives; for example, 5 becomes now plus 500 ms.
        if ((lastOp == 2 || lastOp == 1) && host.isCameraAtTarget() && waitUntil <= 255L) {
            waitUntil = waitUntil * 100L + System.currentTimeMillis();
            return;
        }
        // At the end of the code, a script with a nonzero repeatCount stops after that many
        // passes; any other pass, and every pass of a repeatCount of 0, starts the code again.
        if(pc >= code.length - 1 && repeatCount != 0 && ++repeatIndex >= repeatCount) {
            deactivate();
            return;
        }
        if(pc >= code.length - 1) pc = 0;
        byte op;
        switch(op = code[pc++]) {
            case 0: // '\0'
                // Op 0 reads a wait byte and then sets the wait to 0, which the step below turns
                // into no wait.
                waitUntil = code[pc++] & 255;
                int x = code[pc++] & 255;
                int y = code[pc++] & 255;
                host.showNotice(x, y);
                waitUntil = 0L;
                break;

            case 1: // '\001'
                waitUntil = code[pc++] & 255;
                x = code[pc++] & 255;
                y = code[pc++] & 255;
                // Each coordinate byte is multiplied by 16 and offset by 8, so a byte of 3 gives
                // 56.
                host.setTarget((x << 4) + 8, (y << 4) + 8);
                break;

            case 2: // '\002'
                waitUntil = code[pc++] & 255;
                // Operands are big-endian 16-bit values, so bytes 1 and 44 give 300.
                x = ((code[pc++] & 255) << 8) + (code[pc++] & 255);
                y = ((code[pc++] & 255) << 8) + (code[pc++] & 255);
                host.setTarget(x, y);
                break;
                
            case 3: // '\003'
                // Skips its two operand bytes and runs the next op in the same tick; that op keeps
                // its own wait and lastOp.
                pc += 2;
                execute();
                return;
                
            case 4: // '\004'
                waitUntil = code[pc++] & 255;
                host.busy = true;
                host.requestPlayState();
                break;
        }
        // A wait of 0 means none, so the next tick runs at once.
        if (waitUntil == 0L) waitUntil = -1L;
        lastOp = op;
    }

    /**
     * Takes the free slot with the highest index. If both slots are taken, nothing is launched.
     * waitUntil is not reset here.
     */
    public static void launch(int i) {
        int length = running.length;
        while(--length >= 0) {
            if(running[length] != -1) continue;
            Script script = scripts[i];
            script.active = true;
            script.pc = 0;
            script.repeatIndex = 0;
            script.lastOp = -1;
            host.requestMenu();
            running[length] = (short)i;
            break;
        }
    }

    public static void stopAll() {
        int length = running.length;
        while(--length >= 0) {
            short idx;
            if((idx = running[length]) != -1 && scripts[idx].active) {
                scripts[idx].deactivate();
            }
        }

    }

    public static boolean isAnyActive() {
        int length = running.length;
        while(--length >= 0) {
            if(running[length] != -1 && scripts[running[length]].active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the highest slot, so when both slots are active the script in the higher slot is
     * returned.
     */
    public static Script findActive(int i) {
        int length = running.length;
        while(--length >= 0) {
            if(running[length] != -1 && scripts[running[length]].active) {
                return scripts[running[length]];
            }
        }
        return null;
    }

    public static void updateAll() {
        int length = running.length;
        while(--length >= 0) {
            short idx;
            if((idx = running[length]) != -1) {
                if(scripts[idx].active) {
                    scripts[idx].execute();
                } else {
                    // A slot is freed here, on the first update after its script stops.
                    running[length] = -1;
                }
            }
        }
    }

    public static void loadScripts() {
        try {
            DataInputStream stream = new DataInputStream(Main.app
                    .getClass().getResourceAsStream("/sc"));
            readScripts(stream);
            stream.close();
        } catch(Exception ex) {}
        int length = running.length;
        while(--length >= 0) running[length] = -1;

    }

    public static void setHost(GameController provider) {
        host = provider;
    }

    private static void readScripts(DataInputStream stream) {
        try {
            short count;
            scripts = new Script[count = stream.readShort()];
            for(int i = 0; i < count; i++) {
                byte repeat = stream.readByte();
                stream.skipBytes(1);
                byte[] bytes = new byte[stream.readUnsignedShort()];
                stream.readFully(bytes);
                Script script;
                (script = new Script(bytes)).repeatCount = repeat;
                scripts[i] = script;
                Audio.tickIcon(1);
            }
        } catch(Exception e) {
            return;
        }
    }
}
