/*
 * Builds the ticket screen from a PublishInfo made from a small JSON event, recreates the activity
 * as a configuration change would, and checks that it stays open and still shows the same title.
 */
package com.sysato.me.ui.activity.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.PublishInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The ticket screen stays open with its activity when it is made again, as on turning the phone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivityTicketActivityTest {

    @Test
    public void theTicketStaysOpenWhenThePhoneIsTurned() {
        // Gson parses the JSON into Publish, which PublishInfo wraps for the activity_info extra;
        // only id, type and title are set.
        PublishInfo activity = new PublishInfo(new Gson().fromJson("{\"id\":7,\"type\":4,\"title\":\"周末爬山\"}",
                Publish.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTicketActivity.class)
                .putExtra("activity_info", activity);
        ActivityController<ActivityTicketActivity> ticket = Robolectric.buildActivity(ActivityTicketActivity.class,
                intent).setup();
        // recreate tears the activity down and builds a new one. The new one must still find its
        // event, whether from the intent or from saved state.
        ticket.recreate();
        assertFalse(ticket.get().isFinishing());
        assertEquals("周末爬山", ((TextView) ticket.get().findViewById(R.id.activity_ticket_detail_title)).getText().toString());
    }
}
