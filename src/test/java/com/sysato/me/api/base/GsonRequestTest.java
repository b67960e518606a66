/*
 * Runs GsonRequest through a real Volley queue against BackendStandIn and checks what arrives at
 * its two listeners. The helper send builds an anonymous GsonRequest subclass that adds a bearer
 * header, a JSON content type and a body. It then waits until one of the listeners has stored its
 * answer into the shared result field. The first test walks the account flow in a fixed order: ask
 * for a code, fail a login, log in, then read the wallet with the issued token, so each step needs
 * the one before it. The second test checks that an unrecognised token comes back as an ApiError.
 */
package com.sysato.me.api.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.intracircle.cnt.BackendStandIn;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sysato.me.model.response.LoginResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.WalletDetailResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * GsonRequest against the backend stand-in, with the app's URLs: answers reach the listener parsed into
 * the response classes (a refusal too, with its meta code), and an unknown token reaches the error
 * listener as an ApiError with code 401. (WooApplication is not built yet: a plain Application.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GsonRequestTest {

    /**
     * Built fresh for each test in setUp and stopped in tearDown. NoCache makes every send go to
     * the backend instead of being answered from a cache.
     */
    private RequestQueue queue;
    /**
     * Written by whichever listener fires, and cleared and polled by send, so only one request may
     * be in flight at a time. A listener handed null would leave it null, and send would then time
     * out and fail.
     */
    private Object result;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started before any request, since every test here talks to it over HTTP.
        BackendStandIn.ensureStarted();
    }

    @Before
    public void setUp() {
        // BasicNetwork over HurlStack sends through HttpURLConnection, so the requests travel over
        // real sockets to the backend.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // start spins up Volley's dispatcher threads. Answers are posted to the main looper for
        // delivery, which is why send idles it.
        queue.start();
    }

    @After
    public void tearDown() {
        // Stops the dispatcher threads so they don't outlive the test.
        queue.stop();
    }

    /** Sends the request and returns what reached the listener or the error listener. */
    private <T> Object send(int method, String url, Class<T> clazz, final String token, final String json)
            throws InterruptedException {
        // Cleared so that a result left from the previous call can't end the wait loop early.
        result = null;
        Response.Listener<T> listener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                result = response;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result = error;
            }
        };
        // The anonymous subclass supplies the headers, content type and body for each call and
        // overrides nothing else, so GsonRequest's parsing into clazz is unchanged.
        queue.add(new GsonRequest<T>(method, url, clazz, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Calls made before login pass null and go out without an Authorization header.
                if (token != null) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // GET calls pass null and send no body. The no-argument getBytes encodes with the
                // platform's default charset.
                return json == null ? null : json.getBytes();
            }
        });
        // Waits at most 200 × 50 ms, about 10 s. Each pass idles the main looper so that Volley's
        // posted delivery actually runs the listener.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test here, instead of returning null, when neither listener fired in time.
        assertNotNull("no answer from the backend stand-in", result);
        return result;
    }

    @Test
    public void answersReachTheListener() throws Exception {
        // nextInt(89999999) gives 0..89999998, so the suffix runs from 10000000 to 99999998 and
        // always has eight digits, which makes an 11-digit number starting with 139.
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        String account = "https://api.backend.example:8443/account/";

        // Asks the backend for a login code. The test then takes the code from
        // BackendStandIn.lastSmsCode, not from a message.
        SimpleResponse sent = (SimpleResponse) send(Request.Method.POST, account + "verify_code/",
                SimpleResponse.class, null, "{\"account\":\"" + phone + "\"}");
        assertTrue(sent.getMeta().isSuccessed());
        String code = BackendStandIn.lastSmsCode(phone);

        // a refused answer still reaches the listener, with its meta code and no data
        LoginResponse refused = (LoginResponse) send(Request.Method.POST, account + "login/", LoginResponse.class,
                null, "{\"account\":\"" + phone + "\",\"code\":\"x" + code + "\"}");
        // Prefixing the real code with x guarantees a mismatch. The refusal still comes back as a
        // parsed LoginResponse, so the cast above doesn't throw.
        assertFalse(refused.getMeta().isSuccessed());
        assertEquals(2000005, refused.getMeta().getCode());
        assertNull(refused.getData());

        LoginResponse login = (LoginResponse) send(Request.Method.POST, account + "login/", LoginResponse.class,
                null, "{\"account\":\"" + phone + "\",\"code\":\"" + code + "\"}");
        assertTrue(login.getMeta().isSuccessed());
        assertEquals(phone, login.getData().getUser().getPhoneNum());
        // The access token from this login authorises the wallet request, which goes to a
        // different host from the account URLs.
        String token = login.getData().getToken().getAccess_token();

        // Each cast in this test would throw ClassCastException if the call had failed, because
        // send then returns the VolleyError instead.
        WalletDetailResponse wallet = (WalletDetailResponse) send(Request.Method.GET,
                "https://server.example:8443/payment/wallet/", WalletDetailResponse.class, token, null);
        assertTrue(wallet.getMeta().isSuccessed());
        assertEquals(100, wallet.data.getWithdrawMin());
    }

    @Test
    public void unknownTokenIsAnApiError401() throws Exception {
        // The same wallet URL that succeeds in the first test, called with a token the server
        // never issued.
        Object answer = send(Request.Method.GET, "https://server.example:8443/payment/wallet/",
                WalletDetailResponse.class, "not-issued-by-the-server", null);
        // The error listener received an ApiError. Both its own status code and the
        // NetworkResponse it carries report 401.
        assertTrue(answer instanceof ApiError);
        assertEquals(401, ((ApiError) answer).getStatusCode());
        assertEquals(401, ((ApiError) answer).networkResponse.statusCode);
    }
}
