/*
 * Drives PhotoPickerActivity, opened with pick_action 2, through a camera capture that spans a
 * recreation of the activity. It registers a provider under the media authority, so the picker's
 * calls on that authority get a Bundle back. It then clicks the grid's first tile and checks that
 * an ACTION_IMAGE_CAPTURE intent was started. After recreating the activity, it feeds RESULT_OK
 * with request code 1 and reads selected_photos from the result intent. The test passes only if
 * the photo path survived the recreation and names an existing file.
 */
package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.intracircle.cnt.R;
import cn.intracircle.cnt.StartApp;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * PhotoPickerActivity (pick_action 2, as the show, vote and chat screens open it): a photo taken with the camera
 * tile comes back even when the picker was recreated while the camera was open.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void photoTakenWhileThePickerWasRecreatedComesBack() {
        // the device's media store, which answers the scan of the camera's output file
        StartApp.DeviceProvider media = new StartApp.DeviceProvider() {
            // Answers every method with an empty Bundle, so any call the picker makes on this
            // provider succeeds and returns no data.
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                return new Bundle();
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // attachInfo binds the provider to the application and the media authority before it is
        // registered. Registering it under media routes content-resolver calls on that authority
        // to this provider.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", media);

        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class,
                new Intent().putExtra("pick_action", 2)).setup();
        ViewGroup layout = (ViewGroup) controller.get().findViewById(R.id.photo_picker_layout);
        // The grid is taken as the layout's last child, so adding a view after it in the layout
        // breaks this lookup.
        GridView grid = (GridView) layout.getChildAt(layout.getChildCount() - 1);
        // Position 0 is clicked with the adapter's own view for that position. The assertion below
        // holds only if that tile starts the image capture.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // the camera writes its photo to the file the picker made for it
        controller.recreate();
        // Request code 1 and a null data intent go to the recreated instance, so the photo path
        // must come from state that instance restored, not from the result.
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        ArrayList<WZMediaFile> photos = (ArrayList<WZMediaFile>) shadowOf(controller.get()).getResultIntent()
                .getSerializableExtra("selected_photos");
        String photo = photos.get(0).getLocalUrl();
        // The path is the failure message, so a failing run shows which path was missing or null.
        assertTrue(photo, photo != null && new File(photo).isFile());
    }
}
