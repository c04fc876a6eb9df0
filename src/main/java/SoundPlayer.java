/*
 * Plays sounds packed into one resource through the MIDP media API, keeping at most one Player
 * alive. loadSounds() must run first: it fills the byte arrays and format codes that play() turns
 * into a Player with a MIME type. play() either restarts the current Player or releases it through
 * stopPlayer() and builds a new one. The mode field filters which sound ids may play, and
 * setVolume() applies the shared level.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Indexed by each sound's stored format byte; play() prefixes the entry with audio/, so format
     * 1 gives audio/x-wav.
     */
    private static String[] MIME_TYPES = {"midi","x-wav","mpeg","amr","x-tone-seq","x-smaf","x-mid"};

    private static VolumeControl volumeControl;
    private static byte[][] sounds;
    private static byte[] soundTypes;
    private static Player player;
    private static int currentSound = -1;
    private static byte volume = 50;
    public static byte mode = 0;
    private static SoundPlayer listener = new SoundPlayer();

    public static void loadSounds() {
        try {
            // Resource layout: an unsigned byte count, then per sound a format byte, an unsigned
            // 16-bit length and that many bytes; Audio.tickIcon(1) is called after each sound. Any
            // read error ends loading silently with the arrays as filled so far.
            DataInputStream input = new DataInputStream(Main.app.getClass().getResourceAsStream("/s"));
            int count = input.readUnsignedByte();
            sounds = new byte[count][];
            soundTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                soundTypes[i] = input.readByte();
                sounds[i] = new byte[input.readUnsignedShort()];
                input.readFully(sounds[i]);
                Audio.tickIcon(1);
            }
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * soundId -1 means the current sound. Mode 0 lets only ids 0 and -1 through, mode 1 only ids
     * of 1 or more (for -1 the current id), and other modes any id; ids past the table are
     * ignored.
     */
    public static void play(int soundId, int loopCount) {
        if (soundId == 0) {
            soundId = 0;
        }
        if (soundId == -1 && currentSound == -1) {
            return;
        }
        if (soundId > soundTypes.length - 1) {
            return;
        }
        if ((mode == 0 && soundId >= 1) || (mode == 1 && (soundId == -1 ? currentSound : soundId) < 1)) {
            return;
        }
        // restart the current player instead of creating a new one
        if (soundId == currentSound || soundId == -1) {
            if (player != null) {
                try {
                    player.realize();
                    player.prefetch();
                    player.setLoopCount(loopCount);
                    volumeControl.setLevel(volume);
                    player.start();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
        // Any other sound releases the old player first, so only one Player exists at a time.
        stopPlayer();
        byte[] data = sounds[soundId];
        String mimeType = "audio/" + MIME_TYPES[soundTypes[soundId]];
        InputStream stream = new ByteArrayInputStream(data, 0, data.length);
        Player newPlayer = null;
        try {
            newPlayer = Manager.createPlayer(stream, mimeType);
            stream.close();
            newPlayer.realize();
            newPlayer.prefetch();
            newPlayer.addPlayerListener(listener);
            // Spins until the player reports that it is prefetched.
            while (newPlayer.getState() != Player.PREFETCHED) {
            }
            newPlayer.setLoopCount(loopCount);
            volumeControl = (VolumeControl)newPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            newPlayer.start();
            // player and currentSound change only after start() succeeded, so a failure leaves
            // currentSound at the -1 set by stopPlayer().
            player = newPlayer;
            currentSound = soundId;
        } catch (Exception e2) {
            // A player that was made but could not be started is closed, not kept.
            if (newPlayer != null) {
                newPlayer.close();
            }
        }
    }

    public static void stopPlayer() {
        // Stop, deallocate and close each sit in their own try so a failure in one still runs the
        // rest; currentSound becomes -1 even when nothing was playing.
        if (currentSound >= 0 && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        currentSound = -1;
    }

    public static void stop() {
        stopPlayer();
    }

    /**
     * The stored level is also applied by play() on every start, so it takes effect even when no
     * player exists yet.
     */
    public static void setVolume(int vol) {
        volume = (byte)vol;
        if (player != null && volumeControl != null) {
            volumeControl.setLevel(vol);
        }
    }

    public static byte getVolume() {
        return volume;
    }

    public final void playerUpdate(Player p, String event, Object data) {
    }
}
