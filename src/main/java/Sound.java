import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound module on the MIDP media API. A sound is a resource of the data pack (a WAV
 * file) played through one Player at a time. A sound that cannot play is skipped.
 */
public class Sound {
    public static boolean enabled;
    // 0..100
    public static int volume = 100;
    private static Player player;

    public static void init() {
        stop();
    }

    public static void play(int soundId) {
        // Only one Player exists at a time, so a new sound cuts off the one still playing.
        stop();
        try {
            byte[] data = GameCanvas.getBlockBytes(soundId);
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            // Volume is applied after realize, since the player hands out its VolumeControl only
            // once realized.
            setVolume(volume);
            player.start();
        }
        catch (Throwable e) {
            // Any failure, such as missing data, no WAV support or a failed realize, leaves no
            // player, so isPlaying is false and stop does nothing.
            player = null;
        }
    }

    public static void stop() {
        Player p = player;
        // Cleared before close, so a close that throws still leaves no player behind.
        player = null;
        if (p != null) {
            try {
                p.close();
            }
            catch (Throwable e) {
                // ignored
            }
        }
    }

    public static boolean isPlaying() {
        Player p = player;
        return p != null && p.getState() == Player.STARTED;
    }

    public static void setVolume(int v) {
        // Kept even with no player, so the next play uses it.
        volume = v;
        Player p = player;
        if (p != null) {
            try {
                VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(v);
                }
            }
            catch (Throwable e) {
                // ignored
            }
        }
    }
}
