/*
 * Builds the wallet, payment-password, trade, pay-parameter and red-packet requests as Volley
 * GsonRequests. Each static method creates one anonymous request subclass and passes it to
 * dispatch from BaseHttpAdapter. The reply arrives asynchronously: it is parsed into the given
 * response class and delivered to responseListener, or errorListener is called instead. Every
 * request here takes its headers from getAuthHeaders, and the POST methods override
 * getBodyContentType and getBody to send a UTF-8 JSON object built from their captured final
 * arguments. List methods take a nextUrl for paging and fall back to a first-page URL with
 * page_size=15 when it is empty.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.FunctionPermResponse;
import com.sysato.me.model.response.OpendRedPacketListResponse;
import com.sysato.me.model.response.OpendSplitRedPacketListResponse;
import com.sysato.me.model.response.RedPacketInfoRespones;
import com.sysato.me.model.response.RedPacketListRespones;
import com.sysato.me.model.response.RedPacketOpendInfoResponse;
import com.sysato.me.model.response.RedPacketSplitOpenInfoResponse;
import com.sysato.me.model.response.ThirdPartyPayParamsResponse;
import com.sysato.me.model.response.TradeInfoResponse;
import com.sysato.me.model.response.TradeOrderInfo;
import com.sysato.me.model.response.TradeOrderListResponse;
import com.sysato.me.model.response.WalletDetailResponse;
import com.sysato.me.model.response.base.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields of its own, so calls are independent of each other; list
 * pages are chained only through the nextUrl the caller passes back in.
 */
public class PaymentHttpAdapter extends BaseHttpAdapter {

