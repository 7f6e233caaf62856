/*
 * Robolectric tests of MediastreamPlayerCollector, run against a local InboundServer that
 * trackHost points the collector at. Each test queues events with the add*Event methods and calls
 * track() to post them. It then reads the JSON batches the server recorded and checks their names
 * and data fields. setUp builds a fresh server, config, player and collector for every test.
 * Because answers arrive on the main looper, each wait advances that looper's clock as well as
 * real time.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.InboundServer;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private InboundServer server;
    private MediastreamPlayerConfig config;
    private MediastreamPlayer player;
    private MediastreamPlayerCollector collector;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reports the one that was bound.
        server = new InboundServer(0);
        config = new MediastreamPlayerConfig();
        config.accountID = "account-1";
        config.id = "content-1";
        config.trackHost = server.url();
        player = new MediastreamPlayer(context, config);
        collector = new MediastreamPlayerCollector(player, config);
    }

    @After
    public void tearDown() {
        // Stops the collector before releasing the player it may still read, then closes the
        // server.
        collector.stopCollector();
        player.msPlayer.release();
        server.stop();
    }

    // Runs the main looper, where Volley delivers its answers, and its clock, for the given time.
    private void idle(long millis) throws Exception {
        // Each 10 ms step advances Robolectric's paused main-looper clock and runs due tasks. The
        // sleep lets the real socket traffic progress in the meantime.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    // Waits for the stand-in's batch number n (from 1) and for the answer to reach the collector.
    private JSONArray batch(InboundServer inbound, int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s. When fewer than n bodies have arrived by then, the assertion fails
        // with the batch number.
        while (inbound.bodies.size() < n && System.currentTimeMillis() < end) {
            idle(10);
        }
        assertTrue("batch " + n + " not received", inbound.bodies.size() >= n);
        idle(300);
        // Bodies are kept in arrival order, so batch n is at index n - 1; only its "data" array is
        // returned.
        return new JSONObject(inbound.bodies.get(n - 1)).getJSONArray("data");
    }

    private JSONArray sent() throws Exception {
        collector.track();
        // Expects exactly one more body than has arrived so far. If track() sends nothing, the
        // wait fails after 5 s.
        return batch(server, server.bodies.size() + 1);
    }

    private JSONObject data(JSONArray events, int i) throws Exception {
        return events.getJSONObject(i).getJSONObject("data");
    }

    @Test
    public void trackHostSettingPointsTrackingAtTheStandIn() throws Exception {
        // Even with DEV chosen, the new collector posts to trackHost.
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        collector = new MediastreamPlayerCollector(player, config);
        collector.addPlayEvent(5L);
        assertEquals("play", sent().getJSONObject(0).getString("name"));
    }

    @Test
    public void playerEventsGoOutWithTheirFields() throws Exception {
        // The numeric argument of each call lands in a data field: 120 as player_loading_time,
        // 2000 as the pause position, the second argument 250 as buffering_time and 4500 as
        // from_position. The batch keeps the order of the calls.
        collector.addPlayerLoadEvent(120L);
        collector.addPlayEvent(1000L);
        collector.addPauseEvent(2000L);
        collector.addContentEndEvent(3000L);
        collector.addBufferingEvent(4000L, 250L);
        collector.addSeekEvent(5000L, 4500L);
        JSONArray events = sent();
        String[] names = {"player_loaded", "play", "pause", "content_end", "buffering", "seek"};
        assertEquals(names.length, events.length());
        for (int i = 0; i < names.length; i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals(names[i], event.getString("name"));
            assertEquals("account-1", event.getString("account_id"));
            assertEquals("content-1", event.getString("content_id"));
            JSONObject data = event.getJSONObject("data");
            assertTrue(event.has("date") && data.has("timestamp"));
            assertEquals(player.getPBId(), data.getString("playback_id"));
            assertEquals(player.getSId(), data.getString("session_id"));
            assertEquals(player.getUId(), data.getString("unique_id"));
        }
        assertEquals(120, data(events, 0).getLong("player_loading_time"));
        assertEquals(2000, data(events, 2).getLong("position"));
        assertEquals(250, data(events, 4).getLong("buffering_time"));
        assertEquals(4500, data(events, 5).getLong("from_position"));
    }

    @Test
    public void playAndPausePositionsBelowZeroGoOutAsZero() throws Exception {
        // Negative positions are clamped, so -3 and -1 both arrive as 0.
        collector.addPlayEvent(-3L);
        collector.addPauseEvent(-1L);
        JSONArray events = sent();
        assertEquals(0, data(events, 0).getLong("position"));
        assertEquals(0, data(events, 1).getLong("position"));
    }

    // 20 s of silence, 44.1 kHz mono 16-bit PCM.
    private File writeWav() throws Exception {
        // 44100 samples a second × 2 bytes × 20 s gives 1,764,000 data bytes after the 44-byte
        // header.
        int size = 44100 * 2 * 20;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header fields: PCM format 1, one channel, 44100 Hz, 88200 bytes a
        // second, 2-byte blocks, 16 bits, then the data chunk size.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    @Test
    public void trackAddsAPlayingSampleWhilePlaying() throws Exception {
        // AUDIO makes getBitrate read the audio format. For this file that is 44100 × 16 bits × 1
        // channel = 705600.
        config.playerType = MediastreamPlayerConfig.PlayerType.AUDIO;
        player.msPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(writeWav())));
        player.msPlayer.prepare();
        player.msPlayer.play();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the player to reach playing on the idled looper.
        while (!player.isPlaying() && System.currentTimeMillis() < end) {
            idle(10);
        }
        assertTrue(player.isPlaying());
        JSONObject playing = sent().getJSONObject(0);
        assertEquals("playing", playing.getString("name"));
        JSONObject data = playing.getJSONObject("data");
        // previousCurrentTime started at 0, so the streamed time equals the position. After the
        // sample, the stored value becomes that position.
        assertEquals(data.getLong("position"), data.getLong("relative_streamed_time"));
        assertEquals(data.getLong("position"), (long) player.getPreviousCurrentTime());
        assertEquals(20000, data.getLong("duration"));
        assertEquals(705600, data.getInt("content_audio_bitrate"));
        // The key is present even with no video track, where getResolution gives an empty string.
        assertTrue(data.has("content_resolution"));
        assertFalse(data.has("content_video_bitrate"));
    }

    @Test
    public void playingSampleRules() throws Exception {
        // Streamed time is the difference from the stored position: 30000 - 20000 = 10000. The
        // stored value then moves to 30000.
        player.setPreviousCurrentTime(20000L);
        collector.addPlayingEvent(30000L);
        JSONObject data = data(sent(), 0);
        assertEquals(10000, data.getLong("relative_streamed_time"));
        assertEquals(30000, (long) player.getPreviousCurrentTime());
        // The default VIDEO player type puts the bitrate under the video key only.
        assertTrue(data.has("content_video_bitrate"));
        assertFalse(data.has("content_audio_bitrate"));

        // No sample for LIVE content, during an ad or without a player: only the play event goes.
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        collector.addPlayingEvent(40000L);
        config.type = MediastreamPlayerConfig.VideoTypes.VOD;
        SimpleExoPlayer realPlayer = player.msPlayer;
        // An anonymous subclass whose isPlayingAd always returns true.
        player.msPlayer = new SimpleExoPlayer(new SimpleExoPlayer.Builder(context)) {
            @Override
            public boolean isPlayingAd() {
                return true;
            }
        };
        collector.addPlayingEvent(40000L);
        player.msPlayer.release();
        player.msPlayer = null;
        collector.addPlayingEvent(40000L);
        player.msPlayer = realPlayer;
        collector.addPlayEvent(1L);
        JSONArray events = sent();
        // None of the three skipped samples reached the batch. previousCurrentTime also stayed at
        // 30000, so skipping leaves it untouched.
        assertEquals(1, events.length());
        assertEquals("play", events.getJSONObject(0).getString("name"));
        assertEquals(30000, (long) player.getPreviousCurrentTime());
    }

    @Test
    public void trackSendsNothingWhileDisabledOrOffline() throws Exception {
        // Neither a disabled trackEnable nor a null active network lets a request out; the check
        // is that no body arrives within 500 ms.
        collector.addPlayEvent(1L);
        config.trackEnable = false;
        collector.track();
        config.trackEnable = true;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        collector.track();
        idle(500);
        assertEquals(0, server.bodies.size());
    }

    @Test
    public void eventsStayAfterAnErrorAndAreGoneAfterASuccess() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the first post
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config.trackHost = "http://127.0.0.1:" + port + InboundServer.PATH;
        collector = new MediastreamPlayerCollector(player, config);
        collector.addPlayEvent(1L);
        collector.track();
        idle(500);

        // Opens a server on the same port, so the retried events can now be delivered.
        InboundServer later = new InboundServer(port);
        try {
            collector.addPauseEvent(2L);
            collector.track();
            JSONArray events = batch(later, 1);
            // The play event from the failed post is sent again together with the new pause.
            assertEquals(2, events.length());
            assertEquals("play", events.getJSONObject(0).getString("name"));

            // An event added while the request is in flight is not dropped by its answer.
            collector.addSeekEvent(3L, 2L);
            collector.track();
            // content_end is queued after the seek request has left. The second batch must
            // therefore hold only the seek, and the third carries content_end.
            collector.addContentEndEvent(4L);
            events = batch(later, 2);
            assertEquals(1, events.length());
            assertEquals("seek", events.getJSONObject(0).getString("name"));
            collector.track();
            assertEquals("content_end", batch(later, 3).getJSONObject(0).getString("name"));
        } finally {
            later.stop();
        }
    }

    @Test
    public void collectorTracksEveryTenSecondsUntilStopped() throws Exception {
        collector.addPlayEvent(1L);
        collector.startCollector();
        // Nothing should go out in the first 9 s. The batch wait then allows up to 5 s more for
        // the 10-second tick.
        idle(9000);
        assertEquals(0, server.bodies.size());
        assertEquals("play", batch(server, 1).getJSONObject(0).getString("name"));
        collector.stopCollector();
        // A second stop is tolerated.
        collector.stopCollector();
        collector.addPauseEvent(2L);
        // After stopping, 11 s pass with a queued pause and no new batch arrives.
        idle(11000);
        assertEquals(1, server.bodies.size());
    }

}
