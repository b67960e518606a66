package com.sysato.me.ui.activity.wallet.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.util.FileUtils;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.wallet.WalletManager;

import org.json.JSONObject;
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
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * W6 and W7 against the backend stand-in: a red packet sent from the wallet through the send screen
 * leaves the sender's balance; another user opens it on its detail screen and has it in their balance
 * and received list, once however often they open it; a split packet is shared among its openers, its
 * history lists them. Money comes in only by a top-up the test itself reports paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    private static final String PAY_PASSWORD = "135790";

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
    }

    /** Registers and signs in a new user; returns the access token. */
    private static String signIn() throws Exception {
        AccountManager.getInstance().clearSessionData();
        String phone = "13829" + String.format("%06d", (int) (Math.random() * 1000000));
        Accounts.register(phone, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(phone, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));
        return AppSettings.getInstance().getAuthInfo().getAccessToken();
    }

    /** A call to the stand-in's payment service as the token's user; returns the reply's data. */
    private static JSONObject payment(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://server.example:8443/payment/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        JSONObject reply = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        assertEquals(path + ": " + reply, 200, reply.getJSONObject("meta").getInt("code"));
        return reply.optJSONObject("data");
    }

    /** Sets the first pay password and tops the wallet up by a WeChat payment that the test reports paid. */
    private static void fundWallet(String token, long fen) throws Exception {
        payment("change_password/", new JSONObject().put("new_password", FileUtils.encrypt(PAY_PASSWORD)), token);
        JSONObject trade = payment("trade/", new JSONObject().put("product_no", "ic01000004").put("type", 2)
                .put("total_fee", fen), token);
        payment("wechat_notify/", new JSONObject().put("prepayid", "prepay-" + trade.getString("no")), token);
        final WalletManager wallet = WalletManager.getInstance();
        assertBalance(wallet, fen);
    }

    private static void assertBalance(final WalletManager wallet, final long fen) throws Exception {
        boolean shown = Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                wallet.refreshWallet();
                return wallet.getAmountFen() == fen;
            }
        });
        assertTrue("balance " + wallet.getAmountFen() + " fen, not " + fen, shown);
    }

    private static View inDialog(FragmentActivity activity, String tag, int id) throws Exception {
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        Dialog dialog = fragment.getDialog();
        return dialog.findViewById(id);
    }

    /** Pays the send screen's packet from the wallet with the password. */
    private static void payFromWallet(FragmentActivity send, int sendButton, String password) throws Exception {
        send.findViewById(sendButton).performClick();
        inDialog(send, "PaymentSelectView", R.id.ll_payment_select_view_wallet_item).performClick();
        View input = inDialog(send, "WalletPaymentView", R.id.payment_wallet_pay_view_password_input_view);
        for (char c : password.toCharArray()) {
            input.onKeyDown(KeyEvent.KEYCODE_0 + (c - '0'), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        }
    }

    /** The packet the send screen shows once paid; closing the panel hands it back (as to a chat). */
    private static RedPacket sentPacket(final FragmentActivity send, String amount) throws Exception {
        final RedPacketSendView[] view = new RedPacketSendView[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                view[0] = (RedPacketSendView) send.getSupportFragmentManager().findFragmentByTag("RedPacketSendView");
                return view[0] != null && view[0].getDialog() != null;
            }
        });
        assertNotNull("the paid packet is not shown", view[0]);
        Dialog panel = view[0].getDialog();
        assertEquals(amount, ((TextView) panel.findViewById(R.id.tv_red_packet_send_view_amount)).getText().toString());
        panel.findViewById(R.id.tv_red_packet_send_view_close_btn).performClick();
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(packet);
        out.close();
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Intent intent = new Intent().putExtra("bonus_info", (RedPacket) copy);
        RedPacketDetailActivity detail = Robolectric.buildActivity(RedPacketDetailActivity.class, intent).setup().get();
        View open = detail.findViewById(R.id.tv_red_packet_detail_open_btn);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        return detail;
    }

    private static String toast() throws Exception {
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
        String tokenA = signIn();
        fundWallet(tokenA, 1000);
        WalletManager walletA = WalletManager.getInstance();

        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("2");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("1.50");
        payFromWallet(send, R.id.tv_bonus_send_send_normal_btn, PAY_PASSWORD);
        RedPacket packet = sentPacket(send, "¥3.00");
        assertBalance(walletA, 700);

        final SentRedPacketActivity sent = Robolectric.buildActivity(SentRedPacketActivity.class).setup().get();
        assertTrue("not in the sent list", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ((ListView) sent.findViewById(R.id.lv_red_packet_sent_list)).getAdapter().getCount() == 1;
            }
        }));

        logOut();
        signIn();
        final WalletManager walletB = WalletManager.getInstance();
        assertShown((TextView) openOnDetail(packet).findViewById(R.id.tv_red_packet_detail_amount), "¥1.50");
        assertBalance(walletB, 150);

        // opened again from the chat message: the same share, paid once
        assertShown((TextView) openOnDetail(packet).findViewById(R.id.tv_red_packet_detail_amount), "¥1.50");
        assertBalance(walletB, 150);

        final ReceivedRedPacketActivity received = Robolectric.buildActivity(ReceivedRedPacketActivity.class).setup().get();
        assertTrue("not in the received list", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) received.findViewById(R.id.lv_bonus_received_list);
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        }));
    }

    @Test
    public void overTheBalanceOrAWrongPasswordSendsNothing() throws Exception {
        String token = signIn();
        fundWallet(token, 100);
        WalletManager wallet = WalletManager.getInstance();

        // more than the balance: refused before the password is asked
        NormalRedPacketSendActivity send = Robolectric.buildActivity(NormalRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_count)).setText("1");
        ((EditText) send.findViewById(R.id.et_bonus_send_normal_bonus_amount_each)).setText("1.01");
        send.findViewById(R.id.tv_bonus_send_send_normal_btn).performClick();
        inDialog(send, "PaymentSelectView", R.id.ll_payment_select_view_wallet_item).performClick();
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
        assertBalance(wallet, 100);
    }

    @Test
    public void splitPacketIsSharedAmongItsOpenersWithItsHistory() throws Exception {
        String tokenA = signIn();
        fundWallet(tokenA, 500);

        SplitRedPacketSendActivity send = Robolectric.buildActivity(SplitRedPacketSendActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_bonus_send_split_bonus_count)).setText("2");
        ((EditText) send.findViewById(R.id.et_bonus_send_split_bonus_amount)).setText("3.00");
        payFromWallet(send, R.id.tv_bonus_send_send_split_btn, PAY_PASSWORD);
        RedPacket packet = sentPacket(send, "¥3.00");
        assertTrue(packet.isSplit());
        assertBalance(WalletManager.getInstance(), 200);

        long[] shares = new long[3];
        for (int i = 0; i < 3; i++) {
            logOut();
            signIn();
            ShadowToast.reset();
            final RedPacketDetailActivity detail = openOnDetail(packet);
            if (i < 2) {
                final ListView list = (ListView) detail.findViewById(R.id.lv_red_packet_detail_list);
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
        assertEquals(300, shares[0] + shares[1]);
    }
}
