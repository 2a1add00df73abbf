/*
 * Wraps one media player loaded from a classpath resource and replays it from the start on demand.
 * The constructor realizes and prefetches up front so that play can start quickly. Any failure
 * during setup leaves player null, and play then does nothing. The volume field is static, so one
 * setting is shared by every instance and is applied to each player when it next plays.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
        implements PlayerListener {
    private Player player;                                                                                              //播放器
    private VolumeControl volumeControl;                                                                                //音量控制类
    public static int volume;                                                                                           //音量，为 0 时不播放

    public SoundPlayer() {
    }

    /**
     * loopCount goes straight to setLoopCount, where -1 means loop until stopped.
     */
    public SoundPlayer(String resourceName, String type, int loopCount) {
        InputStream is;
        try {
            is = getClass().getResourceAsStream(resourceName);
            if (is == null) {
                return;
            }
            player = Manager.createPlayer(is, type);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            // The volume control is optional and may be null, so play and setVolume both check for
            // it.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        } catch (IOException ex) // 忽略异常
        {
            return;
        } catch (Exception e) {
            // A player that failed to realize or prefetch is closed and dropped.
            if (player != null) {
                player.close();
                player = null;
            }
            return;
        }
    }

    public final void play() {
        if (volume == 0) {
            return;
        }
        try {
            // 检测player是否正常并且没在播放
            if (player == null || player.getState() == Player.STARTED)
                return;
            // 设置播放时音量大小
            if (volumeControl != null)
                volumeControl.setLevel(volume);
            // 从头开始播放
            player.setMediaTime(0);
            player.start();
        } catch (MediaException ex) // 忽略异常
        {
        }
    }

    /**
     * Only this instance's control changes now; other instances pick up the shared value on their
     * next play.
     */
    public final void setVolume(int volm) {
        volume = volm;
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public final void playerUpdate(Player player, String event,
                                   Object eventData) {
    }
}
