/*
 * Tests WalletDao and UserSettingsDao on the database that DatabaseManager.init opens before each
 * test and dispose closes after it. The wallet test saves wallets for two users, then saves one of
 * them again with null fields. This shows a save updates that user's single row and leaves out any
 * field that is null. The settings test writes a DBUserSettings row, reads it back, changes it,
 * writes it again and reads the result.
 */
package com.sysato.me.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBUserSettings;
import com.sysato.me.model.persistence.DBUserWallet;
import com.sysato.me.model.vo.WalletDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The wallet cache and the notification settings row, on the database DatabaseManager.init opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletAndSettingsDaoTest {

    @Before
    public void openDatabase() {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        DatabaseManager.dispose();
    }

    /**
     * Builds a wallet summary with fixed withdraw limits. A null amount or a null number of
     * withdrawals stands for a summary that lacks that value.
     */
    private static WalletDetail detail(Boolean pwdInited, Long amount, Integer withdrawTimes) {
        WalletDetail detail = new WalletDetail();
        detail.setPayPwdInited(pwdInited);
        detail.setAmount(amount);
        detail.setWithdrawMin(100L);
        detail.setWithdrawMax(500000L);
        detail.setWithdrawTimes(withdrawTimes);
        return detail;
    }

    @Test
    public void walletIsKeptPerUserAndUpdatedInPlace() {
        // A user with no saved wallet gets null.
        assertNull(WalletDao.getWalletDetail(7));

        WalletDao.saveWallet(detail(true, 12345L, 3), 7);
        WalletDao.saveWallet(detail(false, 1L, 1), 8);
        // A later summary without amount and times keeps the stored ones.
        WalletDao.saveWallet(detail(false, null, null), 7);

        // isPayPwdInited is false, taken from the latest save. The amount 12345 and the 3
        // withdrawals survive from the first save because the later values were null.
        WalletDetail wallet = WalletDao.getWalletDetail(7);
        assertFalse(wallet.isPayPwdInited());
        assertEquals(12345L, wallet.getAmount());
        assertEquals(3, wallet.getWithdrawTimes());
        assertEquals(500000L, wallet.getWithdrawMax());
        assertEquals(1L, WalletDao.getWalletDetail(8).getAmount());
        // Three saves for two users leave two rows, because saving again for user 7 updates its
        // row in place.
        assertEquals(2, new Select().from(DBUserWallet.class).execute().size());
    }

    @Test
    public void settingsRowIsReadBackAndRewritten() {
        assertNull(UserSettingsDao.getUserSettings(7));

        DBUserSettings settings = new DBUserSettings();
        // Fields are set directly. _vibrate_alert is left unset and reads back as false.
        settings._user_id = 7L;
        settings._alert_on = true;
        settings._disturb_mode_on = true;
        settings._disturb_start = "15:00:00";
        settings._disturb_end = "00:00:00";
        UserSettingsDao.saveUserSettings(settings);

        DBUserSettings loaded = UserSettingsDao.getUserSettings(7);
        assertTrue(loaded._alert_on && loaded._disturb_mode_on);
        assertFalse(loaded._vibrate_alert);
        assertEquals("15:00:00", loaded._disturb_start);

        // Writing the loaded row again replaces the stored values for user 7, while user 8 still
        // has no row.
        loaded._alert_on = false;
        UserSettingsDao.saveUserSettings(loaded);
        assertFalse(UserSettingsDao.getUserSettings(7)._alert_on);
        assertNull(UserSettingsDao.getUserSettings(8));
    }
}
