/*
 * Drives the wallet withdrawal screen under Robolectric against the backend BackendStandIn starts,
 * signing in and funding the wallet through the Wallets helpers. The first test types amounts into
 * the withdraw screen and pays with the pay password. It then waits for the screen to finish with
 * RESULT_OK and polls WalletManager until the balance and the remaining withdraw count show the
 * withdrawal, and it checks the newest transaction's detail. The second test opens a withdraw
 * screen and a top-up screen together and checks that the top-up's order does not finish the
 * withdraw screen. Each test ends by clearing the session and letting the backend settle.
 */
package com.sysato.me.ui.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.wallet.WalletManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * W3 and W4 against the backend stand-in: a withdrawal of part of a (test-paid) top-up leaves the balance
 * and uses one of the day's withdrawals, more than the balance cannot be asked for; the transactions list
 * the top-up and the withdrawal, whose detail shows it in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test in the class, so every test here talks to the same backend.
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        // Runs after every test, failed ones included, so the next signIn starts from a cleared
        // session.
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void withdrawalLeavesTheBalanceAndIsListedInProgress() throws Exception {
        String token = Wallets.signIn();
        Wallets.fundWallet(token, 500);
        WalletManager wallet = WalletManager.getInstance();
        // Read before the withdrawal, so the count expected afterwards is this value minus one.
        int times = wallet.getWithdrawTimes();

        final WalletWithdrawActivity withdraw = Robolectric.buildActivity(WalletWithdrawActivity.class).setup().get();
        EditText amount = (EditText) withdraw.findViewById(R.id.et_wallet_withdraw_amount);
        View button = withdraw.findViewById(R.id.tv_wallet_withdraw_btn);
        // The wallet holds 500 fen, that is 5.00, so 5.01 is one fen over and the button must stay
        // disabled.
        amount.setText("5.01");
        assertFalse("more than the balance can be asked for", button.isEnabled());
        amount.setText("2.00");
        assertTrue(button.isEnabled());
        button.performClick();
        Wallets.typePayPassword(withdraw, Wallets.PAY_PASSWORD);
        assertTrue("the withdrawal did not end", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return withdraw.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());
        // 500 fen funded minus the 2.00 withdrawn leaves 300 fen.
        Wallets.assertBalance(wallet, 300);
        final WalletManager refreshed = wallet;
        final int left = times - 1;
        // refreshWallet is called on every poll so the count compared is fetched again, not the
        // one read before the withdrawal.
        assertTrue("withdrawals left: " + wallet.getWithdrawTimes(), Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                refreshed.refreshWallet();
                return refreshed.getWithdrawTimes() == left;
            }
        }));

        // the transactions list the top-up and the withdrawal, newest first
        Activity shown = Wallets.transactionDetail(2, 0);
        // The newest entry is the 2.00 withdrawal, shown with a minus sign.
        assertEquals("- 2.00元", ((TextView) shown.findViewById(R.id.tv_wallet_transcation_detail_amount)).getText().toString());
        assertEquals("处理中", ((TextView) shown.findViewById(R.id.tv_wallet_transcation_detail_status)).getText().toString());
    }

    @Test
    public void anOrderMadeElsewhereDoesNotCrashTheOpenWithdrawal() throws Exception {
        Wallets.signIn();
        WalletWithdrawActivity withdraw = Robolectric.buildActivity(WalletWithdrawActivity.class).setup().get();
        WalletTopUpBalanceActivity topUp = Robolectric.buildActivity(WalletTopUpBalanceActivity.class).setup().get();
        ((EditText) topUp.findViewById(R.id.et_wallet_top_up_amount)).setText("1.00");
        topUp.findViewById(R.id.tv_wallet_top_up_btn).performClick();
        assertTrue("the top-up's order was not made", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // A started activity is the sign that the top-up's order was made; it is read from
                // the application's shadow because the top-up screen started it.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
            }
        }));
        // The withdraw screen, opened first, must still be open after an order was made on another
        // screen.
        assertFalse(withdraw.isFinishing());
    }
}
