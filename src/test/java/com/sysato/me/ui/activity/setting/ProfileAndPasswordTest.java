/*
 * Drives the profile and password settings screens on Robolectric against BackendStandIn. Each
 * test registers a fresh phone number and logs it in through AccountManager before it builds the
 * screen. Clicks on the save and commit buttons run the screen's own checks and its server calls.
 * Results are read from the latest toast, from whether the activity finishes, and from
 * AccountManager's current user. Every wait polls through Accounts.await, and the logOut hook
 * clears the session so the next test starts signed out.
 */
package com.sysato.me.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * T1: the profile and password screens of the settings against the backend stand-in: the name is saved
 * (an empty one is refused on the device), a picked avatar is uploaded and its URL saved, and the password changes only with the right old one and a
 * valid new one, after which the new password logs in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileAndPasswordTest {

    /**
     * Runs once before any test in the class, so every registration and log-in below has a server
     * to reach.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        // Runs after every test, failed ones too, so a user logged in by one test is never the
        // current user of the next.
        AccountManager.getInstance().clearSessionData();
    }

    /**
     * Logs in by password and blocks until AccountManager reports a session; the test fails if
     * Accounts.await gives up first.
     */
    private static void login(String phone, String password) throws Exception {
        final AccountManager accounts = AccountManager.getInstance();
        // There is no callback (null); the helper polls isLoggedIn instead of being told.
        accounts.loginWithPassword(phone, password, null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));
        // the session's managers start just after the log-in is reported: let them, before a log-out
        Thread.sleep(500);
    }

    @Test
    public void profileNameIsSavedAndAnEmptyOneRefused() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        login(phone, "secret1");

        final UpdateUserProfileActivity activity = Robolectric.buildActivity(UpdateUserProfileActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.update_profile_nickname_input);
        // A single space must count as an empty name: the empty-name toast is expected, and the
        // screen must stay open.
        name.setText(" ");
        activity.findViewById(R.id.update_profile_save_btn).performClick();
        assertEquals(activity.getString(R.string.update_profile_nickname_empty), ShadowToast.getTextOfLatestToast());
        // The refusal happens on the device, so nothing is awaited here; the activity simply must
        // not be finishing.
        assertFalse(activity.isFinishing());

        name.setText("小明");
        activity.findViewById(R.id.update_profile_save_btn).performClick();
        // Finishing is the sign that the save went through, and only then is the user read back.
        assertTrue("not saved", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));
        // The new name must now be on AccountManager's current user, not just in the text field.
        assertEquals("小明", AccountManager.getInstance().getCurrentUser().getNickName());
    }

    @Test
    public void pickedAvatarIsUploadedAndItsUrlSaved() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        login(phone, "secret1");

        final UpdateUserProfileActivity activity = Robolectric.buildActivity(UpdateUserProfileActivity.class).setup().get();
        activity.findViewById(R.id.update_profile_avatar).performClick();
        // The avatar click must start PhotoPickerActivity for a result with pick_action 1; the
        // default of 0 would mean the extra was missing.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.intent.getIntExtra("pick_action", 0));
        // the picker answers with the cropped picture's path
        Intent cropped = new Intent().putExtra("photo_path", new File("src/test/resources/start/gallery/sea.png").getAbsolutePath());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, cropped);

        activity.findViewById(R.id.update_profile_save_btn).performClick();
        assertTrue("not saved", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));
        String avatar = AccountManager.getInstance().getCurrentUser().getIconUrl();
        // The stored icon URL must match the backend's media pattern (a numeric file name with an
        // extension), so the upload's answer was saved rather than the local path.
        assertTrue("not the uploaded file: " + avatar, avatar != null && avatar.matches("https://api\\.example:8443/file/media/\\d+\\.\\w+"));
    }

    @Test
    public void regionPickedFromProvinceAndCityIsSaved() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        login(phone, "secret1");

        final UpdateUserProfileActivity activity = Robolectric.buildActivity(UpdateUserProfileActivity.class).setup().get();
        // The region row starts SelectCityActivity for a result. Robolectric does not launch
        // started activities, so the test builds each list itself from the intent it was started
        // with.
        activity.findViewById(R.id.update_profile_region_row).performClick();
        ShadowActivity.IntentForResult provinces = shadowOf(activity).getNextStartedActivityForResult();
        SelectCityActivity provinceList = Robolectric.buildActivity(SelectCityActivity.class, provinces.intent).setup().get();
        // row 0 is the list's header; the provinces follow sorted by name: 上海市, 北京市, 四川省
        ListView list = (ListView) provinceList.findViewById(R.id.location_activity_list_view);
        // Position 3 means the header is at 0 and the sorted provinces are at 1, 2 and 3, so this
        // picks the third province. The click then starts a second SelectCityActivity for its
        // cities.
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        ShadowActivity.IntentForResult cities = shadowOf(provinceList).getNextStartedActivityForResult();
        SelectCityActivity cityList = Robolectric.buildActivity(SelectCityActivity.class, cities.intent).setup().get();
        list = (ListView) cityList.findViewById(R.id.location_activity_list_view);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // Results are handed back by hand, innermost first: the city list's result goes to the
        // province list, then the province list's result goes to the profile screen. This is the
        // order in which a real back stack unwinds.
        shadowOf(provinceList).callOnActivityResult(cities.requestCode, shadowOf(cityList).getResultCode(), shadowOf(cityList).getResultIntent());
        shadowOf(activity).callOnActivityResult(provinces.requestCode, shadowOf(provinceList).getResultCode(), shadowOf(provinceList).getResultIntent());

        activity.findViewById(R.id.update_profile_save_btn).performClick();
        assertTrue("not saved", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));
        assertEquals("成都市", AccountManager.getInstance().getCurrentUser().getLocation());
    }

    @Test
    public void passwordChangesOnlyWithTheOldOneAndThenLogsIn() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        login(phone, "secret1");

        // Each invalid case below must be caught on the device with its own toast before any
        // server call. Each step changes only the fields it needs, so the order of the steps
        // matters.
        final ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText old = (EditText) activity.findViewById(R.id.change_password_old_input);
        EditText fresh = (EditText) activity.findViewById(R.id.change_password_new_input);
        EditText confirm = (EditText) activity.findViewById(R.id.change_password_confirm_input);

        // The old password is left empty, and that is refused before the new one is looked at.
        fresh.setText("secret22");
        confirm.setText("secret22");
        activity.findViewById(R.id.change_password_commit_btn).performClick();
        assertEquals(activity.getString(R.string.change_password_old_empty), ShadowToast.getTextOfLatestToast());

        old.setText("secret1");
        // Three characters is below the screen's minimum length.
        fresh.setText("abc");
        confirm.setText("abc");
        activity.findViewById(R.id.change_password_commit_btn).performClick();
        assertEquals(activity.getString(R.string.change_password_too_short), ShadowToast.getTextOfLatestToast());

        fresh.setText("secret22");
        // The new password and its confirmation differ by one character.
        confirm.setText("secret23");
        activity.findViewById(R.id.change_password_commit_btn).performClick();
        assertEquals(activity.getString(R.string.change_password_not_same), ShadowToast.getTextOfLatestToast());

        // a wrong old password: the stand-in refuses it (2000004) and the screen stays
        old.setText("wrong11");
        confirm.setText("secret22");
        activity.findViewById(R.id.change_password_commit_btn).performClick();
        // The expected text is built with AccountErrorInfo from the server's refusal code and the
        // change-failed string, rather than hard-coded.
        final String refused = new AccountErrorInfo(2000004, activity).getErrorMessage(R.string.change_password_failed);
        assertTrue("not refused", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return refused.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertFalse(activity.isFinishing());

        old.setText("secret1");
        // With the right old password the change goes through. The screen then ends the session
        // and opens LoginActivity.
        activity.findViewById(R.id.change_password_commit_btn).performClick();
        Intent started = Accounts.nextStarted(activity);
        assertNotNull("log-in screen not opened", started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // Logging in with the new password is the last check; login fails the test if that session
        // never comes.
        login(phone, "secret22");
    }
}
