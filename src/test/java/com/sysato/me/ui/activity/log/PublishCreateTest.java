/*
 * Exercises the publish screens without a backend. The checks cover the chooser, which starts a
 * create screen and finishes; the vote form's checks and its hand-off to PublishManager; the vote
 * form's saved instance state; and a notice kept as a draft. Results are read through Robolectric
 * shadows (started intents, toasts, dialogs) and through a Handler added to PublishManager. await
 * drains the main looper and sleeps so PublishManager's own thread can post back.
 */
package com.sysato.me.ui.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.DateUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * P1, P3, P4 and the drafts of P2: the post button's chooser opens each create screen through the manifest;
 * the vote form's rules (two options at least, the chosen end time) before it hands the vote to
 * PublishManager; a notice saved as a draft on the way back is listed by PublishDraftboxListActivity and
 * opens its editor again.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublishCreateTest {

    /**
     * Runs after each test so the next one gets its own PublishManager from getInstance.
     */
    @After
    public void dropManager() {
        PublishManager.destroyInstance();
    }

    /** Runs the main looper (and lets PublishManager's thread work) until cond holds, at most about 10 s. */
    private static boolean await(Condition cond) throws Exception {
        // Each of up to 100 rounds advances the paused main looper by 100 ms, running what was
        // posted to it, then checks cond and sleeps 50 ms of real time so other threads can
        // progress; false means cond never held.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Gives the class an intent would start: its explicit component if set, otherwise the activity
     * the manifest resolves for it, or null if none matches; this is how the chooser's intents are
     * checked either way.
     */
    private static String resolved(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void chooserOpensEachCreateScreenAndCloses() {
        // buttons[i] must open screens[i]; a new chooser is built every round because each click
        // is expected to finish it.
        int[] buttons = { R.id.publish_choose_activity_btn, R.id.publish_choose_show_btn, R.id.publish_choose_vote_btn };
        Class<?>[] screens = { ActivityCreateActivity.class, PublishCreateActivity.class, VoteCreateActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            Activity chooser = Robolectric.buildActivity(PublishChooseActivity.class).setup().get();
            chooser.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(chooser).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(screens[i].getName(), resolved(next));
            assertTrue(chooser.isFinishing());
        }
        // The close button starts nothing and still finishes the chooser.
        Activity chooser = Robolectric.buildActivity(PublishChooseActivity.class).setup().get();
        chooser.findViewById(R.id.publish_choose_close_btn).performClick();
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void voteNeedsTwoOptionsThenGoesOutWithItsEndTime() throws Exception {
        final List<PublishInfo> created = new ArrayList<PublishInfo>();
        // The Handler runs on the main looper, so the PublishInfo objects PublishManager sends
        // with what 300005 arrive only while await idles that looper.
        PublishManager.getInstance().addListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 300005) {
                    created.add((PublishInfo) msg.obj);
                }
            }
        });
        // A new vote form starts with two option rows.
        VoteCreateActivity vote = Robolectric.buildActivity(VoteCreateActivity.class).setup().get();
        LinearLayout options = (LinearLayout) vote.findViewById(R.id.vote_create_option_layout);
        assertEquals(2, options.getChildCount());

        ((EditText) vote.findViewById(R.id.vote_create_title_et)).setText("周末去哪");
        ((EditText) vote.findViewById(R.id.vote_create_option_1)).setText("爬山");
        // With the title and only the first option filled, sending is refused with the
        // too-few-options toast and the form stays open.
        vote.findViewById(R.id.vote_create_btn).performClick();
        assertEquals(vote.getString(R.string.vote_create_option_too_few), ShadowToast.getTextOfLatestToast());
        assertFalse(vote.isFinishing());

        // The third end-time choice is picked before sending; its effect is checked on the end
        // time below.
        vote.findViewById(R.id.vote_create_end_time_3).performClick();
        ((EditText) vote.findViewById(R.id.vote_create_option_2)).setText("看展");
        // Taken before the click, so it is no later than the moment the form computes the end time
        // from.
        long before = System.currentTimeMillis();
        vote.findViewById(R.id.vote_create_btn).performClick();
        // With two filled options the form finishes at once, while the vote reaches the listener
        // later.
        assertTrue(vote.isFinishing());
        assertTrue("the vote was not handed to PublishManager", await(new Condition() {
            @Override
            public boolean holds() {
                return !created.isEmpty();
            }
        }));
        PublishInfo sent = created.get(0);
        // The vote is checked as type 3 with the entered title and both options.
        assertEquals(3, sent.getType());
        assertEquals("周末去哪", sent.getTitle());
        assertEquals(2, sent.getVoteOptions().size());
        // Whole days from before to the vote's end time; the added minute lets an end just short
        // of three full days still count, e.g. (259,190,000 + 60,000) / 86,400,000 = 3.
        long days = (DateUtils.parseIsoDate(sent.getVoteEndTime()).getTime() - before + 60000) / (24L * 3600 * 1000);
        assertEquals(3, days);
    }

    /** A vote draft of two options, as the draft box hands it to the editor. */
    private static Intent voteDraft() {
        // Each call builds a new draft and intent, so both screens below start from the same two
        // options.
        PublishInfo draft = PublishInfo.createPublishVote(null);
        ArrayList<WZVoteOption> options = new ArrayList<WZVoteOption>();
        options.add(WZVoteOption.createVoteOption("爬山"));
        options.add(WZVoteOption.createVoteOption("看展"));
        draft.setVoteOptions(options);
        return new Intent().putExtra("vote_info", draft);
    }

    @Test
    public void voteDraftKeepsAnOptionAddedBeforeTheProcessIsRecreated() {
        ActivityController<VoteCreateActivity> screen = Robolectric.buildActivity(VoteCreateActivity.class, voteDraft()).setup();
        // Adding an option creates a third field, which gets its text before the state is saved.
        screen.get().findViewById(R.id.vote_create_add_option_btn).performClick();
        ((EditText) screen.get().findViewById(R.id.vote_create_option_3)).setText("看电影");
        Bundle state = new Bundle();
        screen.saveInstanceState(state);

        // a new process gets the draft intent again, as first sent, and the saved state
        VoteCreateActivity again = Robolectric.buildActivity(VoteCreateActivity.class, voteDraft()).setup(state).get();
        // The saved state must win over the intent: three option rows and the third one's text,
        // though the intent holds only two options.
        assertEquals(3, ((LinearLayout) again.findViewById(R.id.vote_create_option_layout)).getChildCount());
        assertEquals("看电影", ((EditText) again.findViewById(R.id.vote_create_option_3)).getText().toString());
    }

    @Test
    public void noticeSavedAsDraftIsListedAndOpensItsEditor() throws Exception {
        NoticeCreateActivity notice = Robolectric.buildActivity(NoticeCreateActivity.class).setup().get();
        ((EditText) notice.findViewById(R.id.notice_create_content_et)).setText("周六早上八点集合");
        // Going back with content opens a dialog; its right button is the one that keeps the
        // draft, after which the notice screen finishes.
        notice.findViewById(R.id.notice_create_back_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wz_alert_dialog_right_btn).performClick();
        assertTrue(notice.isFinishing());

        final Activity drafts = Robolectric.buildActivity(PublishDraftboxListActivity.class).setup().get();
        final ListView list = (ListView) drafts.findViewById(R.id.draftbox_list_listview);
        // The draft box fills its list later, so await waits for the adapter to exist and hold
        // exactly the one draft.
        assertTrue("the draft is not listed", await(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        // With a draft listed, the clear button is shown.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.activity_draftbox_list_clear_btn).getVisibility());

        // Clicking the first row opens NoticeCreateActivity with the draft under notice_info; the
        // draft's text and status 4 are checked.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(drafts).getNextStartedActivity();
        assertEquals(NoticeCreateActivity.class.getName(), resolved(edit));
        PublishInfo draft = (PublishInfo) edit.getSerializableExtra("notice_info");
        assertEquals("周六早上八点集合", draft.getTextContent());
        assertEquals(4, draft.getStatus());
    }
}