    /**
     * Fetches the wallet summary from a fixed URL with no body, using the GsonRequest constructor
     * that takes no HTTP method, unlike the POST calls below.
     */
    public static void getWalletDetail(
            Response.Listener<WalletDetailResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<WalletDetailResponse> request =
                new GsonRequest<WalletDetailResponse>(
                        "https://server.example:8443/payment/wallet/",
                        WalletDetailResponse.class,
                        responseListener,
                        errorListener) {
                    // Overriding getHeaders is how each request here attaches the headers from
                    // getAuthHeaders; Volley asks for them when it performs the request, so they
                    // reflect the state at send time rather than at construction.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Sets a new payment password using a verification code sent to an account instead of the old
     * password; compare changePayPassword, which needs the old one.
     */
    public static void resetPayPassword(
            final int verifyCodeType, final String verifyCodeAccount, final String password, final String verifyCode,
            Response.Listener<BaseResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<BaseResponse> request =
                new GsonRequest<BaseResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/reset_password/",
                        BaseResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    // The content type has to match what getBody produces; without this override
                    // the request would advertise Volley's default form-encoded type while sending
                    // JSON.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        // body stays null if the UTF-8 encoding step throws, in which case Volley
                        // sends the request with no body.
                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            // The verification type is sent as a JSON string, so verifyCodeType 1
                            // becomes "type":"1" rather than the number 1.
                            jsonObject.put("type", String.valueOf(verifyCodeType));
                            jsonObject.put("account", verifyCodeAccount);
                            jsonObject.put("code", verifyCode);
                            jsonObject.put("password", password);

                        } catch (JSONException e) {
                            // A JSONException is only logged; keys put before it remain in the
                            // object and the request still goes out with that partial body.
                            e.printStackTrace();
                        }

                        try {
                            // Encoding explicitly as UTF-8 keeps non-ASCII account or password
                            // characters intact regardless of the platform default charset.
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Changes the payment password given the current one; the parameters are ordered (newPassword,
     * oldPassword) while the JSON lists old_password first, so callers must pass the new value
     * first.
     */
    public static void changePayPassword(
            final String newPassword,
            final String oldPassword,
            Response.Listener<BaseResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<BaseResponse> request =
                new GsonRequest<BaseResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/change_password/",
                        BaseResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        // Same body pattern as resetPayPassword: a JSON object with two keys,
                        // encoded as UTF-8, null only if encoding fails.
                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("old_password", oldPassword);
                            jsonObject.put("new_password", newPassword);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Creates a trade order from a TradeOrderInfo and returns its details as TradeInfoResponse.
     * The order fields are read inside getBody, so they are taken when Volley builds the body
     * rather than when createTrade is called, and order and order.product must be non-null by
     * then.
     */
    public static void createTrade(
            final TradeOrderInfo order,
            Response.Listener<TradeInfoResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<TradeInfoResponse> request =
                new GsonRequest<TradeInfoResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/trade/",
                        TradeInfoResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            // product_no comes from the nested product object, not from the order
                            // itself.
                            jsonObject.put("product_no", order.product.no);
                            // type and detail are optional and left out of the JSON when null,
                            // while product_no, total_fee and pay_mode are always put.
                            if (order.type != null) {
                                jsonObject.put("type", order.type);
                            }
                            if (order.detail != null) {
                                jsonObject.put("detail", order.detail);
                            }
                            jsonObject.put("total_fee", order.totalFee);
                            // paymentType is sent under the key pay_mode, the same name
                            // getPayParams uses in its query string.
                            jsonObject.put("pay_mode", order.paymentType);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Looks up one trade by number in the query string; tradeNo is inserted as given by
     * String.format, so "T9" yields .../payment/trade/detail/?trade_no=T9.
     */
    public static void getTradeDetail(
            final String tradeNo,
            Response.Listener<TradeInfoResponse> responseListener,
            Response.ErrorListener errorListener) {

        String url = String.format("https://server.example:8443/payment/trade/detail/?trade_no=%s", tradeNo);

        GsonRequest<TradeInfoResponse> request =
                new GsonRequest<TradeInfoResponse>(
                        url,
                        TradeInfoResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Unlike the other GET calls here, this one adds a form-encoded
                        // Content-Type to the auth headers, putting it into the map getAuthHeaders
                        // returned before handing that map back.
                        Map<String,String> headers = getAuthHeaders();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        return headers;
                    }
                };

        dispatch(request);
    }

    /**
     * Loads one page of the trade order list. An empty or null nextUrl starts from the first page;
     * any other value is requested unchanged, so callers page forward by passing the next-page URL
     * they hold.
     */
    public static void getTradeOrderList(
            String nextUrl,
            Response.Listener<TradeOrderListResponse> responseListener,
            Response.ErrorListener errorListener) {

        // TextUtils.isEmpty treats both null and "" as empty, so either starts from the first
        // page.
        if (TextUtils.isEmpty(nextUrl)) {
            int pageSize = 15;
            String url = "https://server.example:8443/payment/trade/";
            // Locale.US keeps %d in ASCII digits; with pageSize 15 the first-page URL ends in
            // /payment/trade/?page_size=15.
            String query = String.format(Locale.US, "?page_size=%d", pageSize);
            url += query;
            nextUrl = url;
        }

        GsonRequest<TradeOrderListResponse> request =
                new GsonRequest<TradeOrderListResponse>(
                        nextUrl,
                        TradeOrderListResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Pays an existing trade, identified by trade_no, authorising it with the payment password;
     * the reply is parsed only as a plain BaseResponse.
     */
    public static void payTrade(
            final String tradeNo,
            final String password,
            Response.Listener<BaseResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<BaseResponse> request =
                new GsonRequest<BaseResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/pay/",
                        BaseResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("trade_no", tradeNo);
                            jsonObject.put("password", password);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Fetches the pay parameters for a trade and pay mode as ThirdPartyPayParamsResponse; with
     * payMode 2 and tradeNo "T9" the URL ends in ?trade_no=T9&pay_mode=2.
     */
    public static void getPayParams(
            final int payMode,
            final String tradeNo,
            Response.Listener<ThirdPartyPayParamsResponse> responseListener,
            Response.ErrorListener errorListener) {

        String url = String.format(Locale.US, "https://server.example:8443/payment/pay_params/?trade_no=%s&pay_mode=%d",
                tradeNo, payMode);

        GsonRequest<ThirdPartyPayParamsResponse> request =
                new GsonRequest<ThirdPartyPayParamsResponse>(
                        url,
                        ThirdPartyPayParamsResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Follows the same paging rule as getTradeOrderList over the /payment/packet/ list; only the
     * first-page URL and the response type differ.
     */
    public static void getRedPacketList(
            String nextUrl,
            Response.Listener<RedPacketListRespones> responseListener,
            Response.ErrorListener errorListener) {

        if (TextUtils.isEmpty(nextUrl)) {
            int pageSize = 15;
            String url = "https://server.example:8443/payment/packet/";
            String query = String.format(Locale.US, "?page_size=%d", pageSize);
            url += query;
            nextUrl = url;
        }

        GsonRequest<RedPacketListRespones> request =
                new GsonRequest<RedPacketListRespones>(
                        nextUrl,
                        RedPacketListRespones.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Reads one red packet by packet_no with a bodyless request, inserting the number straight
     * into the query string.
     */
    public static void getRedPacketInfo(
            final String packetNo,
            Response.Listener<RedPacketInfoRespones> responseListener,
            Response.ErrorListener errorListener) {

        String url = String.format("https://server.example:8443/payment/packet/detail/?packet_no=%s", packetNo);

        GsonRequest<RedPacketInfoRespones> request =
                new GsonRequest<RedPacketInfoRespones>(
                        url,
                        RedPacketInfoRespones.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Opens a red packet by POSTing its number to the tiny_packet endpoint and returns a
     * RedPacketOpendInfoResponse, the same type getOpenedRedPacketInfo reads back later.
     */
    public static void openRedPacket(
            final String packetNo,
            final String msgId,
            Response.Listener<RedPacketOpendInfoResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<RedPacketOpendInfoResponse> request =
                new GsonRequest<RedPacketOpendInfoResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/packet/tiny_packet/",
                        RedPacketOpendInfoResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("packet_no", packetNo);
                            // msg_id is optional: a null msgId leaves the key out, so the body can
                            // be just {"packet_no":...}.
                            if (msgId != null) {
                                jsonObject.put("msg_id",msgId);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Fetches an already opened share by tiny_packet_no, parsed into the same
     * RedPacketOpendInfoResponse that openRedPacket returns.
     */
    public static void getOpenedRedPacketInfo(
            final String tinyPacketNo,
            Response.Listener<RedPacketOpendInfoResponse> responseListener,
            Response.ErrorListener errorListener) {

        String url = String.format("https://server.example:8443/payment/tiny_packet/detail/?tiny_packet_no=%s",
                tinyPacketNo);

        GsonRequest<RedPacketOpendInfoResponse> request =
                new GsonRequest<RedPacketOpendInfoResponse>(
                        url,
                        RedPacketOpendInfoResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Pages through the shares opened from one packet; packetNo is used only to build the
     * first-page URL and is ignored whenever nextUrl is given.
     */
    public static void getOpenedRedPacketList(
            final String packetNo,
            String nextUrl,
            Response.Listener<OpendRedPacketListResponse> responseListener,
            Response.ErrorListener errorListener) {

        if (TextUtils.isEmpty(nextUrl)) {
            String url = String.format("https://server.example:8443/payment/packet/tiny_packet/?packet_no=%s",
                    packetNo);
            int pageSize = 15;
            // The first-page URL already carries a query, so page_size is joined with & rather
            // than ?; packetNo "P1" gives .../packet/tiny_packet/?packet_no=P1&page_size=15.
            String query = "&" + "page_size=" + pageSize;
            url = url + query;
            nextUrl = url;
        }

        GsonRequest<OpendRedPacketListResponse> request =
                new GsonRequest<OpendRedPacketListResponse>(
                        nextUrl,
                        OpendRedPacketListResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Lists opened shares without a packet number filter, using the same response type as
     * getOpenedRedPacketList but starting from /payment/tiny_packet/?page_size=15.
     */
    public static void getOpenedPacketList(
            String nextUrl,
            Response.Listener<OpendRedPacketListResponse> responseListener,
            Response.ErrorListener errorListener) {

        if (TextUtils.isEmpty(nextUrl)) {
            int pageSize = 15;
            String url = "https://server.example:8443/payment/tiny_packet/";
            String query = String.format(Locale.US, "?page_size=%d", pageSize);
            url += query;
            nextUrl = url;
        }

        GsonRequest<OpendRedPacketListResponse> request =
                new GsonRequest<OpendRedPacketListResponse>(
                        nextUrl,
                        OpendRedPacketListResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * POSTs a single tiny_packet_no to the unpack endpoint and parses the reply as
     * RedPacketSplitOpenInfoResponse.
     */
    public static void unpackRedPacket(
            final String tinyPacketNo,
            Response.Listener<RedPacketSplitOpenInfoResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<RedPacketSplitOpenInfoResponse> request =
                new GsonRequest<RedPacketSplitOpenInfoResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/payment/tiny_packet/unpack/",
                        RedPacketSplitOpenInfoResponse.class,
                        responseListener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("tiny_packet_no", tinyPacketNo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Pages the unpack records of one tiny packet; as in getOpenedRedPacketList, tinyPacketNo
     * matters only when nextUrl is empty, and page_size follows it with &.
     */
    public static void getUnpackedRedPacketList(
            final String tinyPacketNo,
            String nextUrl,
            Response.Listener<OpendSplitRedPacketListResponse> responseListener,
            Response.ErrorListener errorListener) {

        if (TextUtils.isEmpty(nextUrl)) {
            String url = String.format("https://server.example:8443/payment/tiny_packet/unpack/?tiny_packet_no=%s",
                    tinyPacketNo);
            int pageSize = 15;
            String query = "&" + "page_size=" + pageSize;
            url = url + query;
            nextUrl = url;
        }

        GsonRequest<OpendSplitRedPacketListResponse> request =
                new GsonRequest<OpendSplitRedPacketListResponse>(
                        nextUrl,
                        OpendSplitRedPacketListResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Unfiltered list of unpack records, sharing OpendSplitRedPacketListResponse with
     * getUnpackedRedPacketList; the first page is /payment/unpack_packet/?page_size=15.
     */
    public static void getUnpackRecordList(
            String nextUrl,
            Response.Listener<OpendSplitRedPacketListResponse> responseListener,
            Response.ErrorListener errorListener) {

        if (TextUtils.isEmpty(nextUrl)) {
            int pageSize = 15;
            String url = "https://server.example:8443/payment/unpack_packet/";
            String query = String.format(Locale.US, "?page_size=%d", pageSize);
            url += query;
            nextUrl = url;
        }

        GsonRequest<OpendSplitRedPacketListResponse> request =
                new GsonRequest<OpendSplitRedPacketListResponse>(
                        nextUrl,
                        OpendSplitRedPacketListResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Reads function permission settings from a fixed path under /setting/ rather than /payment/,
     * still with the auth headers used throughout this class.
     */
    public static void getFunctionPermission(
            Response.Listener<FunctionPermResponse> responseListener,
            Response.ErrorListener errorListener) {

        GsonRequest<FunctionPermResponse> request =
                new GsonRequest<FunctionPermResponse>(
                        "https://server.example:8443/setting/function/1/",
                        FunctionPermResponse.class,
                        responseListener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }
}
