/*
 * Opens QRInfoActivity on a text holding a web address and a phone number, reads the URLSpans its
 * text view ends up with, and follows each one. follow() clicks a span, pops the intent started on
 * the application, and resolves it through the package manager as the manifest declares. It then
 * builds the resolved activity, so the test checks both the link's URL and the screen that answers
 * it.
 */
package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S3: links in text (QRInfoActivity shows a scanned text through TextViewUtils.addAutoLinks): a web address
 * becomes an intracircle://forward_network link that opens WZWebViewActivity on the address, a phone number an
 * intracircle://dialing_phone link that opens WZDialingPhoneDialog with the number.
 */
@RunWith(RobolectricTestRunner.class)
public class TextLinksTest {

    /** Clicks the link and starts the activity the manifest gives its intent. */
    private static <T extends Activity> T follow(TextView view, URLSpan link, Class<T> expected) {
        // URLSpan.onClick starts a view intent for its URL from the view's context. That intent is
        // then read off the application's started queue.
        link.onClick(view);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("link opened nothing", intent);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen answers " + intent.getData(), info);
        assertEquals(expected.getName(), info.activityInfo.name);
        // The resolved class name is set on the intent before building, so the activity receives
        // the same data the link carried.
        return Robolectric.buildActivity(expected, intent.setClassName(app, info.activityInfo.name)).setup().get();
    }

    @Test
    public void webAddressAndPhoneNumberOpenTheirScreens() {
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), QRInfoActivity.class);
        scanned.putExtra("qr_info", "内圈官网 www.intracircle.example 客服电话 13830000009");
        QRInfoActivity info = Robolectric.buildActivity(QRInfoActivity.class, scanned).setup().get();
        TextView text = (TextView) info.findViewById(R.id.tv_qr_info_text);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly two spans are expected, in text order: the web address first, then the phone
        // number.
        assertEquals(2, links.length);
        assertEquals("intracircle://forward_network/?url=www.intracircle.example", links[0].getURL());
        assertEquals("intracircle://dialing_phone/?phone_num=13830000009", links[1].getURL());

        WZWebViewActivity web = follow(text, links[0], WZWebViewActivity.class);
        assertEquals("http://www.intracircle.example",
                shadowOf((WebView) web.findViewById(R.id.activity_web_view)).getLastLoadedUrl());

        WZDialingPhoneDialog dialing = follow(text, links[1], WZDialingPhoneDialog.class);
        // isFinishing being false shows the dialog activity stayed open after setup instead of
        // closing itself.
        assertFalse(dialing.isFinishing());
        assertEquals("13830000009", ((TextView) dialing.findViewById(R.id.tv_dialing_phone_phone_num)).getText().toString());
    }
}
