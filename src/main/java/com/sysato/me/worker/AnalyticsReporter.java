/*
 * Sends analytics events to the server in reports. Events that could not be sent are kept in a
 * pending list, stored as a JSON array in preferences so they survive restarts. start loads that
 * list once on the worker thread. reportEvents posts each batch there, and sendReport builds a
 * report from the batch plus all pending events, then posts a ReportSender that makes the HTTP
 * call. The callback posts pending-list changes back to the worker thread, so pendingEvents is
 * read and written only on that thread.
 */
package com.sysato.me.worker;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.SettingHttpAdapter;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.vo.WZAnalyticsEvent;
import com.sysato.me.model.vo.WZAnalyticsReport;
import com.sysato.me.network.NetworkErrorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AnalyticsReporter extends MessageDispatcher {

    /**
     * Events waiting to be resent. It is filled from preferences at start and whenever a report
     * fails.
     */
    private List<WZAnalyticsEvent> pendingEvents = new ArrayList<WZAnalyticsEvent>();

    private static AnalyticsReporter instance = null;

    /**
     * The first access creates and starts the reporter, which also loads any stored pending
     * events.
     */
    public static AnalyticsReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsReporter();
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    private AnalyticsReporter() {
    }

    @Override
    public void start(Context context) {
        // The guard keeps a second start call from loading the stored events again and adding
        // duplicates.
        if (!started) {
            super.start(context);
            loadPendingEvents();
        }
    }

    public void reportEvents(final WZAnalyticsEvent[] events) {
        // A null or empty batch sends nothing, so pending events wait for the next non-empty
        // batch.
        if (events == null || events.length <= 0) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                sendReport(events);
            }});
    }

    /**
     * Overwrites the whole stored value each time. An empty list is stored as "[]".
     */
    private void savePendingEvents() {
        JSONArray jsonArray = new JSONArray();
        if (!pendingEvents.isEmpty()) {
            for (WZAnalyticsEvent event : pendingEvents) {
                jsonArray.put(event.toEventJsonObject());
            }
        }

        PreferenceStore.putString("analytics_data", jsonArray.toString());
    }

    private void loadPendingEvents() {
        // Posted so loading runs on the worker thread before any report queued after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String jsonString = PreferenceStore.getString2("analytics_data");
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        JSONArray jsonArray = new JSONArray(jsonString);
                        for (int index = 0; index < jsonArray.length(); index++) {
                            WZAnalyticsEvent event = WZAnalyticsEvent.parseFromJson(jsonArray.getJSONObject(index));
                            // Entries that fail to parse into an event are skipped.
                            if (event != null) {
                                pendingEvents.add(event);
                            }
                        }
                    } catch (JSONException e) {
                        // If the JSON is malformed partway through, the events parsed before the
                        // error stay in the list.
                        e.printStackTrace();
                    }
                }
            }});
    }

    /**
     * A report carries the new events plus every pending one. On success the pending events sent in
     * it are removed. On failure only the new events are added, so nothing is stored twice. Example: 2
     * pending plus 3 new that fail leaves 5 pending.
     */
    private void sendReport(final WZAnalyticsEvent[] events) {
        WZAnalyticsReport report = new WZAnalyticsReport(context);
        report.addEvents(Arrays.asList(events));
        // The snapshot lets success remove only the events that were in this report, not ones
        // added while the request was running.
        final List<WZAnalyticsEvent> sentPending = new ArrayList<WZAnalyticsEvent>(pendingEvents);
        if (!sentPending.isEmpty()) {
            report.addEvents(sentPending);
        }

        ReportSender.ReportCallback callback = new ReportSender.ReportCallback() {

            @Override
            public void onComplete() {
                onFailure(10000001);
            }

            @Override
            public void onSuccess() {
                // Posted so that pendingEvents is updated on the worker thread, not on the thread
                // delivering the response.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WZAnalyticsEvent sent : sentPending) {
                            // List.remove drops the first element equal to each sent event.
                            pendingEvents.remove(sent);
                        }
                        savePendingEvents();
                    }});
            }

            @Override
            public void onFailure(int reason) {
                // Keep the events so they are sent with the next report
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingEvents.addAll(Arrays.asList(events));
                        savePendingEvents();
                    }});
            }};

        ReportSender sender = ReportSender.create(context, report, callback);
        // The request is started on a later pass of the worker loop, not inside this call.
        handler.post(sender);            
    }

    /**
     * A Runnable that makes one report request. action decides what run does.
     */
    private static class ReportSender implements Runnable {

        private ReportAction action;
        private Context context;
        private WZAnalyticsReport report;
        private ReportCallback callback;

        public static ReportSender create(Context context, WZAnalyticsReport report, ReportCallback callback) {
            ReportSender sender = new ReportSender();
            sender.action = ReportAction.SEND_REPORT;
            sender.context = context;
            sender.report = report;
            sender.callback = callback;
            return sender;
        }

        @Override
        public void run() {
            // Any action other than SEND_REPORT ends in onComplete, which the reporter treats as a
            // failure.
            switch (action) {
                case SEND_REPORT:
                    sendRequest();
                    break;
                default:
                    callback.onComplete();
                    break;
            }
        }

        private void sendRequest() {
            Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

                @Override
                public void onResponse(SimpleResponse response) {
                    // A missing response or missing meta counts as failure 30000000.
                    if (response != null && response.getMeta() != null) {
                        if (!response.getMeta().isSuccessed()) {
                            callback.onFailure(response.getMeta().getCode());
                        } else {
                            callback.onSuccess();
                        }
                    } else {
                        callback.onFailure(30000000);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // When the helper handles the error itself, the callback is not called, so the
                    // pending list stays as it was.
                    if (!NetworkErrorHelper.handleServerError(error, context)) {
                        callback.onFailure(NetworkErrorHelper.getErrorCode(error));
                    }
                }
            };

            SettingHttpAdapter.reportEvent(report, listener, errorListener);
        }

        private enum ReportAction {
            SEND_REPORT,
        }

        /**
         * Adds success and failure outcomes to CompletionCallback's onComplete.
         */
        public static interface ReportCallback extends CompletionCallback {
            public void onSuccess();
            public void onFailure(int reason);
        }

    }

}
