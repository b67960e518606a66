/*
 * Exercises red-packet sending and opening end to end under Robolectric against the backend
 * BackendStandIn starts. In each scenario one user signs in, funds the wallet, fills a send screen
 * and pays from the wallet through payFromWallet, and sentPacket hands back the packet. Other
 * users then sign in one after another in the same process and open a serialized copy of that
 * packet through openOnDetail. Balances and lists are checked by polling with Accounts.await,
 * because the screens load asynchronously. logOut, which also runs mid-test, clears the session so
 * that the next signIn acts as a different user.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.activity.share.ShareSelectActivity;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.wallet.Wallets;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.wallet.WalletManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * W6 and W7 against the backend stand-in: a red packet sent from the wallet through the send screen
 * leaves the sender's balance; another user opens it on its detail screen and has it in their balance
 * and received list, once however often they open it; a split packet is shared among its openers, its
 * history lists them. Money comes in only by a top-up the test itself reports paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    /**
     * The correct pay password shared with the Wallets helpers; the wrong-password test passes
     * another value instead.
     */
    private static final String PAY_PASSWORD = Wallets.PAY_PASSWORD;

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    /** Pays the send screen's packet from the wallet with the password. */
    private static void payFromWallet(FragmentActivity send, int sendButton, String password) throws Exception {
        send.findViewById(sendButton).performClick();
        // The send button opens the PaymentSelectView dialog, and the wallet row must be chosen
        // before there is a password prompt for typePayPassword to fill.
        Wallets.inDialog(send, "PaymentSelectView", R.id.ll_payment_select_view_wallet_item).performClick();
        Wallets.typePayPassword(send, password);
    }

    /** The packet the send screen shows once paid; closing the panel hands it back (as to a chat). */
    private static RedPacket sentPacket(final FragmentActivity send, String amount) throws Exception {
        // A one-element array, so the anonymous Condition can hand the fragment it finds back out.
        final RedPacketSendView[] view = new RedPacketSendView[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                view[0] = (RedPacketSendView) send.getSupportFragmentManager().findFragmentByTag("RedPacketSendView");
                // The fragment can be found before its dialog exists, so the loop waits for both.
                return view[0] != null && view[0].getDialog() != null;
            }
        });
        assertNotNull("the paid packet is not shown", view[0]);
        Dialog panel = view[0].getDialog();
        assertEquals(amount, ((TextView) panel.findViewById(R.id.tv_red_packet_send_view_amount)).getText().toString());
        panel.findViewById(R.id.tv_red_packet_send_view_close_btn).performClick();
        // Closing the panel finishes the send screen with RESULT_OK and puts the packet under the
        // red_packet extra, the way a chat would receive it.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        return (RedPacket) shadowOf(send).getResultIntent().getSerializableExtra("red_packet");
    }

    private static void assertShown(final TextView view, final String text) throws Exception {
        assertTrue("shown: " + view.getText(), Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return text.equals(view.getText().toString());
            }
        }));
    }

    /** Opens the packet on its detail screen, as a chat message holds it (a copy of the one sent). */
    private static RedPacketDetailActivity openOnDetail(RedPacket packet) throws Exception {
        // Round-trips the packet through Java serialization, so the detail screen gets a separate
        // copy, as it would from a stored message, not the object the sender's screen returned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(packet);
        out.close();
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Intent intent = new Intent().putExtra("bonus_info", (RedPacket) copy);
        RedPacketDetailActivity detail = Robolectric.buildActivity(RedPacketDetailActivity.class, intent).setup().get();
        View open = detail.findViewById(R.id.tv_red_packet_detail_open_btn);
        // The open button must be visible; otherwise the test fails here instead of tapping a
        // hidden button that does nothing.
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        return detail;
    }

    private static String toast() throws Exception {
        // The result of await is ignored, so when no toast appears it is the caller's assertEquals
        // on the returned text that fails.
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void normalPacketLeavesTheSenderAndIsOpenedOnceByAnother() throws Exception {
        String tokenA = Wallets.signIn();
        // 1000 fen funded; two packets of 1.50 cost 3.00, so 700 fen must be left.
        Wallets.fundWallet(tokenA, 1000);
        WalletManager walletA = WalletManager.getInstance();

        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("2");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("1.50");
        payFromWallet(send, R.id.tv_bonus_send_send_normal_btn, PAY_PASSWORD);
        // The total shown is count times amount each: 2 x 1.50 = ¥3.00.
        RedPacket packet = sentPacket(send, "¥3.00");
        Wallets.assertBalance(walletA, 700);

        final SentRedPacketActivity sent = Robolectric.buildActivity(SentRedPacketActivity.class).setup().get();
        assertTrue("not in the sent list", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ((ListView) sent.findViewById(R.id.lv_red_packet_sent_list)).getAdapter().getCount() == 1;
            }
        }));

        // Signs A out and signs in a different user, B, in the same process;
        // WalletManager.getInstance() is read again after this.
        logOut();
        Wallets.signIn();
        final WalletManager walletB = WalletManager.getInstance();
        assertShown((TextView) openOnDetail(packet).findViewById(R.id.tv_red_packet_detail_amount), "¥1.50");
        // B gets one of the two 1.50 shares, which is 150 fen.
        Wallets.assertBalance(walletB, 150);

        // opened again from the chat message: the same share, paid once
        assertShown((TextView) openOnDetail(packet).findViewById(R.id.tv_red_packet_detail_amount), "¥1.50");
        Wallets.assertBalance(walletB, 150);

        final ReceivedRedPacketActivity received = Robolectric.buildActivity(ReceivedRedPacketActivity.class).setup().get();
        assertTrue("not in the received list", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) received.findViewById(R.id.lv_bonus_received_list);
                // Header and footer rows are taken off the adapter count, so only packet rows are
                // counted.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        }));
    }

    @Test
    public void overTheBalanceOrAWrongPasswordSendsNothing() throws Exception {
        String token = Wallets.signIn();
        // 100 fen funded, so one packet of 1.01 is one fen over the balance.
        Wallets.fundWallet(token, 100);
        WalletManager wallet = WalletManager.getInstance();

        // more than the balance: refused before the password is asked
        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("1");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("1.01");
        send.findViewById(R.id.tv_bonus_send_send_normal_btn).performClick();
        Wallets.inDialog(send, "PaymentSelectView", R.id.ll_payment_select_view_wallet_item).performClick();
        // The refusal comes when the wallet row is chosen, before typePayPassword is ever called.
        assertEquals("余额不足", toast());

        // a wrong password: the server refuses, the retry dialog shows
        ShadowToast.reset();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("0.50");
        payFromWallet(send, R.id.tv_bonus_send_send_normal_btn, "111111");
        assertTrue("no pay-failed dialog", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        }));
        // Neither attempt took money: the 100 fen funded is still there.
        Wallets.assertBalance(wallet, 100);
    }

    @Test
    public void amountEachIsTakenToTheFen() throws Exception {
        Wallets.signIn();
        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("1");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("0.29");
        // The total label follows the fields as they are typed, and 1 x 0.29 must show exactly
        // ¥0.29 with no fen lost.
        assertEquals("¥0.29", ((TextView) send.findViewById(R.id.tv_bonus_send_normal_amount)).getText().toString());
    }

    @Test
    public void splitPacketIsSharedAmongItsOpenersWithItsHistory() throws Exception {
        String tokenA = Wallets.signIn();
        // 500 fen funded; a split packet of 3.00 for two people leaves 200.
        Wallets.fundWallet(tokenA, 500);

        SplitRedPacketSendActivity send = Robolectric.buildActivity(SplitRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_split_bonus_count)).setText("2");
        ((EditText) send.findViewById(R.id.et_bonus_send_split_bonus_amount)).setText("3.00");
        payFromWallet(send, R.id.tv_bonus_send_send_split_btn, PAY_PASSWORD);
        RedPacket packet = sentPacket(send, "¥3.00");
        assertTrue(packet.isSplit());
        Wallets.assertBalance(WalletManager.getInstance(), 200);

        // Three openers for two shares, so the third must find the packet used up.
        long[] shares = new long[3];
        for (int i = 0; i < 3; i++) {
            // Each pass signs in a new user who starts with an empty wallet, so the first positive
            // balance seen is that opener's share.
            logOut();
            Wallets.signIn();
            ShadowToast.reset();
            final RedPacketDetailActivity detail = openOnDetail(packet);
            if (i < 2) {
                final ListView list = (ListView) detail.findViewById(R.id.lv_red_packet_detail_list);
                // The detail screen's history lists everyone who has opened so far, so pass i sees
                // i + 1 rows.
                final int openers = i + 1;
                assertTrue("open history of " + openers, Accounts.await(new Accounts.Condition() {
                    @Override
                    public boolean holds() {
                        return list.getAdapter().getCount() == openers;
                    }
                }));
                final WalletManager wallet = WalletManager.getInstance();
                Accounts.await(new Accounts.Condition() {
                    @Override
                    public boolean holds() {
                        // Refreshed on each poll, because the share shows up in the balance only
                        // after the open.
                        wallet.refreshWallet();
                        return wallet.getAmountFen() > 0;
                    }
                });
                shares[i] = wallet.getAmountFen();
            } else {
                // all taken
                assertEquals("红包已领完", toast());
            }
        }
        assertTrue(shares[0] > 0 && shares[1] > 0);
        // The two shares may differ, but together they must make the whole 3.00, that is 300 fen.
        assertEquals(300, shares[0] + shares[1]);
    }

    /** The signed-in user's messages with the user, as ChatMessageActivity loads them. */
    private static List<LocalMessage> thread(long peerId) {
        // The first argument matches the chat_type 0 used to open ChatMessageActivity, so this
        // reads the same thread that screen shows.
        ChatSession session = ChatMessageManager.getInstance().createThreadItem(0, peerId);
        // Loads up to 50 stored messages; the threads in this test hold two.
        session.loadHistory(50);
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (int i = 0; i < session.getMessageCount(); i++) {
            messages.add(session.getMessage(i));
        }
        return messages;
    }

    @Test
    public void packetSentIntoAChatIsOpenedFromTheMessage() throws Exception {
        String phoneB = Wallets.newPhone();
        Wallets.signIn(phoneB);
        // B's id is taken first, so A can open a chat addressed to B and B can later look up the
        // thread with A by A's id.
        final long b = AccountManager.getInstance().getUserId();
        logOut();
        String tokenA = Wallets.signIn();
        final long a = AccountManager.getInstance().getUserId();
        Wallets.fundWallet(tokenA, 500);

        // A has a chat with B
        Intent toB = new Intent().putExtra("chat_type", 0).putExtra("chat_peer_id", b);
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class, toB).setup().get();
        ((EditText) chat.findViewById(R.id.chat_input_edit)).setText("给你发个红包");
        // A sends a text first, so the chat with B exists and the share screen offers it; that
        // chat screen is finished before the packet is sent.
        chat.findViewById(R.id.chat_send_btn).performClick();
        chat.finish();

        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("1");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("2.00");
        payFromWallet(send, R.id.tv_bonus_send_send_normal_btn, PAY_PASSWORD);
        // The panel's send button is tapped instead of its close button; it starts
        // ShareSelectActivity for a result, and that intent is replayed into a real activity.
        Wallets.inDialog(send, "RedPacketSendView", R.id.tv_red_packet_send_view_send_btn).performClick();
        Intent share = shadowOf(send).getNextStartedActivityForResult().intent;
        final ShareSelectActivity select = Robolectric.buildActivity(ShareSelectActivity.class, share).setup().get();
        final ListView chats = (ListView) select.findViewById(R.id.share_select_listview);
        assertTrue("the chat with B is not offered", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return chats.getAdapter().getCount() - chats.getHeaderViewsCount() == 1;
            }
        }));
        // Cleared so that the next started activity read below is the one the item click starts,
        // not one started while the list loaded.
        shadowOf(select).clearNextStartedActivities();
        // The position skips the header rows and so hits the single chat offered, the one with B.
        chats.performItemClick(null, chats.getHeaderViewsCount(), 0);
        Intent intoChat = shadowOf(select).getNextStartedActivity();
        assertNotNull("the chat was not opened", intoChat);
        // Opening the chat with the intent from the share screen is what sends the packet into it.
        Robolectric.buildActivity(ChatMessageActivity.class, intoChat).setup();
        assertTrue("the packet was not sent", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                List<LocalMessage> sent = thread(b);
                // The packet is the second message after the text, and the poll waits for its
                // status value to become 3.
                return sent.size() == 2 && sent.get(1).getStatusValue() == 3;
            }
        }));
        // 500 fen funded minus the 2.00 packet leaves 300 for A.
        Wallets.assertBalance(WalletManager.getInstance(), 300);
        logOut();

        // B signs in, finds it in the chat with A and opens it
        Wallets.signIn(phoneB);
        // what the home screen does once signed in: fetch the messages waiting
        ChatMessageManager.getInstance().resendPendingMessages();
        // Filled by the polling loop, where the last RedPacketContent found in B's thread with A
        // wins.
        final LocalMessage[] packetMessage = new LocalMessage[1];
        assertTrue("the packet did not reach B", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                for (LocalMessage m : thread(a)) {
                    if (m.getContent() instanceof RedPacketContent) {
                        packetMessage[0] = m;
                    }
                }
                return packetMessage[0] != null;
            }
        }));
        RedPacket packet = ((RedPacketContent) packetMessage[0].getContent()).getRedPacket();
        assertShown((TextView) openOnDetail(packet).findViewById(R.id.tv_red_packet_detail_amount), "¥2.00");
        // B started with nothing and receives the whole 2.00, that is 200 fen.
        Wallets.assertBalance(WalletManager.getInstance(), 200);
    }
}
