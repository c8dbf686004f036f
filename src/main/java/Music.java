/*
 * Plays the MIDI resource /l/<trackId>.mid on a loop in the background. Callers change trackId and
 * raise stopPending or startPending through setTrack, changeTrack or requestStop, and
 * applyPending, which the main loop calls once per frame, does the player work. A volume of 0
 * turns any track request into a stop, and a stop wins when both flags are set, leaving the start
 * for the next call.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐控制器，由主循环每帧调用applyPending()。
 * 通过标志位决定下一帧是停止还是开始音乐。
 */
public final class Music
{
    private static boolean stopPending;
    private static boolean startPending;
    private static Player player;
    /** 当前曲目，改变该值后通过markPending()触发更新 */
    public static byte trackId;
    public static byte volume;
    public static byte previousTrack;
    
    static
    {
        volume = 0;
        stopPending = false;
        startPending = false;
        player = null;
        previousTrack = -1;
    }
    
	public static void changeTrack(int id)
	{
		Music.previousTrack = Music.trackId;
		Music.trackId = (byte)id;
		markPending();
	}
    
	public static void stopPlayer()
	{
		if (Music.player != null)
		{
			try
			{
				// 400 is Player.STARTED, so stop() is sent only to a running player before close()
				// releases it.
				if (Music.player.getState() == 400)
				{
					Music.player.stop();
				}
				Music.player.close();
				Music.player = null;
			}
			catch (Exception ignored)
			{
			}
		}
	}
    
    private static void markPending()
    {
        // Volume 0 means music off, so a track change then stops the player instead of starting
        // it.
        if (Music.volume == 0)
        {
            stopPending = true;
        }
        else
        {
            startPending = true;
        }
    }
    
	public static void requestStop()
	{
		if (Music.volume != 0)
		{
			stopPending = true;
		}
	}
    
    public static void setTrack(int id)
    {
        Music.trackId = (byte)id;
        markPending();
    }
    
    /** 在主循环每帧调用一次，根据标志位执行播放/停止 */
	public static void applyPending()
	{
		if (stopPending)
		{
			stopPlayer();
			stopPending = false;
		}
		else if (startPending)
		{
			if (Music.player == null)
			{
				InputStream stream = null;
				try
				{
					// 构建音乐路径，使用标准MIDI文件
					final String path = new StringBuffer().append("/l/").append(Music.trackId).append(".mid").toString();
					stream = MIDPHelper.b(path.getClass(), path);
					// 创建MIDI播放器
					Music.player = Manager.createPlayer(stream, "audio/midi");
					Music.player.realize();
					Music.player.prefetch();
					// A loop count of -1 repeats the track indefinitely.
					Music.player.setLoopCount(-1);
					applyVolume(Music.volume * 20); // 调整音量映射
					Music.player.start();
					stream.close();
				}
				catch (Exception ignored)
				{
					// 静默失败，不显示错误信息
					// startPending is still cleared, so a failed load is not retried.
					try
					{
						// stream is still null if the resource lookup threw, in which case this
						// close() throws and the exception is caught here.
						stream.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// An existing player is kept and only its volume updated, so a new trackId plays
				// only after stopPlayer has cleared the player; volume 3 maps to level 60 on
				// VolumeControl's 0 to 100 scale.
				applyVolume(Music.volume * 20);
			}
			startPending = false;
		}
	}
    
    private static void applyVolume(final int level)
    {
        try
        {
            if (Music.player == null)
            {
                return;
            }
            final VolumeControl volumeControl = (VolumeControl)Music.player.getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(level);
                volumeControl.setMute(false);
            }
        }
        catch (Exception ex) {}
    }
}
