/*
 * Records session start and stop as Event rows in LocalStore and increments a counter kept per app
 * and per event type. It then uploads every pending event for the app as one JSON array. Recording
 * runs on the caller's thread, while the upload runs later on the shared HttpQueue, so the batch
 * read there can include events saved after the enqueue. Events are deleted only when the server
 * reports success, so events from a failed upload are sent again on the next start or stop.
 */
package com.teltenor.dam.device;

import android.content.Context;

import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.models.store.Event;
import com.teltenor.dam.models.store.EventStatistics;
import com.teltenor.device.Constants;
import com.teltenor.device.Logger;
import com.teltenor.device.TimeUtils;
import com.teltenor.device.net.AsyncResponseHandler;
import com.teltenor.device.net.SyncHttpClient;
import com.teltenor.http.HttpQueue;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

import java.util.List;
import java.util.UUID;

/**
 * 会话跟踪：start/stop各记一条事件，待上报的事件以JSON上传，成功后删除
 */
public class SessionTracker {
    private final Context context;
    private final String appId;

    public SessionTracker(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void start() {
        record("session_start");
        upload();
    }

    public void stop() {
        record("session_stop");
        upload();
    }

    private void record(String type) {
        Event event = new Event();
        event.primaryId = UUID.randomUUID().toString();
        event.appid = appId;
        event.type = type;
        event.time = TimeUtils.format(Constants.DATE_TIME_MILLIS);
        event.reportStatus = 1;
        LocalStore store = LocalStore.getInstance();
        store.saveEvents(new Event[] {event});

        // The counter key joins the app id and the event type. For example, A1 and session_start
        // give A1_session_start, so starts and stops are counted separately for each app.
        String statId = appId + "_" + type;
        EventStatistics stat = store.getEventStatistics(statId);
        if (stat == null) {
            stat = new EventStatistics();
            stat.primaryId = statId;
        }
        stat.count++;
        store.saveEventStatistics(stat);
    }

    private void upload() {
        HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
            @Override
            public void run() {
                final List<Event> pending = LocalStore.getInstance().getPendingEvents(appId);
                if (pending.isEmpty()) {
                    return;
                }
                // Builds the array by hand. A comma is prepended whenever the buffer holds more
                // than the opening bracket, so two events give [e1,e2].
                StringBuilder json = new StringBuilder("[");
                for (Event e : pending) {
                    json.append(json.length() > 1 ? "," : "").append(e.toJsonString());
                }
                json.append(']');
                SyncHttpClient client = new SyncHttpClient();
                client.setTimeout(5000);
                client.post(null, EndpointUrls.getSessionUrl(), null, new ByteArrayEntity(json.toString().getBytes()),
                        "application/json", new AsyncResponseHandler(null) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Deletes exactly the events that were sent, using the list read
                                // before the request, so events recorded in the meantime stay for
                                // the next upload.
                                LocalStore.getInstance().deleteEvents(pending.toArray(new Event[pending.size()]));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Logger.warn("Upload session events FAILED " + statusCode);
                            }
                        });
            }
        });
    }
}
