/**
 * Plays sounds through a table of 27 sound slots, each mapped to one loaded SoundPlayer channel,
 * with at most one channel tracked as active. load reads the players and the slot-to-channel
 * mapping from a DataReader and must run before play can work. play switches the active channel,
 * stopping the previous one, while setVolume, stop and reset control output.
 */
public final class Music {

    // type code → player mode
    private static final int[] modeByFormat = {
            0, 1, 4, -1, -1, -1, -1, 2, -1
    };

    private static int volume       = 100;
    private static boolean enabled  = true;
    private static int slotCount    = 0;
    private static int[] channelByIndex;
    private static SoundPlayer[] channels;
    private static int activeChannel = -1;

    /**
     * Volume for steps 1 to 3; step 0 disables sound instead.
     */
    private static byte[] volumeLevels = { 33, 66, 100 };

    /**
     * Turning sound off stops the active channel only once; a nonzero step re-enables sound and
     * updates the active channel at once; a step above 3 overruns volumeLevels.
     */
    public static void setVolume(int step) {
        if (step == 0) {
            if (enabled) {
                enabled = false;
                stop();
            }
            return;
        }
        enabled = true;
        volume = volumeLevels[step - 1];
        SoundPlayer channel;
        if (activeChannel >= 0 && (channel = channels[activeChannel]) != null) {
            channel.setVolume(volume);
        }
    }

    /**
     * Returns quietly if nothing is loaded, the slot is outside 0..26, sound is disabled or flag 1
     * is zero.
     */
    public static void play(int slot) {
        if (channels == null || slot < 0 || slot >= 27) return;
        if (!enabled) return;
        if (GameScreen2.getFlag(1) == 0) return;
        // Slots never assigned map to 0, and channels[0] stays null, so they play nothing.
        int index = channelByIndex[slot];
        SoundPlayer channel;
        if ((channel = channels[index]) == null) return;
        // Replaying the active channel does not stop it first; a different channel stops the old
        // one.
        if (activeChannel >= 0 && index != activeChannel) {
            stop();
        }
        channel.setVolume(volume);
        channel.play();
        activeChannel = index;
    }

    public static void stop() {
        if (activeChannel >= 0) {
            SoundPlayer channel;
            if ((channel = channels[activeChannel]) != null) {
                channel.stop();
            }
            activeChannel = -1;
        }
    }

    /**
     * Unlike stop, this stops every playing channel, not only the active one.
     */
    public static void reset() {
        if (channels == null) return;
        for (int i = 0; i < channels.length; i++) {
            SoundPlayer channel;
            if ((channel = channels[i]) != null && channel.isPlaying()) {
                channel.stop();
            }
        }
        activeChannel = -1;
    }

    public static void load(DataReader reader) {
        channelByIndex = new int[27];
        int count;
        // One extra entry keeps index 0 empty so channel numbers run from 1 to count.
        channels = new SoundPlayer[(count = reader.readShort()) + 1];

        for (int i = 1; i <= count; i++) {
            int playerMode;
            byte[] soundData = null;
            // Types 2 and 7 use mode 0 with data, type 1 uses mode 1, type 4 takes its mode from
            // the trailing format code, and any other type gets mode 0 with no data.
            switch (reader.readByte()) {
                default:
                    playerMode = 0;
                    break;
                case 7:
                case 2:
                    playerMode = 0;
                    soundData = new byte[reader.readShort()];
                    reader.readFully(soundData);
                    break;
                case 1:
                    playerMode = 1;
                    soundData = new byte[reader.readShort()];
                    reader.readFully(soundData);
                    break;
                case 4:
                    soundData = new byte[reader.readShort()];
                    reader.readFully(soundData);
                    // The format code comes after the data and selects the player mode through
                    // modeByFormat.
                    playerMode = modeByFormat[reader.readFormatCode()];
                    break;
            }

            SoundPlayer channel = Engine.createPlayer(playerMode, soundData);
            channels[i] = channel;

            int slots = reader.readShort();
            while (slots-- > 0) {
                byte slot = reader.readByte();
                channelByIndex[slot] = i;
                // Slots 0 to 2 loop without end (-1) and others play once; the loop count is set
                // per channel, so its last listed slot decides.
                channel.setLoopCount(slot <= 2 ? -1 : 1);
            }

            reader.readShort();
        }
    }
}
