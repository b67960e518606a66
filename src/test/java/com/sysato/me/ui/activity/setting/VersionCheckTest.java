/*
 * Checks the update check on AboutActivity. Either way the click opens NewVersionDialogActivity,
 * and a new_version extra is attached only when the release BackendStandIn reports as latest is
 * newer. ServiceState.latestVersion picks which JSON file the server serves as that release. The
 * after hook puts back version.json, so each test starts with the build's own version. Before each
 * test a new SystemManager is forced by clearing its static field through reflection.
 */
package com.sysato.me.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;
import cn.intracircle.cnt.ServiceState;

import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.common.NewVersionDialogActivity;

import com.sysato.me.notification.SystemManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * S5: the version check from AboutActivity against the stand-in's latest release: the same version as the
 * app offers nothing; a newer one opens NewVersionDialogActivity with it and the stand-in's file to fetch.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VersionCheckTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /**
     * A SystemManager of its own: the one an earlier test made outlives it, and a version check whose answer that
     * test's end dropped leaves it "checking" for good (it drops every later check).
     */
    @Before
    public void freshSystemManager() throws Exception {
        // Reflection on the private static field named instance. Setting it to null makes the
        // following getInstance build a new manager; renaming the field breaks this with
        // NoSuchFieldException.
        Field instance = SystemManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SystemManager.getInstance();
    }

    @After
    public void latestIsThisBuild() throws Exception {
        ServiceState.latestVersion("version.json");
    }

    /** Clicks "check for updates" and waits for the dialog AboutActivity opens with the answer. */
    private static Intent checkUpgrade() throws Exception {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_check_upgrade_layout).performClick();
        Intent started = Accounts.nextStarted(about);
        assertNotNull("no answer shown", started);
        assertEquals(NewVersionDialogActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // The dialog is still opened; the absence of a new_version extra is what means nothing is
        // offered.
        assertFalse(checkUpgrade().hasExtra("new_version"));
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        // Before the click, the server's latest release is switched to the 1.1 file, so the dialog
        // must carry that version and its download URL.
        ServiceState.latestVersion("version-1.1.json");
        Intent dialog = checkUpgrade();
        UpgradeVersion version = (UpgradeVersion) dialog.getSerializableExtra("new_version");
        assertNotNull(version);
        assertEquals("1.1", version.getVersion());
        assertEquals("https://server.example:8443/download/intracircle-1.1.apk", version.getUpdate_url());
    }
}
