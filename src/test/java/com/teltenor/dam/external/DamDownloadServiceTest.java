/*
 * Drives the download of an ad's app from start to finish. DownloadConfirmer asks first on a
 * mobile network, the confirmed task reaches DamDownloadService as a started-service intent, and
 * the outcome is seen as an installer intent and an emptied event store. Both tests clear the
 * LocalStore singleton first so that events from another test do not count. The second test calls
 * the service's progress callback directly and checks the text of its notification.
 */
package com.teltenor.dam.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.teltenor.dam.ad.download.DownloadConfirmer;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.models.download.DamDownloadTaskModel;
import com.teltenor.lib.DamManager;
import com.teltenor.lib.SdkInitialization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;

/**
 * The app download of an ad: the confirmation on a mobile network, the download service fetching
 * the stand-in's file, its MD5 check, and the installer opened at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DamDownloadServiceTest {
    private static final String URL = "https://ads.example:8443/addam/v1/files/app.apk";

    /**
     * The task carries this digest as its file MD5, so these bytes must match the file served at
     * URL for the check to pass. Byte i is i*31+7 cut to 8 bits: i=0 gives 7, and i=9 gives 286,
     * stored as 30.
     */
    private static String servedMd5() throws Exception {
        byte[] b = new byte[100 * 1024];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        StringBuilder sb = new StringBuilder();
        for (byte d : MessageDigest.getInstance("MD5").digest(b)) {
            // %02x prints each byte as two lowercase hex digits and a negative byte as its
            // unsigned value, so -1 gives ff and the whole digest is 32 characters.
            sb.append(String.format("%02x", d));
        }
        return sb.toString();
    }

    private static void idle(int times) throws InterruptedException {
        // The sleep gives background threads time to post their results, and idling the main
        // looper then runs what they posted.
        for (int i = 0; i < times; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void confirmedDownloadIsCheckedAndOpensTheInstaller() throws Exception {
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clears the cached store so that this test starts without events left by another.
        f.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // on a device the app's external files lie inside the external storage, as here
        cn.intracircle.cnt.StartApp.holdsAppFiles();
        DamManager.start(app, "test-pub", "test-app", "intracircle");
        // the download events are reported with the token the ad service gave
        SdkInitialization.await(500);
        DownloadConfirmer.init(app);
        ServiceController<DamDownloadService> service = Robolectric.buildService(DamDownloadService.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DamDownloadTaskModel task = new DamDownloadTaskModel.Builder().setUrl(URL).setOriginUrl(URL)
                .setSlotid("feed-slot").setAdid("ad-1").setFileMD5(servedMd5()).build();
        DownloadConfirmer.startDownload(activity, task, null);
        idle(5);
        // not on Wi-Fi: the user is asked first, and chooses to download now
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(2).performClick();

        Intent request = null;
        // Drains every started-service intent and keeps the last one that has a download URL,
        // because other services may have been started along the way.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.hasExtra("dm_url")) {
                request = i;
            }
        }
        assertNotNull("download request sent to the service", request);
        // Delivers the request as the service's start command, with flags 0 and start id 1.
        service.withIntent(request).startCommand(0, 1);

        Intent installer = null;
        // At most 500 rounds of about 20 ms each, so the download has roughly ten seconds before
        // the assertion fails.
        for (int i = 0; i < 500 && installer == null; i++) {
            idle(1);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                installer = started;
            }
        }
        assertNotNull("installer opened", installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // each download event that the ad service has taken leaves the store
        for (int i = 0; i < 250 && !LocalStore.getInstance().getDnEvents(50).isEmpty(); i++) {
            idle(1);
        }
        // The store must be empty after at most 250 rounds, which is about five seconds of
        // polling.
        assertEquals(0, LocalStore.getInstance().getDnEvents(50).size());
    }

    @Test
    public void progressOfAFileOfUnknownLengthIsShown() throws Exception {
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        DamDownloadService service = Robolectric.buildService(DamDownloadService.class).create().get();
        // The task is passed as its JSON, Base64-encoded, which is the form the progress callback
        // takes.
        String task = com.teltenor.device.EncodingUtils.encodeBase64(new DamDownloadTaskModel.Builder().setUrl(URL)
                .setOriginUrl(URL).setSlotid("feed-slot").setAdid("ad-1").build().toJsonString().getBytes());
        // a server sending the file in chunks gives no length: the total is 0
        service.onProgress("session-1", task, 4096, 0);
        android.app.Notification n = shadowOf((android.app.NotificationManager) service
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // With a total of 0, the 4096 bytes received give no share of the whole, so the text must
        // read 0 percent.
        assertEquals("当前进度: 0%", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }
}
