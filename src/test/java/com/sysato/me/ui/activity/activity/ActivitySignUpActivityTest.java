package com.sysato.me.ui.activity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.activity.account.Accounts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * E10: entering a check-in code: keypad digits fill the four slots left to right, delete empties
 * the last filled one, a fifth digit is ignored, and a refused code empties the slots again.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitySignUpActivityTest {

    /**
     * Slot views in left-to-right order; slots() reads them in this order.
     */
    private static final int[] SLOTS = { R.id.group_face_to_face_digital_one, R.id.group_face_to_face_digital_two,
            R.id.group_face_to_face_digital_three, R.id.group_face_to_face_digital_four };

    private static String slots(ActivitySignUpActivity activity) {
        StringBuilder code = new StringBuilder();
        for (int id : SLOTS) {
            // Bracketing each slot shows empty slots as [], so "[1][2][3][]" also proves where
            // each digit went.
            code.append('[').append(((TextView) activity.findViewById(id)).getText()).append(']');
        }
        return code.toString();
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void keypadFillsAndDeletesSlots() throws Exception {
        Accounts.signIn(Accounts.newPhone());
        // 1000..900999; a random id ties the log match below to this run's request.
        long id = 1000 + (long) (Math.random() * 900000);
        WZActivityCheckIn checkIn = new WZActivityCheckIn(
                new Gson().fromJson("{\"id\":" + id + ",\"activity_id\":7}", ActivityCheckIn.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySignUpActivity.class)
                .putExtra("activity_check_in_info", checkIn);
        ActivitySignUpActivity activity = Robolectric.buildActivity(ActivitySignUpActivity.class, intent).setup().get();

        assertEquals("[][][][]", slots(activity));
        activity.findViewById(R.id.dialpad_one).performClick();
        activity.findViewById(R.id.dialpad_two).performClick();
        activity.findViewById(R.id.dialpad_three).performClick();
        assertEquals("[1][2][3][]", slots(activity));
        // With three slots filled, lock_btn_three is hidden and lock_btn_four is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.group_face_to_face_lock_btn_three).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_face_to_face_lock_btn_four).getVisibility());

        activity.findViewById(R.id.dialpad_delete).performClick();
        assertEquals("[1][2][][]", slots(activity));
        // Deleting the third digit shows lock_btn_three again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_face_to_face_lock_btn_three).getVisibility());

        // 0 fills slot three and 9 fills slot four; the 5 is a fifth digit and leaves the slots as
        // they are.
        activity.findViewById(R.id.dialpad_zero).performClick();
        activity.findViewById(R.id.dialpad_nine).performClick();
        activity.findViewById(R.id.dialpad_five).performClick();
        assertEquals("[1][2][0][9]", slots(activity));
        assertTrue(!activity.isFinishing());

        // The fourth digit submitted the code; the check-in fails (the server knows no such check-in), which
        // empties the slots for a new try and says why.
        for (int i = 0; i < 200 && !"[][][][]".equals(slots(activity)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("[][][][]", slots(activity));
        String log = new String(Files.readAllBytes(Paths.get("target/backend.log")), StandardCharsets.UTF_8);
        // The request carries the check-in id in its path and "1209", the four digits left after
        // the delete and the ignored 5.
        assertTrue(Pattern.compile("/activity/sign/" + id + "/record/ \\{\"unique_code\":\"[^\"]+\",\"code\":\"1209\"\\}")
                .matcher(log).find());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aTurnedScreenKeepsItsCheckIn() throws Exception {
        WZActivityCheckIn checkIn = new WZActivityCheckIn(
                new Gson().fromJson("{\"id\":5,\"activity_id\":7}", ActivityCheckIn.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySignUpActivity.class)
                .putExtra("activity_check_in_info", checkIn);
        // the screen saves nothing of its own: made again (the device turned), it reads its check-in again
        ActivitySignUpActivity activity = Robolectric.buildActivity(ActivitySignUpActivity.class, intent).setup()
                .recreate().get();
        assertTrue("the screen closed", !activity.isFinishing());
    }
}
