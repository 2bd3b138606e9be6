import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's audio manager, all static. open makes room for the sounds and load keeps each
 * sound's bytes with the content type of its type code (1 is MIDI, any other code WAV). A channel
 * plays one sound at a time through a javax.microedition.media Player made from those bytes;
 * setChannels and setVolume give the channels and their volume in percent. A sound the device
 * cannot play leaves its channel silent.
 */
final class GameAudioPlayer {
    private static byte[][] sounds;
    private static String[] soundTypes;

    private static Player[] players;
    private static int[] soundIds;
    private static int[] priorities;
    private static int[] volumes;
    // Set when stop interrupts a playing sound, so resume can start it again.
    private static boolean[] interrupted;

    static void open(int count) {
        sounds = new byte[count][];
        soundTypes = new String[count];
    }

    static void load(byte[] data, int type, int slot, boolean unused) {
        sounds[slot] = data;
        soundTypes[slot] = type == 1 ? "audio/midi" : "audio/x-wav";
    }

    static boolean isLoaded(int slot) {
        return sounds != null && sounds[slot] != null;
    }

    static void remove(int slot) {
        sounds[slot] = null;
    }

    static void setChannels(int count) {
        players = new Player[count];
        soundIds = new int[count];
        priorities = new int[count];
        volumes = new int[count];
        interrupted = new boolean[count];
        for (int ch = 0; ch < count; ch++) {
            soundIds[ch] = -1;
            volumes[ch] = 100;
        }
    }

    /** The channel's volume in percent, applied to the sounds it plays from now on. */
    static void setVolume(int ch, int percent) {
        volumes[ch] = percent;
    }

    /**
     * Replaces what the channel holds with a new player for the sound, at volume percent of the
     * channel's volume. A sound still playing there with a higher priority is not interrupted.
     */
    static void play(int ch, int soundId, int loops, int volume, int priority) {
        if (isPlaying(ch) && priorities[ch] > priority)
            return;
        reset(ch);
        if (!isLoaded(soundId))
            return;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), soundTypes[soundId]);
            players[ch] = player;
            soundIds[ch] = soundId;
            priorities[ch] = priority;
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume * volumes[ch] / 100);
            player.start();
        } catch (Exception e) {
            // IOException and MediaException, and the IllegalArgumentException MicroEmulator
            // throws when the host has no audio line: the channel stays silent.
            reset(ch);
        }
    }

    static boolean isPlaying(int ch) {
        return players[ch] != null && players[ch].getState() == Player.STARTED;
    }

    static void stop(int ch) {
        if (!isPlaying(ch))
            return;
        try {
            players[ch].stop();
            interrupted[ch] = true;
        } catch (MediaException e) {
        }
    }

    static void stopAll() {
        for (int ch = 0; ch < players.length; ch++)
            stop(ch);
    }

    /** Starts again what stop interrupted; nothing before setChannels has made the channels. */
    static void resume() {
        if (players == null)
            return;
        for (int ch = 0; ch < players.length; ch++) {
            if (!interrupted[ch])
                continue;
            interrupted[ch] = false;
            try {
                players[ch].start();
            } catch (MediaException e) {
            }
        }
    }

    /** The channel's player state, or 10 when the channel holds no player. */
    static int getState(int ch) {
        return players[ch] == null ? 10 : players[ch].getState();
    }

    static Player getPlayer(int ch) {
        return players[ch];
    }

    /** The sound the channel holds, or -1. */
    static int getSoundId(int ch) {
        return soundIds[ch];
    }

    /** Closes the channel's player and empties the channel. */
    static void reset(int ch) {
        if (players[ch] != null)
            players[ch].close();
        players[ch] = null;
        soundIds[ch] = -1;
        interrupted[ch] = false;
    }

    static void reset() {
        for (int ch = 0; ch < players.length; ch++)
            reset(ch);
    }

    /** Frees the players of the channels that are not playing. */
    static void flush() {
        for (int ch = 0; ch < players.length; ch++) {
            if (!isPlaying(ch))
                reset(ch);
        }
    }

    /** Stops and frees every player; the loaded sounds are kept. */
    static void release() {
        reset();
    }

    // Its only caller, GameCanvas.getAudioValue, is never called, so nothing says what it gives.
    static int getValue(int kind, int first, int second) {
        return 0;
    }
}
