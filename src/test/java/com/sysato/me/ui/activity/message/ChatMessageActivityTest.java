/*
 * Runs a two-user chat in one process, switching sessions between the users. B signs in first only
 * to get an id. A then signs in, opens ChatMessageActivity on B and sends through its input and
 * emoji keyboard, then sends a voice clip and ten texts through ChatMessageManager. Once all 13
 * carry the sent status, B signs in; his chats tab and stored thread must hold A's chat, and a
 * chat screen on A must show the 13 with the right kinds.
 */
package com.sysato.me.ui.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.EmojiMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MediaMessage;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.d.emoji.EmojiPackageManager;
import com.sysato.me.model.vo.WZEmojiPackage;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.fragment.WooChatFragment;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.view.emoticon.EmoticonPageView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * C1 to C4 against the backend stand-in: A writes to B on ChatMessageActivity (a blank text is not sent, a
 * text and an emoji of the service's second package are) and sends a voice clip and more texts through the
 * manager; B signs in, fetches them (more than one page of 10) and finds A's chat on the chats tab with all of it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatMessageActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** AccountManager outlives the test: the next test starts logged out. */
    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    /** Signs the phone in through LoginActivity with the stand-in's SMS code; returns the user id. */
    private static long signIn(final String phone) throws Exception {
        // The session comes from Accounts.signIn; what follows prepares the user's emoji packages.
        Accounts.signIn(phone);
        // the user's emoji packages, loaded afresh for this user (a manager made while nobody was signed in
        // by another test class's screens would hold none)
        EmojiPackageManager.resetInstance();
        // Waits on the scheduler clock until the user has two emoji packages and the second has
        // its emoji list, which the keyboard needs later.
        assertTrue("emoji packages not loaded", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                List<WZEmojiPackage> packages = EmojiPackageManager.getInstance().getPackageList();
                return packages.size() == 2 && packages.get(1).getEmojiList() != null;
            }
        }));
        // Sign-in starts activities; clearing them keeps later checks of started activities from
        // seeing these.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return AccountManager.getInstance().getUserId();
    }

    private static String newPhone() {
        // Eleven digits: a fixed seven-digit prefix and the last four decimal digits of nanoTime,
        // zero-padded, e.g. nanoTime ending in 0042 gives 13828000042.
        return "1382800" + String.format("%04d", System.nanoTime() % 10000L);
    }

    /** The signed-in user's messages with the user, as ChatMessageActivity loads them. */
    private static List<LocalMessage> thread(long peerId) {
        // Chat type 0, as openChat passes it, with the peer's id; the 50 asked of loadHistory is
        // more than the 13 messages this test looks for.
        ChatSession session = ChatMessageManager.getInstance().createThreadItem(0, peerId);
        session.loadHistory(50);
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (int i = 0; i < session.getMessageCount(); i++) {
            messages.add(session.getMessage(i));
        }
        return messages;
    }

    private static ChatMessageActivity openChat(long peerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMessageActivity.class);
        // The screen reads the chat type and peer from these extras; setup then takes it to
        // resumed.
        intent.putExtra("chat_type", 0);
        intent.putExtra("chat_peer_id", peerId);
        return Robolectric.buildActivity(ChatMessageActivity.class, intent).setup().get();
    }

    /** The shown view whose text is the text, under root. */
    private static View viewWithText(View root, String text) {
        // Depth first, returning the first match; a TextView with equal text that is not shown is
        // passed over, so a label on a hidden keyboard page is not found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickableOf(View v) {
        // Climbs from v to the nearest view with a click listener, the cell that holds the label;
        // a null start or no such ancestor gives null.
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void whatASendsBFetchesOnSignInAndFindsInTheChat() throws Exception {
        // B signs in once only to exist and give his id; his session is cleared before A signs in.
        final String phoneB = newPhone();
        final long b = signIn(phoneB);
        AccountManager.getInstance().clearSessionData();
        final long a = signIn(newPhone());
        // SystemManager's instance is created while A is signed in, before anything is sent.
        SystemManager.getInstance();

        final ChatMessageActivity chat = openChat(b);
        final ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        EditText input = (EditText) chat.findViewById(R.id.chat_input_edit);
        // A blank text: clicking send must add nothing to the list.
        input.setText("   ");
        chat.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("a blank text was sent", 0, list.getAdapter().getCount());

        // The first real message, one of the 11 texts counted at the end.
        input.setText("你好");
        chat.findViewById(R.id.chat_send_btn).performClick();

        // the emoji keyboard shows the service's packages; the second one's emoji is sent. Each package's
        // emoji that come in redraw the keyboard: the finger waits on its page until 点赞 is there
        chat.findViewById(R.id.chat_emoji_btn).performClick();
        final EmoticonPageView pages = (EmoticonPageView) chat.findViewById(R.id.emoticon_view_page_view);
        final View[] emoji = new View[1];
        assertTrue("no emoji 点赞 on the keyboard", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Page 2 is set again on every poll, because the keyboard is redrawn as packages
                // load; idle lays the page out before it is searched.
                pages.setCurrentItem(2);
                shadowOf(Looper.getMainLooper()).idle();
                emoji[0] = clickableOf(viewWithText(pages, "点赞"));
                return emoji[0] != null;
            }
        }));
        emoji[0].performClick();

        // a voice clip, as the hold-to-talk recorder hands it over (the device plays it as a second)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The clip file holds the AMR header line and 400 zero bytes; it is handed to the manager
        // as a local audio file, not sent through the screen.
        File clip = new File(chat.getCacheDir(), "clip.amr");
        FileOutputStream out = new FileOutputStream(clip);
        out.write("#!AMR\n".getBytes("UTF-8"));
        out.write(new byte[400]);
        out.close();
        ChatMessageManager.getInstance().sendPrivateMessageFromUser(b,
                ChatMessageManager.getInstance().getMessageFactory().convert(WZMediaFile.createLocalAudioFile(clip.getPath())));

        // Ten more texts, 第1条 to 第10条, make 13 in all with 你好, the emoji and the clip.
        for (int i = 1; i <= 10; i++) {
            LocalMessage m = ChatMessageManager.getInstance().getMessageFactory().convert("第" + i + "条");
            ChatMessageManager.getInstance().sendPrivateMessageFromUser(b, m);
        }
        // Waits until the stored thread holds 13 messages, each with status value 3; any other
        // status keeps it waiting.
        assertTrue("not all sent", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                List<LocalMessage> sent = thread(b);
                for (LocalMessage m : sent) {
                    if (m.getStatusValue() != 3) {
                        return false;
                    }
                }
                return sent.size() == 13;
            }
        }));
        // A's open screen must list all 13 as well.
        assertEquals(13, list.getAdapter().getCount());
        // A's screen is closed and his session cleared before B signs in on the same managers.
        chat.finish();
        AccountManager.getInstance().clearSessionData();

        signIn(phoneB);
        WooChatFragment.clearInstance(); // the tab of another test class's home screen
        // A new home screen for B; its chats list is the one polled below.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView chats = (ListView) home.findViewById(R.id.woo_chat_list_view);
        assertTrue("A's chat not on the chats tab", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Both must hold: three rows on the chats tab, and A's 13 messages stored for B.
                return chats.getAdapter().getCount() == 3 && thread(a).size() == 13;
            }
        }));
        ChatMessageActivity received = openChat(a);
        ListView history = (ListView) received.findViewById(R.id.chat_message_list);
        // B's screen on A must show the same 13.
        assertEquals(13, history.getAdapter().getCount());
        int texts = 0;
        int clips = 0;
        String emojiName = null;
        // Every message's sender must be A; contents are tallied by class as texts, media or
        // emoji.
        for (int i = 0; i < 13; i++) {
            LocalMessage m = (LocalMessage) history.getAdapter().getItem(i);
            assertEquals(a, m.getSender().getUserId());
            if (m.getContent() instanceof TextContent) {
                texts++;
            } else if (m.getContent() instanceof MediaMessage) {
                WZMediaFile media = ((MediaMessage) m.getContent()).getMedia();
                // The clip arrives as media of type 2 with a URL set.
                assertEquals(2, media.getType());
                assertNotNull("the clip has no URL", media.getUrl());
                clips++;
            } else if (m.getContent() instanceof EmojiMessage) {
                emojiName = ((EmojiMessage) m.getContent()).getEmoji().getName();
            }
        }
        // The 11 texts (你好 and the ten numbered ones), the one emoji named 点赞 and the one clip
        // make up the 13.
        assertEquals(11, texts);
        assertEquals("点赞", emojiName);
        assertEquals(1, clips);
    }
}
