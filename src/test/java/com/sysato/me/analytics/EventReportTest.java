/*
 * Sends analytics events against the backend that BackendStandIn starts once for the class, and
 * checks the result in the backend's log file. ServiceState.maintenance makes the server refuse
 * reports, and the @After step switches that off so later tests see a working server. The test
 * reports an event while refusals are on. It then waits for the 503 line in the log and for the
 * event id to show up in the "analytics_data" preference. Once refusals are off, tracking a new
 * event has to send both the new event and the kept one.
 */
package com.sysato.me.analytics;

import static org.junit.Assert.assertTrue;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.ServiceState;

import com.sysato.me.config.PreferenceStore;
import com.sysato.me.model.vo.WZAnalyticsEvent;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.worker.AnalyticsReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * S7: the events EventTracker hands to AnalyticsReporter reach the stand-in's statistics endpoint; a report
 * the server refuses (here under maintenance) keeps its events, which go with the next report.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventReportTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void maintenanceOver() throws Exception {
        ServiceState.maintenance(0);
    }

    /** Whether the stand-in logged a line holding both texts. */
    private static boolean logged(final String a, final String b) throws Exception {
        return Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                // Rereads the whole log on every poll. ISO-8859-1 maps every byte to a character,
                // so no byte in the log makes the read fail.
                for (String line : Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.ISO_8859_1)) {
                    if (line.contains(a) && line.contains(b)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void refusedEventsGoWithTheNextReport() throws Exception {
        // nanoTime makes the event id unique, so a log line from an earlier report cannot match
        // it.
        String kept = "s7_kept_" + System.nanoTime();
        ServiceState.maintenance(30);
        AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent(kept) });
        assertTrue("report not refused", logged(kept, "-> 503"));
        // A final copy, because the anonymous Condition can only capture final locals.
        final String pending = kept;
        assertTrue("refused event not kept", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                String saved = PreferenceStore.getString2("analytics_data");
                return saved != null && saved.contains(pending);
            }
        }));

        ServiceState.maintenance(0);
        // Tracking a registration event starts a new report. The test then expects that report to
        // carry the kept event as well.
        EventTracker.trackPhoneRegister(RuntimeEnvironment.getApplication(), EventTracker.PhoneRegisterEvent.PHONE_REGISTER_DONE);
        assertTrue("tracked event not reported", logged("statistics event", "\"event_id\":\"phone_register\""));
        assertTrue("kept event not sent again", logged("statistics event", "\"event_id\":\"" + kept + "\""));
    }
}
