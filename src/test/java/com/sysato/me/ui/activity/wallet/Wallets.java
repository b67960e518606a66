/*
 * Static helpers that other wallet tests combine. signIn registers a phone, logs it in by password
 * and returns the access token. payment posts JSON straight to the backend's payment service as
 * that token. fundWallet uses payment to set the first pay password and to create a WeChat top-up
 * and report it paid, then waits for WalletManager to show the balance. transactionDetail,
 * inDialog and typePayPassword drive the history list and the pay pop-up's number pad.
 */
package com.sysato.me.ui.activity.wallet;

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
import android.widget.ListAdapter;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.util.FileUtils;
import com.sysato.me.wallet.WalletManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * For wallet tests: a new user signed in through AccountManager, and money in their wallet the only way
 * there is (a WeChat top-up, which the test itself reports paid to the backend stand-in).
 */
public final class Wallets {

    /**
     * Six digits, because typePayPassword types each one as a key; fundWallet sets it as the first
     * pay password.
     */
    public static final String PAY_PASSWORD = "135790";

    private Wallets() {
    }

    public static String newPhone() {
        // 13829 plus six zero-padded random digits. For example, 0.0123 times 1000000 gives 12300,
        // padded to 012300, which makes the phone 13829012300.
        return "13829" + String.format("%06d", (int) (Math.random() * 1000000));
    }

    /** Registers and signs in a new user; returns the access token. */
    public static String signIn() throws Exception {
        return signIn(newPhone());
    }

    /** Signs the phone's user in (registered first when new); returns the access token. */
    public static String signIn(String phone) throws Exception {
        // The session is cleared first, so a user left logged in by an earlier test cannot pass as
        // this log-in.
        AccountManager.getInstance().clearSessionData();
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

    /** A POST to the stand-in's payment service as the token's user; returns the reply's data. */
    public static JSONObject payment(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://server.example:8443/payment/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        // The body is read until read returns -1 (or 0), then decoded as UTF-8 JSON; an HTTP error
        // status throws from getInputStream instead.
        InputStream in = http.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        JSONObject reply = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // Beyond the HTTP status, the reply's meta code must be 200; the failure message names the
        // path and the whole reply.
        assertEquals(path + ": " + reply, 200, reply.getJSONObject("meta").getInt("code"));
        // optJSONObject gives null when the reply has no data object.
        return reply.optJSONObject("data");
    }

    /** Sets the first pay password and tops the wallet up by a WeChat payment that the test reports paid. */
    public static void fundWallet(String token, long fen) throws Exception {
        // The new password is sent as FileUtils.encrypt of PAY_PASSWORD.
        payment("change_password/", new JSONObject().put("new_password", FileUtils.encrypt(PAY_PASSWORD)), token);
        JSONObject trade = payment("trade/", new JSONObject().put("product_no", "ic01000004").put("type", 2)
                .put("total_fee", fen), token);
        // The notify names the order by prepay- plus the trade's number; no device is involved in
        // the payment.
        payment("wechat_notify/", new JSONObject().put("prepayid", "prepay-" + trade.getString("no")), token);
        assertBalance(WalletManager.getInstance(), fen);
    }

    /** Waits for the wallet manager to hold the balance (refreshing it from the stand-in). */
    public static void assertBalance(final WalletManager wallet, final long fen) throws Exception {
        boolean shown = Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // The wallet is refreshed on every poll, because the payment was made outside the
                // app.
                wallet.refreshWallet();
                return wallet.getAmountFen() == fen;
            }
        });
        assertTrue("balance " + wallet.getAmountFen() + " fen, not " + fen, shown);
    }

    /** The detail screen of the transactions' row, opened from 明细 once it lists the count of them. */
    public static Activity transactionDetail(final int count, int row) throws Exception {
        Activity history = Robolectric.buildActivity(WalletTranscationHistoryActivity.class).setup().get();
        final StickyListHeadersListView list = (StickyListHeadersListView) history.findViewById(R.id.slhlv_wallet_history_list);
        // Waits for exactly count rows; a list that is still loading, or that holds more rows,
        // keeps the wait going until Accounts.await gives up.
        assertTrue("the transactions are not listed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                ListAdapter adapter = list.getAdapter();
                return adapter != null && adapter.getCount() == count;
            }
        }));
        // Earlier starts are cleared, so the next started activity can only be the one this click
        // opens.
        shadowOf(history).clearNextStartedActivities();
        // The click goes to the inner ListView from getWrappedList, at position row with id 0.
        list.getWrappedList().performItemClick(null, row, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertNotNull("no detail opened", detail);
        return Robolectric.buildActivity(WalletTranscationDetailActivity.class, detail).setup().get();
    }

    /** The view ID in the shown pop-up (a DialogFragment) whose tag is TAG. */
    public static View inDialog(FragmentActivity activity, final String tag, int id) throws Exception {
        final FragmentActivity screen = activity;
        // Waits until the fragment has been added and has built its Dialog. The outcome is
        // asserted just after, with a message naming the tag.
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getDialog() != null;
            }
        });
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " not shown", fragment != null && fragment.getDialog() != null);
        Dialog dialog = fragment.getDialog();
        return dialog.findViewById(id);
    }

    /** Types the pay password on the wallet's number pad (WalletPaymentView). */
    public static void typePayPassword(FragmentActivity activity, String password) throws Exception {
        View input = inDialog(activity, "WalletPaymentView", R.id.payment_wallet_pay_view_password_input_view);
        for (char c : password.toCharArray()) {
            // Maps each digit to its key code: for example, '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7 because Android's digit codes are consecutive. Only digits map to number
            // keys.
            int key = KeyEvent.KEYCODE_0 + (c - '0');
            input.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }
}
