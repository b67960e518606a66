/*
 * Checks that AddContactFriendActivity matches the device's address book against registered users.
 * The test registers one number and puts it, along with an unregistered number, into a contacts
 * provider on the Robolectric content resolver. It then signs in as a third user and opens the
 * screen. It waits for a matched row, reads every row's text, then clicks that row's add button
 * and inspects the intent it started. The provider is registered before the activity is built so
 * the screen's query finds it, and the sign-in comes after registration so the app's user is not
 * the friend.
 */
package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;
import cn.intracircle.cnt.StartApp;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.Accounts;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowContentResolver;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * F4 against the backend stand-in: of the device's contacts, the one whose number is a user's is listed
 * under the contact's name with an add button that opens the friend request.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddContactFriendActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /**
     * Runs after each test: clears the app's session, then calls BackendStandIn.settle, so the
     * next test starts signed out.
     */
    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void aContactWhoIsAUserIsListedToBeAsked() throws Exception {
        String friend = Friends.newPhone();
        Accounts.register(friend, "secret1");
        // the device's contacts, as the runner's device holds them
        StartApp.DeviceProvider contacts = new StartApp.DeviceProvider();
        // The friend's number is stored with a country prefix, a space and dashes, so the contact
        // can only be listed if it is matched in spite of them. For 13802450427 the stored value
        // is "+86 138-0245-0427".
        contacts.add("_id", 1, "contact_id", 1, "display_name", "老王", "sort_key", "老王",
                "data1", "+86 " + friend.substring(0, 3) + "-" + friend.substring(3, 7) + "-" + friend.substring(7));
        // A second contact whose number the test never registers; the later assertFalse checks
        // that it is left out of the list.
        contacts.add("_id", 2, "contact_id", 2, "display_name", "没注册的人", "sort_key", "没注册的人", "data1", "13802448888");
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        Accounts.signIn(Friends.newPhone());

        AddContactFriendActivity activity = Robolectric.buildActivity(AddContactFriendActivity.class).setup().get();
        final ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.add_system_contact_list)).getWrappedList();
        // The list fills only after the server answers, so the test polls with Accounts.await
        // instead of asserting at once.
        assertTrue("no contact matched", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return Friends.rowWith(list, R.id.match_friend_item_friend_name) != null;
            }
        }));
        String rows = Friends.rowsText(list);
        assertTrue(rows, rows.contains("老王"));
        assertFalse(rows, rows.contains("没注册的人"));

        View row = Friends.rowWith(list, R.id.match_friend_item_friend_name);
        TextView add = (TextView) row.findViewById(R.id.match_friend_item_add_btn);
        assertEquals("添加", add.getText().toString());
        // Clearing earlier started intents makes the next getNextStartedActivity return the one
        // the click starts, not one left over from setup.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        add.performClick();
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the add button opened nothing", verify);
        // The started intent carries the matched user as a serializable UserInfo under
        // friend_verify. Its phone must be the plain registered number, not the formatted contact
        // string.
        assertEquals(friend, ((UserInfo) verify.getSerializableExtra("friend_verify")).getPhone());
    }
}
