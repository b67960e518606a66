/*
 * Runs the group features end to end. Each test makes fresh people with Groups.person, builds
 * groups and requests for them with Groups.call against the endpoints under GROUP, and signs the
 * app in as one of them to drive the group screens with Robolectric. Results are read back over
 * HTTP with a member's token, or from GroupManager, whose answers arrive on the main looper as
 * messages collected by listen. Activities started by a click are rebuilt from the recorded
 * intent, and results meant for a caller are passed back with receiveResult. The @After hook signs
 * out through Groups.signOut.
 */
package com.sysato.me.ui.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.friend.FriendSelectActivity;
import com.sysato.me.ui.activity.log.ActivityInviteActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups (G1 to G7) against the backend stand-in: the app's user works through the group screens, the other
 * people of a test act by plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupTest {

    /**
     * Base of every group endpoint the tests call; paths such as an id plus /member/ are appended
     * to it.
     */
    private static final String GROUP = "https://server.example:8443/group/";

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void leave() throws Exception {
        Groups.signOut();
    }

    /** Every text shown by the view and its children. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Whether a text shown in the view holds the words. */
    private static boolean shows(View view, String words) {
        for (String text : texts(view)) {
            if (text.contains(words)) {
                return true;
            }
        }
        return false;
    }

    /** The position of the first row of the list that shows the text, or -1. */
    private static int rowShowing(ListView list, String text) {
        // Builds each row anew with getView. A match needs one TextView whose whole text equals
        // text, because List.contains uses equals.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && texts(row).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The nickname a new person gets: 用户 plus the last four digits of the phone, so 13802450427
     * gives 用户0427.
     */
    private static String nickname(Groups.Person p) {
        return "用户" + p.phone.substring(p.phone.length() - 4);
    }

    private static List<String> memberNames(long groupId, String token) throws Exception {
        // Reads one page of up to 100 members, enough for these groups of at most four; each
        // entry's name is under member.nickname.
        JSONArray members = Groups.call("GET", GROUP + groupId + "/member/?page_size=100", null, token).getJSONArray("data");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < members.length(); i++) {
            names.add(members.getJSONObject(i).getJSONObject("member").getString("nickname"));
        }
        return names;
    }

    /** G3 and G1: two friends picked on FriendSelectActivity make a group with them, shown under my groups. */
    @Test
    public void pickedFriendsMakeAGroupShownInMyGroups() throws Exception {
        final Groups.Person me = Groups.person();
        Groups.Person b = Groups.person();
        Groups.Person c = Groups.person();
        Groups.befriend(me, b);
        Groups.befriend(me, c);
        Groups.signIn(me);
        // The friend cache must hold both friends before the select screen opens, so a refresh is
        // forced and awaited.
        FriendManager.getInstance().refreshFriendList();
        assertTrue("friends not loaded", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return FriendManager.getInstance().getCachedFriends() != null
                        && FriendManager.getInstance().getCachedFriends().size() == 2;
            }
        }));

        Intent pick = new Intent(Intent.ACTION_VIEW).putExtra("action_type", 3);
        final FriendSelectActivity select = Robolectric.buildActivity(FriendSelectActivity.class, pick).setup().get();
        final ListView friends = (ListView) select.findViewById(R.id.select_friend_listview);
        assertTrue("friends not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Three rows for two friends; the loop below clicks only rows whose item id is not
                // negative.
                return friends.getAdapter().getCount() == 3;
            }
        }));
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            long id = friends.getAdapter().getItemId(i);
            if (id >= 0) {
                friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, id);
            }
        }
        // The done click with both friends picked creates the group.
        select.findViewById(R.id.select_friend_done_btn).performClick();
        // Making the group is a server call, so finishing is polled.
        assertTrue("no group made", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return select.isFinishing();
            }
        }));
        assertEquals(7101, shadowOf(select).getResultCode());
        GroupInfo made = (GroupInfo) shadowOf(select).getResultIntent().getSerializableExtra("chat_peer");
        assertNotNull(made);
        List<String> names = memberNames(made.getId(), me.token);
        // Three members: the signed-in creator and the two picked friends.
        assertEquals(3, names.size());
        assertTrue(names.contains(nickname(b)) && names.contains(nickname(c)));

        // The name is taken from the returned GroupInfo, because the test never sets one.
        final String name = made.getName();
        GroupListActivity mine = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        final ListView rows = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                mine.findViewById(R.id.activity_group_list)).getWrappedList();
        assertTrue("the group is not in my groups", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(rows, name) >= 0;
            }
        }));
    }

    /** G2: a shared group link shows the group to someone outside it, who applies with a reason. */
    @Test
    public void sharedGroupShowsToAnOutsiderWhoApplies() throws Exception {
        Groups.Person owner = Groups.person();
        Groups.Person b = Groups.person();
        final Groups.Person me = Groups.person();
        // The owner makes the group with b; me stays outside it, and only the app signs in as me.
        final long groupId = Groups.group(owner, "徒步群", b);
        Groups.signIn(me);

        GroupInfo shared = new GroupInfo();
        shared.setId(groupId);
        // The GroupInfo carries only the id, so the name field showing 徒步群 proves the screen
        // loaded the group itself.
        Intent link = new Intent("com.sysato.me.ui.activity.group.VIEW_SHARE_GROUP_INTRACIRCLE_MARKET")
                .putExtra("group_info", shared);
        final GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, link).setup().get();
        assertTrue("the group is not shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return "徒步群".equals(((TextView) detail.findViewById(R.id.group_profile_group_name)).getText().toString());
            }
        }));
        // For someone outside the group, the bottom button opens GroupVerifyActivity.
        detail.findViewById(R.id.group_profile_bottom_btn).performClick();
        Intent verify = Groups.opened(GroupVerifyActivity.class.getName());
        GroupVerifyActivity apply = Robolectric.buildActivity(GroupVerifyActivity.class, verify).setup().get();
        ((TextView) apply.findViewById(R.id.verify_group_edit)).setText("一起走");
        apply.findViewById(R.id.group_verify_send_btn).performClick();
        final String ownerToken = owner.token;
        // The application is checked from the owner's side: exactly one pending entry, from me's
        // id, with the typed text as its latest comment.
        assertTrue("no application pending", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                JSONArray pending = Groups.call("GET", GROUP + groupId + "/pending/", null, ownerToken).getJSONArray("data");
                return pending.length() == 1 && pending.getJSONObject(0).getJSONObject("user").getLong("id") == me.id
                        && "一起走".equals(pending.getJSONObject(0).getJSONObject("latest_comment").getString("text"));
            }
        }));
    }

    /** G5: the owner sees an application in the group's pending list and approves it: a new member. */
    @Test
    public void ownerApprovesAnApplication() throws Exception {
        Groups.Person me = Groups.person();
        Groups.Person b = Groups.person();
        final Groups.Person applicant = Groups.person();
        final long groupId = Groups.group(me, "读书会", b);
        // The application is made by HTTP before sign-in, so the list loaded on opening already
        // includes it.
        Groups.call("POST", GROUP + groupId + "/apply/", new JSONObject().put("comment", "我也读书"), applicant.token);
        Groups.signIn(me);

        GroupInfo group = new GroupInfo();
        group.setId(groupId);
        Intent open = new Intent().putExtra("group_info", group).putExtra("view_from", 1);
        GroupApplyMembersActivity screen = Robolectric.buildActivity(GroupApplyMembersActivity.class, open).setup().get();
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                screen.findViewById(R.id.new_group_member_pull_refresh_list)).getRefreshableView();
        assertTrue("the application is not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(list, nickname(applicant)) >= 0;
            }
        }));
        // The row is rebuilt at the found position to check its comment and to click its approve
        // button.
        View row = list.getAdapter().getView(rowShowing(list, nickname(applicant)), null, list);
        assertTrue(texts(row).contains("我也读书"));
        row.findViewById(R.id.new_group_member_approve_btn).performClick();
        final String token = me.token;
        // Approval is confirmed by the applicant's nickname appearing in the member list read with
        // the owner's token.
        assertTrue("not a member after approval", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                return memberNames(groupId, token).contains(nickname(applicant));
            }
        }));
    }

    /** G6: my nickname in the group is saved; an emptied group name is refused and the name stays. */
    @Test
    public void nicknameIsSavedAndAnEmptyGroupNameRefused() throws Exception {
        Groups.Person me = Groups.person();
        Groups.Person b = Groups.person();
        final long groupId = Groups.group(me, "羽毛球", b);
        Groups.signIn(me);

        final GroupManager groups = GroupManager.getInstance();
        // The nickname screen is given the signed-in user's member record, so the wait needs both
        // the synced group and that member in GroupManager.
        groups.syncGroupList();
        assertTrue("the group was not loaded", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return groups.getGroup(groupId) != null
                        && groups.getGroupMember(AccountManager.getInstance().getUserId(), groupId) != null;
            }
        }));

        Intent nick = new Intent("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET")
                .putExtra("member_info", groups.getGroupMember(AccountManager.getInstance().getUserId(), groupId));
        final GroupFieldUpdateActivity field = Robolectric.buildActivity(GroupFieldUpdateActivity.class, nick).setup().get();
        ((TextView) field.findViewById(R.id.group_field_update_text)).setText("老王");
        field.findViewById(R.id.group_field_update_done_btn).performClick();
        assertTrue("the nickname screen did not close", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return field.isFinishing();
            }
        }));
        // The saved nickname is read back as member_info.alias in the owner's view of the group.
        JSONObject mine = Groups.call("GET", GROUP + groupId + "/", null, me.token).getJSONObject("data").getJSONObject("member_info");
        assertEquals("老王", mine.getString("alias"));

        GroupInfo loaded = groups.getGroup(groupId);
        // The name is emptied on the GroupInfo handed to the edit screen; the server's name should
        // stay 羽毛球.
        loaded.setName("");
        Intent edit = new Intent().putExtra("group_info", loaded);
        GroupProfileEditActivity profile = Robolectric.buildActivity(GroupProfileEditActivity.class, edit).setup().get();
        // Resetting first means any toast seen later came from the done click.
        ShadowToast.reset();
        profile.findViewById(R.id.group_data_update_done_btn).performClick();
        assertTrue("no refusal shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        assertEquals(profile.getString(R.string.group_data_update_failed), ShadowToast.getTextOfLatestToast());
        // The refusal must also leave the server's name unchanged.
        assertEquals("羽毛球", Groups.call("GET", GROUP + groupId + "/", null, me.token).getJSONObject("data").getString("name"));
    }

    /** Collects GroupManager's messages of the given kinds. */
    private static List<Message> listen(int... kinds) {
        // Registers a Handler on the main looper with GroupManager and returns the live list it
        // fills, which callers poll. Message.obtain(msg) keeps a copy because the looper recycles
        // a message once handleMessage returns.
        final List<Message> got = new ArrayList<Message>();
        final List<Integer> wanted = new ArrayList<Integer>();
        for (int k : kinds) {
            wanted.add(k);
        }
        GroupManager.getInstance().addListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (wanted.contains(msg.what)) {
                    got.add(Message.obtain(msg));
                }
            }
        });
        return got;
    }

    /** G4: a code entered on the keypad joins the group someone made with it; a code of five digits fails. */
    @Test
    public void faceToFaceCodeGathersPeopleAndAWrongCodeFails() throws Exception {
        Groups.Person me = Groups.person();
        Groups.Person b = Groups.person();
        // A four-digit code that varies between runs: a nanoTime remainder of 3456 gives 4456. b
        // applies with it by HTTP, and the reply holds the group made for it.
        int code = 1000 + (int) (System.nanoTime() % 9000);
        final long groupId = Groups.call("POST", GROUP + "facetoface/apply/", new JSONObject().put("code", code), b.token)
                .getJSONObject("data").getJSONObject("group").getLong("id");
        Groups.signIn(me);

        FaceToFaceCreateGroupActivity keypad = Robolectric.buildActivity(FaceToFaceCreateGroupActivity.class).setup().get();
        int[] keys = {R.id.dialpad_zero, R.id.dialpad_one, R.id.dialpad_two, R.id.dialpad_three, R.id.dialpad_four,
                R.id.dialpad_five, R.id.dialpad_six, R.id.dialpad_seven, R.id.dialpad_eight, R.id.dialpad_nine};
        for (char digit : String.valueOf(code).toCharArray()) {
            // digit - '0' turns each character into an index into keys, so '4' presses
            // dialpad_four. Pressing the last digit is expected to open the detail screen.
            keypad.findViewById(keys[digit - '0']).performClick();
        }
        Intent opened = Groups.opened("com.sysato.me.ui.activity.account.FACE_TO_FACE_GROUP_DETAIL_INTRACIRCLE_MARKET");
        assertEquals(String.valueOf(code), opened.getStringExtra("digital_code"));
        assertEquals(groupId, ((GroupInfo) opened.getSerializableExtra("group_info")).getId());
        final FaceToFaceGroupDetailActivity detail = Robolectric.buildActivity(FaceToFaceGroupDetailActivity.class, opened).setup().get();
        final android.widget.GridView people = (android.widget.GridView) detail.findViewById(R.id.group_face_to_face_user_grid_view);
        assertTrue("the two people are not shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Two people are expected: b, who applied with the code first, and me.
                return people.getAdapter() != null && people.getAdapter().getCount() == 2;
            }
        }));

        // Listening starts before the call so the answer cannot arrive unseen.
        List<Message> answers = listen(400018, 400019);
        // 12345 has five digits; the test expects message kind 400019 with obj 2050006 in answer.
        GroupManager.getInstance().createFaceToFaceGroup(12345);
        final List<Message> got = answers;
        assertTrue("no answer", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !got.isEmpty();
            }
        }));
        assertEquals(400019, got.get(0).what);
        assertEquals(2050006, got.get(0).obj);
    }

    /**
     * G7: the owner of four cannot just leave (2050005): the detail screen offers a transfer, the member
     * picked on the transfer list becomes owner, and then the old owner leaves as a member.
     */
    @Test
    public void ownerTransfersTheGroupBeforeLeaving() throws Exception {
        Groups.Person me = Groups.person();
        final Groups.Person b = Groups.person();
        Groups.Person c = Groups.person();
        Groups.Person d = Groups.person();
        // A group of four, the case in which the owner's plain quit is refused.
        final long groupId = Groups.group(me, "登山队", b, c, d);
        Groups.signIn(me);
        final GroupManager groups = GroupManager.getInstance();
        groups.syncGroupList();
        assertTrue("the group was not loaded", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return groups.getGroup(groupId) != null;
            }
        }));

        // The refused quit is expected as message kind 400015 carrying obj 2050005.
        final List<Message> refused = listen(400015);
        groups.quitGroup(groups.getGroup(groupId));
        assertTrue("no answer to the owner's quit", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !refused.isEmpty();
            }
        }));
        assertEquals(2050005, refused.get(0).obj);

        GroupInfo group = new GroupInfo();
        group.setId(groupId);
        Intent open = new Intent("com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET").putExtra("group_info", group);
        final GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, open).setup().get();
        final Button bottom = (Button) detail.findViewById(R.id.group_profile_bottom_btn);
        assertTrue("not shown as a member", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Once the group has loaded, the bottom button shows the quit label; waiting for
                // it shows the detail was read.
                return detail.getString(R.string.group_detail_quit_btn_text).equals(bottom.getText().toString());
            }
        }));
        bottom.performClick();
        // Confirming in the dialog starts the transfer list for a result instead of leaving.
        ShadowDialog.getLatestDialog().findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(TransfterGroupMemberListActivity.class.getName(), pick.intent.getComponent().getClassName());

        final TransfterGroupMemberListActivity transfer = Robolectric.buildActivity(TransfterGroupMemberListActivity.class,
                pick.intent).setup().get();
        final ListView rows = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                transfer.findViewById(R.id.transfter_group_member_list)).getWrappedList();
        assertTrue("the members are not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(rows, nickname(b)) >= 0;
            }
        }));
        int row = rowShowing(rows, nickname(b));
        // Picking b brings up a confirmation; its left button hands the group over and sets result
        // 4353 on the transfer screen.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        ShadowDialog.getLatestDialog().findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        assertEquals(4353, shadowOf(transfer).getResultCode());
        // Robolectric does not route results between activities built separately, so the
        // transfer's result is delivered to the detail screen by hand.
        shadowOf(detail).receiveResult(pick.intent, 4353, shadowOf(transfer).getResultIntent());
        final String token = me.token;
        assertTrue("the group was not handed over", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                return Groups.call("GET", GROUP + groupId + "/", null, token).getJSONObject("data")
                        .getJSONObject("owner").getLong("id") == b.id;
            }
        }));

        assertTrue("still shown as the owner", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // With b as owner, the admin layout must be hidden, which shows the detail screen
                // reloaded the group.
                return detail.findViewById(R.id.group_profile_admin_visible_layout).getVisibility() != View.VISIBLE;
            }
        }));
        // Now a plain member, the old owner leaves with the same button, and the screen finishes.
        bottom.performClick();
        assertTrue("the old owner did not leave", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                return detail.isFinishing();
            }
        }));
        // Read with b's token, since me is no longer a member: b, c and d remain.
        List<String> names = memberNames(groupId, b.token);
        assertEquals(3, names.size());
        assertTrue(!names.contains(nickname(me)));
    }

    /** G8: a group picked on InviteGroupActivity is invited to my activity: its members get the invitation. */
    @Test
    public void groupPickedForAnActivityGetsInvited() throws Exception {
        Groups.Person me = Groups.person();
        final Groups.Person b = Groups.person();
        Groups.Person c = Groups.person();
        final long groupId = Groups.group(me, "骑行群", b, c);
        // The activity is made by HTTP with me's token and a title; its id is what the invitation
        // must carry.
        long activityId = Groups.call("POST", "https://app.server.example:8443/activity/", new JSONObject()
                .put("title", "周末骑行"), me.token).getJSONObject("data").getLong("id");
        Groups.signIn(me);

        PublishInfo activity = new PublishInfo();
        activity.setId(activityId);
        ActivityInviteActivity invite = Robolectric.buildActivity(ActivityInviteActivity.class,
                new Intent().putExtra("activity_info", activity)).setup().get();
        ListView contacts = (ListView) invite.findViewById(R.id.activity_invite_listview);
        // Finds the first row whose item id is negative, the row that opens the group picker; the
        // loop stops as soon as header is set.
        int header = -1;
        for (int i = 0; i < contacts.getAdapter().getCount() && header < 0; i++) {
            if (contacts.getAdapter().getItemId(i) < 0) {
                header = i;
            }
        }
        assertTrue("no group row", header >= 0);
        contacts.performItemClick(contacts.getAdapter().getView(header, null, contacts), header, contacts.getAdapter().getItemId(header));
        // Clicking that row must start InviteGroupActivity for a result.
        ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(InviteGroupActivity.class.getName(), pick.intent.getComponent().getClassName());

        InviteGroupActivity groups = Robolectric.buildActivity(InviteGroupActivity.class, pick.intent).setup().get();
        final ListView rows = (ListView) groups.findViewById(R.id.invite_group_lv);
        assertTrue("my group is not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(rows, "骑行群") >= 0;
            }
        }));
        int row = rowShowing(rows, "骑行群");
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        groups.findViewById(R.id.invite_group_done_btn).performClick();
        // Picking the group and pressing done returns RESULT_OK with the choice, which is passed
        // back by hand with receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());

        // Reset so that the awaited toast can only come from the invitation.
        ShadowToast.reset();
        invite.findViewById(R.id.activity_invite_done_btn).performClick();
        assertTrue("no answer to the invitation", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        assertEquals(invite.getString(R.string.alert_activity_send_invite_success), ShadowToast.getTextOfLatestToast());
        // b, a member of the invited group, must have exactly one alert, for this activity.
        JSONArray alerts = Groups.call("GET", "https://api.example:8443/activity/alert/", null, b.token).getJSONArray("data");
        assertEquals(1, alerts.length());
        assertEquals(activityId, alerts.getJSONObject(0).getLong("activity_id"));
    }

    /** G5: the owner opens an application, answers it; an empty answer is refused and nothing is sent. */
    @Test
    public void ownerAnswersAnApplicationButNotWithAnEmptyAnswer() throws Exception {
        Groups.Person me = Groups.person();
        Groups.Person b = Groups.person();
        final Groups.Person applicant = Groups.person();
        long groupId = Groups.group(me, "合唱团", b);
        Groups.call("POST", GROUP + groupId + "/apply/", new JSONObject().put("comment", "我会唱歌"), applicant.token);
        Groups.signIn(me);
        final GroupApplyMemberDetailActivity detail = openApplication(groupId, applicant, "我会唱歌");

        // The answer button opens a dialog with a text field for the reply.
        detail.findViewById(R.id.apply_btn).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        dialog.findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        // An empty reply is refused with a toast, and the dialog stays open.
        assertEquals(detail.getString(R.string.group_new_member_approve_content_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((TextView) dialog.findViewById(R.id.reply_joined_group_dialog_et)).setText("欢迎");
        dialog.findViewById(R.id.wz_alert_dialog_left_btn).performClick();
        assertTrue("the answer is not shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return shows(detail.getWindow().getDecorView(), "欢迎");
            }
        }));
        // The application's id comes from the GroupNewMember that the list put into the detail
        // screen's intent.
        long requestId = ((com.sysato.me.model.response.GroupNewMember) detail.getIntent().getSerializableExtra("member_info")).getId();
        JSONArray comments = Groups.call("GET", GROUP + "request/" + requestId + "/", null, applicant.token)
                .getJSONObject("data").getJSONArray("comments");
        // Two comments: the applicant's own first, then the owner's reply at index 1.
        assertEquals(2, comments.length());
        assertEquals("欢迎", comments.getJSONObject(1).getString("text"));
    }

    /** G5: an approval the service refuses (the group was dissolved meanwhile) is told on the application's screen. */
    @Test
    public void approvalRefusedForADissolvedGroupIsTold() throws Exception {
        Groups.Person me = Groups.person();
        final Groups.Person applicant = Groups.person();
        long groupId = Groups.group(me, "棋社", Groups.person());
        Groups.call("POST", GROUP + groupId + "/apply/", new JSONObject().put("comment", "我下棋"), applicant.token);
        Groups.signIn(me);
        final GroupApplyMemberDetailActivity detail = openApplication(groupId, applicant, "我下棋");

        // The owner quits by HTTP after the screen is open, so the approval that follows reaches
        // the service for a group it has dissolved.
        Groups.call("POST", GROUP + groupId + "/member_quit/", null, me.token);
        ShadowToast.reset();
        detail.findViewById(R.id.approve_btn).performClick();
        assertTrue("no refusal shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        assertEquals(detail.getString(R.string.alert_info_group_apply_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The signed-in owner opens the applicant's application from the group's list of applications, once its words show. */
    private static GroupApplyMemberDetailActivity openApplication(long groupId, final Groups.Person applicant, final String words) throws Exception {
        GroupInfo group = new GroupInfo();
        group.setId(groupId);
        GroupApplyMembersActivity list = Robolectric.buildActivity(GroupApplyMembersActivity.class,
                new Intent().putExtra("group_info", group).putExtra("view_from", 1)).setup().get();
        final ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                list.findViewById(R.id.new_group_member_pull_refresh_list)).getRefreshableView();
        assertTrue("the application is not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(rows, nickname(applicant)) >= 0;
            }
        }));
        int row = rowShowing(rows, nickname(applicant));
        // Clicking an application row starts the detail screen by the MEMBER_REPLY action, and it
        // is rebuilt from the intent Groups.opened returns for that action.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        final GroupApplyMemberDetailActivity detail = Robolectric.buildActivity(GroupApplyMemberDetailActivity.class,
                Groups.opened("com.sysato.me.ui.activity.group.MEMBER_REPLY_INTRACIRCLE_MARKET")).setup().get();
        // Waiting for the applicant's words means the detail has loaded before callers press its
        // buttons.
        assertTrue("the applicant's words are not shown", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return shows(detail.getWindow().getDecorView(), words);
            }
        }));
        return detail;
    }

    /** G7: the owner picks a member on GroupMemberManagementActivity and removes it; the owner is not offered. */
    @Test
    public void ownerRemovesAMember() throws Exception {
        Groups.Person me = Groups.person();
        final Groups.Person b = Groups.person();
        Groups.Person c = Groups.person();
        final long groupId = Groups.group(me, "桌游社", b, c);
        Groups.signIn(me);
        final GroupManager groups = GroupManager.getInstance();
        groups.syncGroupList();
        // The member list is requested explicitly, and the wait needs all three members cached,
        // because the management screen is given the GroupInfo held by GroupManager.
        groups.requestGroupMembers(groupId);
        assertTrue("the members were not loaded", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return groups.getGroup(groupId) != null && groups.getGroupMembers(groupId) != null
                        && groups.getGroupMembers(groupId).size() == 3;
            }
        }));

        final GroupMemberManagementActivity manage = Robolectric.buildActivity(GroupMemberManagementActivity.class,
                new Intent().putExtra("group_info", groups.getGroup(groupId))).setup().get();
        final ListView rows = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                manage.findViewById(R.id.group_member_managment_list_view)).getWrappedList();
        assertTrue("the members are not listed", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return rowShowing(rows, nickname(b)) >= 0;
            }
        }));
        // The owner's own nickname must not be offered for removal.
        assertEquals(-1, rowShowing(rows, nickname(me)));
        int row = rowShowing(rows, nickname(b));
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        // Done removes the picked member; the screen finishing is polled because removal goes
        // through the server.
        manage.findViewById(R.id.group_member_managment_done_btn).performClick();
        assertTrue("the screen did not close", Groups.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return manage.isFinishing();
            }
        }));
        // Two members remain: me and c.
        List<String> names = memberNames(groupId, me.token);
        assertEquals(2, names.size());
        assertTrue(!names.contains(nickname(b)));
    }
}
