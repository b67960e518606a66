/*
 * Tests the long-press save on PreviewHeadPhotoActivity, against BackendStandIn, which is started
 * once for the class. It opens the preview on an avatar_uri and holds a touch on the picture for a
 * second of main-looper time. It then finds the 保存到手机 button in the newest dialog's view tree with
 * the recursive button helper and clicks it. Finally it waits until the latest toast reads
 * 图片已保存到手机 and checks that the dialog taken right after the click is no longer showing.
 */
package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.account.Accounts;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * T6: a held finger on PreviewHeadPhotoActivity's picture (one of the stand-in's media host) offers 保存到手机;
 * the picture is downloaded on the downloader's thread and saved to the gallery, and the toast and the end of the
 * loading dialog come on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreviewHeadPhotoActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given text
     * exactly. It returns null when nothing matches, and the caller asserts on that null.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aHeldFingerSavesThePictureToThePhone() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewHeadPhotoActivity.class);
        intent.putExtra("avatar_uri", "http://image.media-cdn.example/emoji/xiaoquan/1.png");
        PreviewHeadPhotoActivity preview = Robolectric.buildActivity(PreviewHeadPhotoActivity.class, intent).setup().get();

        View photo = preview.findViewById(R.id.profile_header_pv);
        long down = SystemClock.uptimeMillis();
        // The down and up events share one down time, so the view sees them as a single gesture at
        // the same point.
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper's clock by a second between down and up lets the view's
        // long-press timeout run out. Releasing without this would be handled as a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Button save = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到手机");
        assertNotNull("no 保存到手机 after a held finger", save);
        save.performClick();

        // Taken right after the click, while the latest dialog is the one the save shows. The
        // final assertion requires it to have closed by the time the toast appears.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("no toast 图片已保存到手机", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return "图片已保存到手机".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertFalse("still loading", loading.isShowing());
    }
}
