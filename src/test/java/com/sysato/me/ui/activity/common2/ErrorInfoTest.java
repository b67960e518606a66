/*
 * Tests how AccountErrorInfo and DefaultErrorInfo turn an error code into text through
 * getErrorMessage(fallback). General codes are matched before the screen's fallback. 404 has its
 * own text, 403 gets the 4xx text, 502 gets the 5xx text, and 20000001 gets the no-internet text.
 * Account codes have their own texts in AccountErrorInfo. Unknown codes such as -1, and account
 * codes given to DefaultErrorInfo, get the fallback resource.
 */
package com.sysato.me.ui.activity.common2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import cn.intracircle.cnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The error codes the managers report become the texts the settings, binding and dialog screens toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int resId) {
        return context.getString(resId);
    }

    @Test
    public void generalCodesComeBeforeTheScreensFallback() {
        int fallback = R.string.change_password_failed;
        assertEquals(text(R.string.alert_error_info_client_404_error), new AccountErrorInfo(404, context).getErrorMessage(fallback));
        assertEquals(text(R.string.alert_error_info_client_4xx_error), new AccountErrorInfo(403, context).getErrorMessage(fallback));
        assertEquals(text(R.string.alert_error_info_server_5xx_error), new AccountErrorInfo(502, context).getErrorMessage(fallback));
        assertEquals(text(R.string.common_no_internet), new AccountErrorInfo(20000001, context).getErrorMessage(fallback));
        // DefaultErrorInfo also gives 1000000 the 5xx server text, so that text is not limited to
        // three-digit codes.
        assertEquals(text(R.string.alert_error_info_server_5xx_error), new DefaultErrorInfo(1000000, context).getErrorMessage(fallback));
    }

    @Test
    public void accountCodesHaveTheirOwnTextAndOthersTheFallback() {
        int fallback = R.string.change_password_failed;
        assertEquals(text(R.string.alert_info_account_password_incorrect), new AccountErrorInfo(2000004, context).getErrorMessage(fallback));
        assertEquals(text(R.string.alert_info_verify_code_expired), new AccountErrorInfo(2000007, context).getErrorMessage(fallback));
        assertEquals(text(fallback), new AccountErrorInfo(-1, context).getErrorMessage(fallback));
        // 2000004, which AccountErrorInfo turns into the password text, falls back under
        // DefaultErrorInfo. The account texts therefore come only from AccountErrorInfo.
        assertEquals(text(fallback), new DefaultErrorInfo(2000004, context).getErrorMessage(fallback));
    }
}
