/*
 * Sends JSON payloads to PushReceiver as broadcasts with action 10001 and a byte-array "payload",
 * for a user signed in through Accounts against BackendStandIn, then checks what each manager
 * stored and which notifications were posted. signIn lets the session's first requests finish
 * before the test goes on, and logOut clears the session and waits for outstanding backend work so
 * tests do not leak requests into each other. Chat payloads carry a push time, so stale,
 * duplicate, self-sent and signed-out cases can be told apart; other payloads are type 1 with an
 * action code for friend, comment, activity, wallet and sign-in-conflict events.
 */
package com.sysato.me.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.dao.MessageDao;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.fragment.WooChatFragment;
import com.sysato.me.ui.activity.common.AccountErrorDialogActivity;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.wallet.WalletManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * C4 and S4: payloads delivered to PushReceiver as the push service would (the broadcast of
 * com.igexin.sdk.action.cn.intracircle.cnt, action 10001), to a user signed in against the backend
 * stand-in: a chat message reaches the chats tab and its notification, each other kind its manager and
 * notification; pushes from before the sign-in, repeated, or to nobody signed in are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushReceiverTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        // Clears unconditionally, then settle waits for requests still in flight so none is
        // answered into the next test's session.
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    /** Signs a new phone in through LoginActivity with the stand-in's SMS code; returns the user id. */
    private static long signIn() throws Exception {
        // made by the welcome screen on a real start, before the home screen's background task asks for it too
        SystemManager.getInstance();
        // Four random digits after a fixed prefix give an eleven-digit phone, e.g. remainder 42
        // makes "13828010042".
        final String phone = "1382801" + String.format("%04d", System.nanoTime() % 10000L);
        Accounts.signIn(phone);
        // the session's first requests answered before the test goes on
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return AccountManager.getInstance().getUserId();
    }

    private static String now(long secondsLater) {
        // Push times are written at UTC+8, truncated to whole seconds; a negative argument gives a
        // time in the past, which the stale-push case uses.
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).plusSeconds(secondsLater).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Delivers the payload as the push service's broadcast does. */
    private static void push(String payload) throws Exception {
        Intent intent = new Intent("com.igexin.sdk.action.cn.intracircle.cnt");
        // Restricting the broadcast to the app's package sends it to the app's own receiver, as
        // the push service's broadcast is addressed.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("action", 10001);
        intent.putExtra("payload", payload.getBytes("UTF-8"));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the receiver's work posted to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String chatPush(String msgId, long senderId, long receiverId, String text, String pushTime) {
        // The text is put into the JSON unescaped, so it must not contain quotes or backslashes.
        return "{\"type\":0,\"push_time\":\"" + pushTime + "\",\"data\":{\"msg_id\":\"" + msgId + "\",\"type\":0,"
                + "\"content_type\":0,\"receiver_id\":" + receiverId + ",\"send_time\":\"" + pushTime + "\","
                + "\"sender\":{\"id\":" + senderId + ",\"nickname\":\"阿甲\"},\"text\":\"" + text + "\"}}";
    }

    private static String notice(int action, String data) {
        return "{\"type\":1,\"action\":" + action + ",\"push_time\":\"" + now(1) + "\",\"data\":" + data + "}";
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aChatPushReachesTheChatsTabAndItsNotification() throws Exception {
        long me = signIn();
        // Cleared before building HomeActivity, so the chats tab belongs to this screen.
        WooChatFragment.clearInstance(); // the tab of another test class's home screen
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView chats = (ListView) home.findViewById(R.id.woo_chat_list_view);

        push(chatPush("push-chat-1", 99001, me, "在吗", now(1)));
        assertTrue("the chat is not on the chats tab", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return chats.getAdapter().getCount() == 3;
            }
        }));
        // Looked up by tag and id; the tag is the sender id, 99001, as a string.
        Notification n = notifications().getNotification("99001", 1001);
        assertNotNull("no notification for the message", n);
        assertEquals("阿甲", title(n));
        assertEquals("在吗", text(n));
    }

    @Test
    public void stalePushesRepeatsAndMessagesToOneselfAreDropped() throws Exception {
        final long me = signIn();
        final ChatMessageManager chat = ChatMessageManager.getInstance();

        // Sent in this order: one an hour old, one from the user to themself, and the same message
        // id twice with different texts.
        push(chatPush("push-old", 99002, me, "旧的", now(-3600)));
        push(chatPush("push-self", me, me, "自己", now(1)));
        push(chatPush("push-twice", 99002, me, "一次", now(1)));
        push(chatPush("push-twice", 99002, me, "两次", now(1)));
        assertTrue(Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // push-twice is the last to arrive, so once it is stored the others have been
                // handled or dropped.
                return chat.getMessageById("push-twice") != null;
            }
        }));
        // A further real-time wait and idle lets any late handling finish, so the null checks
        // below mean the pushes were dropped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a push from before the sign-in was kept", chat.getMessageById("push-old"));
        assertNull("a message from oneself was kept", chat.getMessageById("push-self"));
        // The first text is kept, so the repeat with the same msg_id did not replace it.
        assertEquals("一次", chat.getMessageById("push-twice").getDisplayText(RuntimeEnvironment.getApplication()));
        assertEquals(1, chat.getThreadItems().size());

        // signed out, a push for the user who was signed in is not taken
        AccountManager.getInstance().clearSessionData();
        push(chatPush("push-after", 99002, me, "走了", now(1)));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Read straight from MessageDao for the old user id, since the manager no longer has a
        // session to answer for.
        assertNull(MessageDao.loadMessage(me, "push-after"));
    }

    @Test
    public void aWalletNoticeOutlivesARestart() throws Exception {
        long me = signIn();
        push(notice(702, "{\"trade_no\":\"T-push-2\"}"));
        assertTrue(WalletManager.getInstance().hasEvent("T-push-2"));

        // the app starts again: the wallet manager made for the same user still has the notice (the 钱包 alert)
        WalletManager restarted = new WalletManager(me);
        assertTrue("the wallet notice is gone after a restart", restarted.hasPendingEvents());
        assertTrue(restarted.hasEvent("T-push-2"));
    }

    @Test
    public void eachNoticeKindReachesItsManagerAndNotification() throws Exception {
        signIn();
        // Counts are read before the pushes, so the +1 checks below hold whatever earlier tests
        // left behind.
        int comments = CommentManager.getInstance().getCommentCount();
        int reminds = PublishManager.getInstance().getRemindCount();

        push(notice(101, "{\"id\":5,\"status\":0,\"friend\":{\"id\":99003,\"nickname\":\"阿乙\"}}"));
        push(notice(302, "{\"id\":6,\"text\":\"好看\"}"));
        push(notice(201, "{\"activity\":{\"id\":7,\"type\":4,\"title\":\"春游\"},"
                + "\"member\":{\"id\":8,\"member\":{\"id\":99003,\"nickname\":\"阿乙\"}}}"));
        push(notice(701, "{\"trade_no\":\"T-push-1\"}"));
        // One more idle so every receiver task has run before the notifications are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Notification friend = notifications().getNotification(2003);
        assertNotNull("no friend request notification", friend);
        assertEquals(comments + 1, CommentManager.getInstance().getCommentCount());
        assertEquals(reminds + 1, PublishManager.getInstance().getRemindCount());
        assertNotNull("no activity notification", notifications().getNotification(2001));
        assertTrue(WalletManager.getInstance().hasEvent("T-push-1"));
        assertNotNull("no wallet notification", notifications().getNotification("T-push-1", 1006));

        // the account signed in elsewhere: signed out here, and the home screen says so
        WooChatFragment.clearInstance(); // the tab of another test class's home screen
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the requests of the pushes and the home screen answered first: Volley reads the token when it sends a
        // request, so one still queued at the sign-out would be answered 401, and the home screen would open a
        // second dialog (error 401) after the conflict's
        BackendStandIn.settle();
        // Starts recorded so far are dropped, so the next one read is the dialog opened by the 401
        // push.
        shadowOf(home).clearNextStartedActivities();
        push(notice(401, "{}"));
        assertTrue("still signed in", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return AccountManager.getInstance().getCurrentUser() == null;
            }
        }));
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountErrorDialogActivity.class.getName(), shown.getComponent().getClassName());
        // The dialog is expected to carry error code 10000006 under "error_code"; 0 is the default
        // when the extra is missing.
        assertEquals(10000006, shown.getIntExtra("error_code", 0));
    }
}
