/*
 * Buffers playback analytics events as JSON objects and posts them in batches to a tracking
 * endpoint. Each add method builds an event with a name and a nested data object holding a
 * timestamp and the playback, session and unique ids, adds the date, account and content ids at
 * the top level, and appends it to one shared array. startCollector schedules a Timer that calls
 * track every ten seconds. track may add a playing event, then posts the whole buffer when it is
 * non-empty and a network is connected. Sent events are removed only on a successful response, and
 * the add methods, track and that removal all lock on the collector instance.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerCollector {

    /**
     * Endpoint for every post, fixed once in the constructor.
     */
    private String TRACK_HOST = "";

    private static String TRACK_HOST_PROD = "https://metrics.mediaplatform.example/inbound/v1/event/register/";
    private static String TRACK_HOST_DEV = "https://inbound-metrics.dev-platform.example/inbound/v1/event/register/";

    /**
     * Seconds, multiplied by 1000 when scheduling because Timer takes milliseconds: 10 becomes
     * 10000 ms, used as both the first delay and the period.
     */
    private static Integer PING_INTERVAL_SECONDS = 10;

    private MediastreamPlayer mdstrm;
    private MediastreamPlayerConfig config;
    private RequestQueue requestQueue;

    private Timer collectorTimer;
    /**
     * Pending events not yet confirmed as delivered; the success handler replaces this field with
     * a new array instead of editing it in place.
     */
    private JSONArray eventsJsonArray = new JSONArray();

    private String TAG = "SDK-Collector";

    public MediastreamPlayerCollector(MediastreamPlayer parent, MediastreamPlayerConfig config) {

        this.mdstrm = parent;
        this.config = config;

        // An explicit trackHost wins over the environment; DEV selects the dev endpoint and any
        // other environment, including null, falls back to production.
        if (config.trackHost != null) {
            TRACK_HOST = config.trackHost;
        } else if (config.environment == MediastreamPlayerConfig.Environment.DEV) {
            TRACK_HOST = TRACK_HOST_DEV;
        } else {
            TRACK_HOST = TRACK_HOST_PROD;
        }

    }

    /**
     * The loading time is stored as given, with no clamping.
     */
    public synchronized void addPlayerLoadEvent(Long loadingTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("player_loading_time", loadingTime);
            eventData.put("name", "player_loaded");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addPlayEvent(Long currentTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            // Negative positions are clamped to zero, so -250 is reported as 0.
            currentTime = currentTime < 0 ? 0 : currentTime;
            eventDataDetails.put("position", currentTime);
            eventData.put("name", "play");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addPauseEvent(Long currentTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            currentTime = currentTime < 0 ? 0 : currentTime;
            eventDataDetails.put("position", currentTime);
            eventData.put("name", "pause");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addContentEndEvent(Long currentTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            // Unlike play and pause, this position is stored without clamping negatives.
            eventDataDetails.put("position", currentTime);
            eventData.put("name", "content_end");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addPlayingEvent(Long currentTime) {
        try {
            // With no player, or while an ad plays, nothing is recorded, and only VOD content
            // produces a playing event.
            if (mdstrm == null || mdstrm.msPlayer == null) {
                return;
            }

            if (mdstrm.msPlayer.isPlayingAd()) {
                return;
            }

            if (mdstrm.getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.VOD) {

                JSONObject eventData = new JSONObject();
                JSONObject eventDataDetails = new JSONObject();

                eventDataDetails = fillBasicData(eventDataDetails);

                // The reported position comes from the player, not from the currentTime argument,
                // which is only used for the relative time below.
                Long position = mdstrm.getFixedCurrentTime();
                eventDataDetails.put("position", position);
                // Time streamed since the previous playing event: previous 20000 and current 30000
                // give 10000. Storing the current value right after makes the next call measure
                // from here.
                Long relativeTime = currentTime - mdstrm.getPreviousCurrentTime();
                mdstrm.setPreviousCurrentTime(currentTime);
                eventDataDetails.put("relative_streamed_time", relativeTime);
                eventDataDetails.put("duration", mdstrm.msPlayer.getDuration());
                eventDataDetails.put("content_resolution", mdstrm.getResolution());
                // Audio content reports its bitrate under the audio key; every other player type
                // uses the video key.
                if (mdstrm.getCurrentMediaConfig().playerType == MediastreamPlayerConfig.PlayerType.AUDIO) {
                    eventDataDetails.put("content_audio_bitrate", mdstrm.getBitrate());
                } else {
                    eventDataDetails.put("content_video_bitrate", mdstrm.getBitrate());
                }

                eventData.put("name", "playing");
                eventData.put("data", eventDataDetails);

                addDateAndAccount(eventData);

                eventsJsonArray.put(eventData);

            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addBufferingEvent(Long currentTime, Long buffTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("position", currentTime);
            eventDataDetails.put("buffering_time", buffTime);
            eventData.put("name", "buffering");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public synchronized void addSeekEvent(Long currentTime, Long prevTime) {
        try {

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("position", currentTime);
            eventDataDetails.put("from_position", prevTime);
            eventData.put("name", "seek");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void startCollector() {
        startCollectorPing();
    }

    public void stopCollector() {
        stopCollectorPing();
    }

    /**
     * Mutates and returns the same object; on a JSONException the fields put so far are kept and
     * the object is still returned.
     */
    private JSONObject fillBasicData(JSONObject data) {
        try {

            data.put("timestamp", getFormattedCurrentDate());
            data.put("playback_id", mdstrm.getPBId());
            data.put("session_id", mdstrm.getSId());
            data.put("unique_id", mdstrm.getUId());


        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
        return data;
    }

    private void addDateAndAccount(JSONObject data) {
        try {

            // Computed separately from the inner timestamp, so the two can differ when a second
            // boundary passes between the calls.
            data.put("date", getFormattedCurrentDate());
            data.put("account_id", config.accountID);
            data.put("content_id", config.id);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Formats the current instant in UTC; the Z pattern writes the offset as +0000 because the
     * zone is forced to UTC.
     */
    String getFormattedCurrentDate() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        return outputFmt.format(currentTime);
    }

    private void startCollectorPing() {
        try {
            // Timer runs CollectorTask on its own background thread, which is why track and the
            // add methods are synchronized with the callers on the player side.
            this.collectorTimer = new Timer();
            this.collectorTimer.schedule(new CollectorTask(), PING_INTERVAL_SECONDS * 1000, PING_INTERVAL_SECONDS * 1000);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopCollectorPing() {
        try {
            // A cancelled Timer cannot schedule again, so the field is cleared to let a later
            // startCollector create a fresh one; purge drops the cancelled task from its queue.
            if (this.collectorTimer != null) {
                this.collectorTimer.cancel();
                this.collectorTimer.purge();
                this.collectorTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as unavailable.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Timer callback that hands each tick to track.
     */
    private class CollectorTask extends TimerTask {
        @Override
        public void run() {
            track();
        }
    }

    public final synchronized void track() {
        try {

            // With tracking disabled, track neither records a playing event nor sends; events
            // added through the add methods still accumulate in the buffer.
            if (!config.trackEnable) {
                return;
            }

            JSONObject data = new JSONObject();

            // Check for playing event
            if (this.mdstrm.isPlaying()) {
                // Passes the player's fixed current time, so the relative streamed time is
                // measured between consecutive ticks of this timer.
                this.addPlayingEvent(this.mdstrm.getFixedCurrentTime());
            }

            // Check for buffering event
            if (this.mdstrm.isBuffering()) {
            }

            // Send if has elems and has active internet connection
            if (eventsJsonArray.length() > 0 && isNetworkAvailable(mdstrm.getPlayerContext())) {
                // The payload wraps the live buffer, not a copy; sendData records which elements
                // it contained before the request goes out.
                data.put("data", eventsJsonArray);
                sendData(data);
            }


        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    private void sendData(JSONObject data){
        try {

            Log.d(TAG, "Tracking: " + data.toString());

            // The queue is created lazily on the first send and reused afterwards.
            if(requestQueue == null){
                requestQueue = Volley.newRequestQueue(mdstrm.getPlayerContext());
            }

            // The events in this batch: a success removes only these, not events added while the
            // request is in flight.
            final List<Object> sent = new ArrayList<>();
            // sent holds the same event objects as the buffer, and the success handler matches
            // them with contains, so removal depends on the buffer still holding these objects.
            for (int i = 0; i < data.getJSONArray("data").length(); i++) {
                sent.add(data.getJSONArray("data").opt(i));
            }

            // Volley runs the request off the calling thread and returns at once, so track
            // finishes and releases its lock before any response arrives.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, TRACK_HOST, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            // The sent events leave the buffer only after a successful response. On
                            // error they stay queued and are posted again with the next batch.
                            synchronized (MediastreamPlayerCollector.this) {
                                // Keeps only events absent from this batch: a buffer of A, B, C
                                // after sending A and B becomes C.
                                JSONArray left = new JSONArray();
                                for (int i = 0; i < eventsJsonArray.length(); i++) {
                                    if (!sent.contains(eventsJsonArray.opt(i))) {
                                        left.put(eventsJsonArray.opt(i));
                                    }
                                }
                                eventsJsonArray = left;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                }
            });

            requestQueue.add(jsonObjectRequest);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


}
