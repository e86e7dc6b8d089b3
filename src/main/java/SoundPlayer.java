/*
 * Plays one sound clip through MMAPI and picks the content type from the clip's leading bytes. The
 * Player is created on the first play, then reused, rewound and restarted on later plays. Volume
 * and loop count are stored and applied at each start. If no type is found, or creating the Player
 * fails, the clip stays silent, but play and stop still update the playing flag.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** One sound over an MMAPI Player made lazily from its data; without data or a sound device it stays silent. */
public final class SoundPlayer {
    private final byte[] data;
    private String type;
    private Player player;
    private int loopCount = 1;
    private int volume = 100;
    private boolean playing;

    SoundPlayer(byte[] data) {
        this.data = data;
        type = data == null ? null : typeOf(data);
    }

    private static String typeOf(byte[] d) {
        if (startsWith(d, "MThd")) {
            return "audio/midi";
        }
        if (startsWith(d, "RIFF")) {
            return "audio/x-wav";
        }
        if (startsWith(d, "#!AMR")) {
            return "audio/amr";
        }
        // MPEG audio is recognised by an ID3 tag or by a frame sync: a 0xFF byte followed by a
        // byte with its top three bits set.
        if (startsWith(d, "ID3") || d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0) {
            return "audio/mpeg";
        }
        return null;
    }

    private static boolean startsWith(byte[] d, String magic) {
        if (d.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (d[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public void play() {
        playing = true;
        // An existing player is restarted, and only a failed restart falls through to build a new
        // one.
        if (type == null || player != null && start()) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
        } catch (Throwable e) {
            player = null;
            // With the type cleared, every later play returns at once without trying again.
            type = null;
            return;
        }
        if (!start()) {
            player = null;
        }
    }

    private boolean start() {
        try {
            // Stopping and rewinding first makes each play start from the beginning.
            player.stop();
            player.setMediaTime(0);
            applyVolume();
            player.setLoopCount(loopCount);
            player.start();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public void stop() {
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public void setVolume(int level) {
        // Stored even when there is no player, so the next start applies it.
        volume = level;
        if (player != null) {
            try {
                applyVolume();
            } catch (Throwable e) {
            }
        }
    }

    private void applyVolume() {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public boolean isPlaying() {
        // Reflects the last play or stop call, not the player's real state.
        return playing;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }
}
