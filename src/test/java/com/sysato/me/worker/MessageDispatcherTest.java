/*
 * Checks MessageDispatcher's listener set: a Handler added twice is held once, each notification
 * arrives as a Message whose what and obj carry the code and the payload, and a removed Handler
 * receives nothing. Messages go through the main looper, so the test idles the Robolectric main
 * looper before reading what was heard.
 */
package com.sysato.me.worker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Every manager of the settings and push area (SystemManager, NotificationSettings, UpgradeDownloader)
 * answers its screens through these listener rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDispatcherTest {

    @Test
    public void aListenerAddedTwiceHearsOnceAndNothingAfterRemoval() {
        final ArrayList<String> heard = new ArrayList<String>();
        // Bound to the main looper, this Handler sees messages only when that looper is idled.
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(msg.what + ":" + msg.obj);
            }
        };
        MessageDispatcher dispatcher = new MessageDispatcher();
        dispatcher.addListener(listener);
        dispatcher.addListener(listener);

        dispatcher.notifyListeners(510001, "policy");
        dispatcher.notifyListeners(510002, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries rather than four show that the second addListener had no effect; a null
        // payload arrives as a null obj.
        assertEquals("[510001:policy, 510002:null]", heard.toString());

        dispatcher.removeListener(listener);
        // notifyEmpty sends a code with no payload; after removal the count stays at two.
        dispatcher.notifyEmpty(510003);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }
}
