package com.sysato.me.ui.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * F4 against the backend stand-in: of the device's contacts, the one whose number is a user's is listed
 * under the contact's name with an add button that opens the friend request.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddContactFriendActivityTest {

    /** The device's contacts: name and number rows of the phone table. */
    public static class Contacts extends ContentProvider {

        static String[][] rows = new String[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    row[c] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? rows[i][1]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? String.valueOf(i + 1)
                            : rows[i][0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void aContactWhoIsAUserIsListedToBeAsked() throws Exception {
        String friend = Friends.newPhone();
        Accounts.register(friend, "secret1");
        Contacts.rows = new String[][] {
                {"老王", "+86 " + friend.substring(0, 3) + "-" + friend.substring(3, 7) + "-" + friend.substring(7)},
                {"没注册的人", "13802448888"},
        };
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Accounts.signIn(Friends.newPhone());

        AddContactFriendActivity activity = Robolectric.buildActivity(AddContactFriendActivity.class).setup().get();
        final ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.add_system_contact_list)).getWrappedList();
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
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        add.performClick();
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the add button opened nothing", verify);
        assertEquals(friend, ((UserInfo) verify.getSerializableExtra("friend_verify")).getPhone());
    }
}
