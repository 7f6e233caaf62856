/*
 * Wraps one SimpleExoPlayer with the ids and last sampled position that tracking reports. The
 * playback, session and unique ids are random UUIDs drawn once per instance, so each new
 * MediastreamPlayer reports new ones. The position, format, playing and buffering getters query
 * the live player on every call. getBitrate also reads config.playerType at the moment of the
 * call, so a later change to the config takes effect at once.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.UUID;

/**
 * Holds the ExoPlayer of one playback and the ids and state that the collector reports.
 */
public class MediastreamPlayer {

    /**
     * Public and reassignable. Every getter that reads the player dereferences this field, so
     * those getters throw NullPointerException while it is null.
     */
    public SimpleExoPlayer msPlayer;

    private Context context;
    private MediastreamPlayerConfig config;

    private String playbackId = UUID.randomUUID().toString();
    private String sessionId = UUID.randomUUID().toString();
    private String uniqueId = UUID.randomUUID().toString();

    /**
     * Starts at 0 and changes only through setPreviousCurrentTime; nothing in this class updates
     * it from the player.
     */
    private Long previousCurrentTime = 0L;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config) {
        this.context = context;
        this.config = config;
        this.msPlayer = new SimpleExoPlayer.Builder(context).build();
        // The collector reads the player from its Timer thread.
        this.msPlayer.setThrowsWhenUsingWrongThread(false);
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return config;
    }

    public Long getFixedCurrentTime() {
        return msPlayer.getCurrentPosition();
    }

    public Long getPreviousCurrentTime() {
        return previousCurrentTime;
    }

    public void setPreviousCurrentTime(Long previousCurrentTime) {
        this.previousCurrentTime = previousCurrentTime;
    }

    public String getResolution() {
        Format format = msPlayer.getVideoFormat();
        // With no video format, as with audio-only media, the result is an empty string; a
        // 1280-by-720 format gives "1280x720".
        return format == null ? "" : format.width + "x" + format.height;
    }

    public int getBitrate() {
        // AUDIO players take the audio format's bitrate and all others the video format's; with no
        // format the result is Format.NO_VALUE.
        Format format = config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO
                ? msPlayer.getAudioFormat() : msPlayer.getVideoFormat();
        return format == null ? Format.NO_VALUE : format.bitrate;
    }

    public String getPBId() {
        return playbackId;
    }

    public String getSId() {
        return sessionId;
    }

    public String getUId() {
        return uniqueId;
    }

    public boolean isPlaying() {
        return msPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return msPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public Context getPlayerContext() {
        return context;
    }

}
