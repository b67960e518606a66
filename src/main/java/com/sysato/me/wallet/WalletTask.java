/*
 * Sends one payment or red-packet server request per instance and reports the outcome to a typed
 * callback. A static factory stores the Context, the callback, an OperationType and, when one is
 * needed, a params object (a String, a TradeOrder or one of the private holder classes). run()
 * then switches on that action and calls one private method, which unpacks params and gives
 * PaymentHttpAdapter a response listener plus the shared errorListener. Each response listener
 * checks for a missing response or meta, then for a failed meta, and only after that casts the
 * callback to the interface the factory required and passes it converted data.
 */
package com.sysato.me.wallet;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.sysato.me.api.PaymentHttpAdapter;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.model.response.FunctionPermResponse;
import com.sysato.me.model.response.OpendRedPacketListResponse;
import com.sysato.me.model.response.OpendSplitRedPacketListResponse;
import com.sysato.me.model.response.RedPacketInfo;
import com.sysato.me.model.response.RedPacketInfoRespones;
import com.sysato.me.model.response.RedPacketListRespones;
import com.sysato.me.model.response.RedPacketOpendInfo;
import com.sysato.me.model.response.RedPacketOpendInfoResponse;
import com.sysato.me.model.response.RedPacketSplitOpenInfo;
import com.sysato.me.model.response.RedPacketSplitOpenInfoResponse;
import com.sysato.me.model.response.ThirdPartyPayParamsResponse;
import com.sysato.me.model.response.TradeInfoResponse;
import com.sysato.me.model.response.TradeOrderInfo;
import com.sysato.me.model.response.TradeOrderListResponse;
import com.sysato.me.model.response.WalletDetailResponse;
import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.FunctionPermission;
import com.sysato.me.model.vo.WalletDetail;
import com.sysato.me.network.NetworkErrorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * run() only reads the fields a factory set and never resets them. The lazily built
 * responseListener is the only field it can fill in, so running one task twice sends the same
 * request again.
 */
public class WalletTask implements Runnable {

    /**
     * Exactly one factory sets each constant, and run() maps each constant to exactly one private
     * request method. Adding a value therefore needs a factory, a case in run() and a request
     * method, or the task falls into run()'s default branch.
     */
    public enum OperationType {
        REFRSH_WALLET_DETAIL,
        RESET_PWD,
        CHANGE_PWD,
        CREATE_ORDER,
        GET_ORDER_DETAIL,
        PAY_ORDER,
        GET_3RD_PAY_PARAMS,
        GET_SENT_RED_PACKET,
        GET_RED_PACKET_DETAIL,
        OPEN_RED_PACKET,
        GET_OPEND_PACKET_DETAIL,
        OPEN_SPLIT_RED_PACKET,
        GET_RED_PACKET_OPEND_RECORD,
        GET_OPEND_RED_PACKET_RECORD,
        GET_SPLIT_OPEND_RED_PACKET_RECORD,
        GET_SPLIT_RED_PACKET_SPLIT_RECORD,
        GET_TRADE_ORDER_RECORD,
        CHECK_SEND_RED_PACKET_ENABLE
    }

    /**
     * Decides which concrete types params and callback must have, because the request method that
     * run() picks casts both without checking.
     */
    private OperationType action;
    private Context context;
    /**
     * Holds what the request method for the action expects. It is null for the wallet-detail and
     * permission checks, a String (trade number, packet id or page token) for single-value
     * requests, and the TradeOrder for create-order and third-party pay params. It is a private
     * holder class when two values travel together.
     */
    private Object params;
    /**
     * Declared as the private base type so one field can serve every action. Success delivery
     * casts it to the narrower interface the factory required, while onError and onComplete work
     * on any of them.
     */
    private BaseCallback callback;
    /**
     * Read only by get3rdPayParams. Every other factory leaves it at the int default of 0.
     */
    private int payChannel;
    /**
     * Filled on first use by getResponseListener and reused after that. Only the reset-password,
     * change-password and pay-order requests use it.
     */
    private Response.Listener<BaseResponse> responseListener;
    /**
     * Shared by every request. NetworkErrorHelper first gets the Volley error together with the
     * Context. Only when handleServerError returns false is the callback told, with the code
     * getErrorCode derives from the error, so an error the helper handles produces no callback at
     * all.
     */
    private ErrorListener errorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!NetworkErrorHelper.handleServerError(error, context)) {
                callback.onError(NetworkErrorHelper.getErrorCode(error));
            }
        }
    };

    /**
     * Nothing needs to be sent, so params stays null. On success the listener in
     * refreshWalletDetail casts the callback back to WalletDetailCallback.
     */
    public static WalletTask createRefreshWalletDetail(Context context, WalletDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.action = OperationType.REFRSH_WALLET_DETAIL;
        return task;
    }

    /**
     * The four values go into ResetPwdParams in the same order resetPwd later passes them to
     * resetPayPassword: verifyType, account, code, newPassword.
     */
    public static WalletTask createResetPwd(Context context, int verifyType, String account, String code, String newPassword,
            PwdCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new ResetPwdParams(verifyType, account, code, newPassword);
        task.action = OperationType.RESET_PWD;
        return task;
    }

    /**
     * Requires a PwdCallback because the reply goes through the shared password listener, which
     * casts to that type on success.
     */
    public static WalletTask createChangePwd(Context context, String oldPassword, String newPassword, PwdCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new ChangePwdParams(oldPassword, newPassword);
        task.action = OperationType.CHANGE_PWD;
        return task;
    }

    /**
     * The caller's order is read only for getInfo() when the request is built. The callback later
     * receives a new TradeOrder built from the server's data, not this object.
     */
    public static WalletTask createCreateOrder(Context context, TradeOrder order, TradeOrderDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = order;
        task.action = OperationType.CREATE_ORDER;
        return task;
    }

    /**
     * params is the bare trade number, passed unchanged to getTradeDetail.
     */
    public static WalletTask createGetOrderDetail(Context context, String tradeNo, TradeOrderDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = tradeNo;
        task.action = OperationType.GET_ORDER_DETAIL;
        return task;
    }

    /**
     * The whole order is kept in PayOrderParams and its trade number is read only when payOrder
     * runs. The request sends just that number and the password.
     */
    public static WalletTask createPayOrder(Context context, TradeOrder order, String payPassword, PwdCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new PayOrderParams(order, payPassword);
        task.action = OperationType.PAY_ORDER;
        return task;
    }

    /**
     * The request later uses the given channel and reads the trade number from the order itself.
     */
    public static WalletTask createGet3rdPayParams(Context context, TradeOrder order, int channel,
            ThirdPartyPayCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = order;
        task.payChannel = channel;
        task.action = OperationType.GET_3RD_PAY_PARAMS;
        return task;
    }

    /**
     * The packet id alone becomes params. This request's local failures report 10000001 instead of
     * the 30000000 used by the wallet, order and list requests.
     */
    public static WalletTask createGetRedPacketDetail(Context context, String packetId, RedPacketDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = packetId;
        task.action = OperationType.GET_RED_PACKET_DETAIL;
        return task;
    }

    /**
     * The page token is passed unchanged to getRedPacketList. The callback hands back the token
     * for the following request.
     */
    public static WalletTask createGetSentRedPacket(Context context, String pageToken, SentPacketCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = pageToken;
        task.action = OperationType.GET_SENT_RED_PACKET;
        return task;
    }

    /**
     * The id and openKey travel together in OpenRedPacketParams. Success goes through the same
     * OpenedPacketDetailCallback as createGetOpendPacketDetail, but without the status copy and
     * opendInfo link that request adds.
     */
    public static WalletTask createOpenRedPacket(Context context, String packetId, String openKey,
            OpenedPacketDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new OpenRedPacketParams(packetId, openKey);
        task.action = OperationType.OPEN_RED_PACKET;
        return task;
    }

    /**
     * Same callback type as opening a packet, but getOpendPacketDetail adjusts the reply's
     * packetInfo before delivering it.
     */
    public static WalletTask createGetOpendPacketDetail(Context context, String packetId, OpenedPacketDetailCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = packetId;
        task.action = OperationType.GET_OPEND_PACKET_DETAIL;
        return task;
    }

    /**
     * Only the packet id is stored. The request goes to PaymentHttpAdapter.unpackRedPacket and
     * reports through SplitOpenCallback.
     */
    public static WalletTask createOpenSplitRedPacket(Context context, String packetId, SplitOpenCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = packetId;
        task.action = OperationType.OPEN_SPLIT_RED_PACKET;
        return task;
    }

    /**
     * A packet id and a page token are both needed, so they are paired in RedPacketRecordParams.
     * createGetOpendRedPacketRecord sends only a token to a different adapter call yet reports
     * through the same OpenedRecordCallback type.
     */
    public static WalletTask createGetRedPacketOpendRecord(Context context, String packetId, String pageToken,
            OpenedRecordCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new RedPacketRecordParams(packetId, pageToken);
        task.action = OperationType.GET_RED_PACKET_OPEND_RECORD;
        return task;
    }

    /**
     * Only a page token is stored. It goes to getOpenedPacketList, with no packet id.
     */
    public static WalletTask createGetOpendRedPacketRecord(Context context, String pageToken, OpenedRecordCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = pageToken;
        task.action = OperationType.GET_OPEND_RED_PACKET_RECORD;
        return task;
    }

    /**
     * Only a page token is stored, for getUnpackRecordList. Results arrive through the same
     * SplitRecordCallback type as createGetSplitRedPacketSplitRecord.
     */
    public static WalletTask createGetSplitOpendRedPacketRecord(Context context, String pageToken, SplitRecordCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = pageToken;
        task.action = OperationType.GET_SPLIT_OPEND_RED_PACKET_RECORD;
        return task;
    }

    /**
     * The id and token travel together in SplitRecordParams, which getSplitRedPacketSplitRecord
     * unpacks for getUnpackedRedPacketList.
     */
    public static WalletTask createGetSplitRedPacketSplitRecord(Context context, String packetId, String pageToken,
            SplitRecordCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = new SplitRecordParams(packetId, pageToken);
        task.action = OperationType.GET_SPLIT_RED_PACKET_SPLIT_RECORD;
        return task;
    }

    /**
     * The page token is the whole params. This callback, unlike the red-packet list callbacks,
     * receives no amount, only a count, the orders and the next token.
     */
    public static WalletTask createGetTradeOrderRecord(Context context, String pageToken, TradeOrderListCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.params = pageToken;
        task.action = OperationType.GET_TRADE_ORDER_RECORD;
        return task;
    }

    /**
     * Nothing is sent, so params stays null. run() routes this action to getFunctionPermission.
     */
    public static WalletTask createCheckSendRedPacketEnable(Context context, FunctionPermCallback callback) {
        WalletTask task = new WalletTask();
        task.context = context;
        task.callback = callback;
        task.action = OperationType.CHECK_SEND_RED_PACKET_ENABLE;
        return task;
    }

    /**
     * Private so that tasks exist only through the factories, each of which sets action, callback
     * and matching params together.
     */
    private WalletTask() {
    }

    /**
     * Builds the listener on first use and stores it in responseListener, so repeated calls on one
     * task return the same object. It delivers no payload: a missing response or meta gives
     * 30000000, a failed meta gives the server's code, and success calls onPwdSuccess. That cast
     * is why each factory whose action reaches this listener (reset, change, pay order) takes a
     * PwdCallback.
     */
    private Response.Listener<BaseResponse> getResponseListener() {
        if (responseListener == null) {
            responseListener = new Response.Listener<BaseResponse>() {

                @Override
                public void onResponse(BaseResponse response) {
                    if (response == null || response.getMeta() == null) {
                        callback.onError(30000000);
                        return;
                    }
                    if (!response.getMeta().isSuccessed()) {
                        callback.onError(response.getMeta().getCode());
                        return;
                    } else {
                        ((PwdCallback) callback).onPwdSuccess();
                    }
                }
            };
        }
        return responseListener;
    }

    @Override
    public void run() {
        // Only starts the request; the result arrives later through the listener passed to
        // PaymentHttpAdapter. The default branch reports onComplete without sending anything.
        switch (action) {
        case REFRSH_WALLET_DETAIL:
            refreshWalletDetail();
            break;
        case RESET_PWD:
            resetPwd();
            break;
        case CHANGE_PWD:
            changePwd();
            break;
        case CREATE_ORDER:
            createOrder();
            break;
        case GET_ORDER_DETAIL:
            getOrderDetail();
            break;
        case PAY_ORDER:
            payOrder();
            break;
        case GET_3RD_PAY_PARAMS:
            get3rdPayParams();
            break;
        case GET_SENT_RED_PACKET:
            getSentRedPacket();
            break;
        case GET_RED_PACKET_DETAIL:
            getRedPacketDetail();
            break;
        case OPEN_RED_PACKET:
            openRedPacket();
            break;
        case GET_OPEND_PACKET_DETAIL:
            getOpendPacketDetail();
            break;
        case OPEN_SPLIT_RED_PACKET:
            openSplitRedPacket();
            break;
        case GET_RED_PACKET_OPEND_RECORD:
            getRedPacketOpendRecord();
            break;
        case GET_OPEND_RED_PACKET_RECORD:
            getOpendRedPacketRecord();
            break;
        case GET_SPLIT_OPEND_RED_PACKET_RECORD:
            getSplitOpendRedPacketRecord();
            break;
        case GET_SPLIT_RED_PACKET_SPLIT_RECORD:
            getSplitRedPacketSplitRecord();
            break;
        case GET_TRADE_ORDER_RECORD:
            getTradeOrderRecord();
            break;
        case CHECK_SEND_RED_PACKET_ENABLE:
            getFunctionPermission();
            break;
        default:
            callback.onComplete();
            break;
        }
    }

    /**
     * Three checks come before success: missing response or meta, failed meta, then missing data.
     * Both local failures report the same 30000000, so the code alone does not tell them apart.
     * When all pass, response.data is handed over as-is, without a wrapper.
     */
    private void refreshWalletDetail() {
        PaymentHttpAdapter.getWalletDetail(new Listener<WalletDetailResponse>() {

            @Override
            public void onResponse(WalletDetailResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }
                if (response.data == null) {
                    callback.onError(30000000);
                    return;
                }
                ((WalletDetailCallback) callback).onWalletDetail(response.data);
            }

        }, errorListener);
    }

    /**
     * The cast relies on createResetPwd having set params. The shared password listener handles
     * the reply.
     */
    private void resetPwd() {
        ResetPwdParams resetParams = (ResetPwdParams) params;
        PaymentHttpAdapter.resetPayPassword(resetParams.verifyType, resetParams.account, resetParams.code,
                resetParams.newPassword, getResponseListener(), errorListener);
    }

    private void changePwd() {
        ChangePwdParams changeParams = (ChangePwdParams) params;
        PaymentHttpAdapter.changePayPassword(changeParams.oldPassword, changeParams.newPassword, getResponseListener(),
                errorListener);
    }

    /**
     * The listener is built first, then the order is read. On success the server's data is wrapped
     * in a new TradeOrder, a different object from the one given to the factory.
     */
    private void createOrder() {
        Listener<TradeInfoResponse> listener = new Listener<TradeInfoResponse>() {

            @Override
            public void onResponse(TradeInfoResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }
                if (response.data == null) {
                    callback.onError(30000000);
                    return;
                }
                ((TradeOrderDetailCallback) callback).onTradeOrderDetail(new TradeOrder(response.data));
            }

        };
        // Only the caller's order info goes to createTrade; the trade number plays no part here.
        TradeOrder order = ((TradeOrder) params);
        PaymentHttpAdapter.createTrade(order.getInfo(), listener, errorListener);
    }

    /**
     * Uses the same checks, the same 30000000 code and the same TradeOrderDetailCallback delivery
     * as createOrder, so one callback implementation can serve both.
     */
    private void getOrderDetail() {
        Listener<TradeInfoResponse> listener = new Listener<TradeInfoResponse>() {

            @Override
            public void onResponse(TradeInfoResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }
                if (response.data == null) {
                    callback.onError(30000000);
                    return;
                }
                ((TradeOrderDetailCallback) callback).onTradeOrderDetail(new TradeOrder(response.data));
            }
        };
        // params is cast straight to String, matching createGetOrderDetail.
        PaymentHttpAdapter.getTradeDetail((String) params, listener, errorListener);
    }

    /**
     * Shares the password listener, so a successful payment is reported only by onPwdSuccess, with
     * no trade data in the callback.
     */
    private void payOrder() {
        PayOrderParams payParams = (PayOrderParams) params;
        PaymentHttpAdapter.payTrade(payParams.order.getTradeNo(), payParams.payPassword, getResponseListener(),
                errorListener);
    }

    /**
     * The channel value comes from the factory argument and the trade number from the order in
     * params.
     */
    private void get3rdPayParams() {
        // A missing response, meta or data gives 30000000. Otherwise the data is wrapped in a new
        // ThirdPartyPay.
        Listener<ThirdPartyPayParamsResponse> listener = new Listener<ThirdPartyPayParamsResponse>() {

            @Override
            public void onResponse(ThirdPartyPayParamsResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(30000000);
                    return;
                }
                ((ThirdPartyPayCallback) callback).onThirdPartyPayParams(new ThirdPartyPay(response.data));
            }
        };
        TradeOrder order = (TradeOrder) params;
        // The channel given to the factory is sent, not the order's own channel.
        PaymentHttpAdapter.getPayParams(payChannel, order.getTradeNo(), listener, errorListener);
    }

    /**
     * A missing response, meta or data maps to 30000000. Otherwise response.data is delivered
     * directly as the FunctionPermission.
     */
    private void getFunctionPermission() {
        PaymentHttpAdapter.getFunctionPermission(new Listener<FunctionPermResponse>() {

            @Override
            public void onResponse(FunctionPermResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(30000000);
                    return;
                }
                ((FunctionPermCallback) callback).onFunctionPermissions(response.data);
            }
        }, errorListener);
    }

    /**
     * Unlike the detail requests, a missing data list is not an error here; the list rules below
     * apply instead.
     */
    private void getSentRedPacket() {
        Listener<RedPacketListRespones> listener = new Listener<RedPacketListRespones>() {

            @Override
            public void onResponse(RedPacketListRespones response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                // count may be absent and then falls back to 0. For example, a reply with no count
                // and three packets in data reports total 0 next to a three-element list.
                int total = (response.count == null ? 0 : response.count);
                List<RedPacket> redPackets = null;
                String pageToken = null;
                // A missing data array gives a null list, not an empty one, so implementations
                // must accept null. An empty array gives an empty list.
                if (response.data != null) {
                    redPackets = new ArrayList<RedPacket>();
                    for (RedPacketInfo packet : response.data) {
                        redPackets.add(new RedPacket(packet));
                    }
                }
                // The token is null when the reply has no page object, otherwise whatever getNext
                // returns. It is passed to the callback for use in createGetSentRedPacket.
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((SentPacketCallback) callback).onSentPacketList(response.amount, total, redPackets, pageToken);
            }
        };
        PaymentHttpAdapter.getRedPacketList((String) params, listener, errorListener);
    }

    /**
     * A missing response, meta or data reports 10000001, while a failed meta still passes the
     * server's own code through.
     */
    private void getRedPacketDetail() {
        Listener<RedPacketInfoRespones> listener = new Listener<RedPacketInfoRespones>() {

            @Override
            public void onResponse(RedPacketInfoRespones response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(10000001);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(10000001);
                    return;
                }

                ((RedPacketDetailCallback) callback).onRedPacketDetail(new RedPacket(response.data));
            }
        };

        PaymentHttpAdapter.getRedPacketInfo((String) params, listener, errorListener);
    }

    /**
     * The id and openKey come from OpenRedPacketParams. A missing response, meta or data gives
     * 10000001, and the data is wrapped unchanged in OpenedRedPacket.
     */
    private void openRedPacket() {
        Listener<RedPacketOpendInfoResponse> listener = new Listener<RedPacketOpendInfoResponse>() {

            @Override
            public void onResponse(RedPacketOpendInfoResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(10000001);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(10000001);
                    return;
                }

                ((OpenedPacketDetailCallback) callback).onOpenedPacketDetail(new OpenedRedPacket(response.data));
            }
        };

        OpenRedPacketParams redParams = (OpenRedPacketParams) params;
        PaymentHttpAdapter.openRedPacket(redParams.redPacketId, redParams.openKey, listener, errorListener);
    }

    /**
     * Same three checks and the same 10000001 code as openRedPacket, but the data is adjusted
     * before it is wrapped.
     */
    private void getOpendPacketDetail() {
        Listener<RedPacketOpendInfoResponse> listener = new Listener<RedPacketOpendInfoResponse>() {

            @Override
            public void onResponse(RedPacketOpendInfoResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(10000001);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(10000001);
                    return;
                }

                // A top-level status, when present, overwrites packetInfo.status through
                // intValue(). When it is absent, packetInfo keeps the status it arrived with.
                if (response.data.status != null) {
                    response.data.packetInfo.status = response.data.status.intValue();
                }
                // Attaches the result of data.clone() to packetInfo.opendInfo before data is
                // wrapped, so code that reaches the packet through packetInfo finds the opened
                // details there as well.
                response.data.packetInfo.opendInfo = response.data.clone();
                ((OpenedPacketDetailCallback) callback).onOpenedPacketDetail(new OpenedRedPacket(response.data));

            }
        };

        PaymentHttpAdapter.getOpenedRedPacketInfo((String) params, listener, errorListener);
    }

    /**
     * Sends the bare packet id to unpackRedPacket. Failures without a server code use 10000001,
     * and the data is wrapped in SplitOpenedRedPacket.
     */
    private void openSplitRedPacket() {
        Listener<RedPacketSplitOpenInfoResponse> listener = new Listener<RedPacketSplitOpenInfoResponse>() {

            @Override
            public void onResponse(RedPacketSplitOpenInfoResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(10000001);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.data == null) {
                    callback.onError(10000001);
                    return;
                }

                ((SplitOpenCallback) callback).onSplitPacketOpened(new SplitOpenedRedPacket(response.data));
            }
        };

        PaymentHttpAdapter.unpackRedPacket((String) params, listener, errorListener);
    }

    /**
     * Builds its list the same way as getSentRedPacket: missing count becomes 0, missing data
     * gives a null list, and a missing page gives a null token. The packet id and token come from
     * RedPacketRecordParams.
     */
    private void getRedPacketOpendRecord() {
        Listener<OpendRedPacketListResponse> listener = new Listener<OpendRedPacketListResponse>() {

            @Override
            public void onResponse(OpendRedPacketListResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                // Example: count 5 with a data array of two entries gives total 5 and a
                // two-element list. The total is not taken from the list size.
                int total = (response.count == null ? 0 : response.count);
                List<OpenedRedPacket> redPackets = null;
                String pageToken = null;
                if (response.data != null) {
                    redPackets = new ArrayList<OpenedRedPacket>();
                    for (RedPacketOpendInfo packet : response.data) {
                        redPackets.add(new OpenedRedPacket(packet));
                    }
                }
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((OpenedRecordCallback) callback).onOpenedRecordList(response.amount, total, redPackets, pageToken);
            }
        };

        RedPacketRecordParams recordParams = (RedPacketRecordParams) params;
        PaymentHttpAdapter.getOpenedRedPacketList(recordParams.redPacketId, recordParams.pageToken, listener, errorListener);
    }

    /**
     * Response handling matches getRedPacketOpendRecord line for line, so one OpenedRecordCallback
     * implementation can serve both requests. Only the adapter call and its arguments differ.
     */
    private void getOpendRedPacketRecord() {
        Listener<OpendRedPacketListResponse> listener = new Listener<OpendRedPacketListResponse>() {

            @Override
            public void onResponse(OpendRedPacketListResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                int total = (response.count == null ? 0 : response.count);
                List<OpenedRedPacket> redPackets = null;
                String pageToken = null;
                if (response.data != null) {
                    redPackets = new ArrayList<OpenedRedPacket>();
                    for (RedPacketOpendInfo packet : response.data) {
                        redPackets.add(new OpenedRedPacket(packet));
                    }
                }
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((OpenedRecordCallback) callback).onOpenedRecordList(response.amount, total, redPackets, pageToken);
            }
        };

        PaymentHttpAdapter.getOpenedPacketList((String) params, listener, errorListener);
    }

    /**
     * Turns each RedPacketSplitOpenInfo into a SplitOpenedRedPacket. The count, null-list and
     * page-token rules match the other list requests.
     */
    private void getSplitOpendRedPacketRecord() {
        Listener<OpendSplitRedPacketListResponse> listener = new Listener<OpendSplitRedPacketListResponse>() {

            @Override
            public void onResponse(OpendSplitRedPacketListResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                int total = (response.count == null ? 0 : response.count);
                List<SplitOpenedRedPacket> redPackets = null;
                String pageToken = null;
                if (response.data != null) {
                    redPackets = new ArrayList<SplitOpenedRedPacket>();
                    for (RedPacketSplitOpenInfo packet : response.data) {
                        redPackets.add(new SplitOpenedRedPacket(packet));
                    }
                }
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((SplitRecordCallback) callback).onSplitRecordList(response.amount, total, redPackets, pageToken);
            }
        };

        PaymentHttpAdapter.getUnpackRecordList((String) params, listener, errorListener);
    }

    /**
     * Same conversion and null rules as getSplitOpendRedPacketRecord, but the id and token come
     * from SplitRecordParams and go to getUnpackedRedPacketList.
     */
    private void getSplitRedPacketSplitRecord() {
        Listener<OpendSplitRedPacketListResponse> listener = new Listener<OpendSplitRedPacketListResponse>() {

            @Override
            public void onResponse(OpendSplitRedPacketListResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                int total = (response.count == null ? 0 : response.count);
                List<SplitOpenedRedPacket> redPackets = null;
                String pageToken = null;
                if (response.data != null) {
                    redPackets = new ArrayList<SplitOpenedRedPacket>();
                    for (RedPacketSplitOpenInfo packet : response.data) {
                        redPackets.add(new SplitOpenedRedPacket(packet));
                    }
                }
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((SplitRecordCallback) callback).onSplitRecordList(response.amount, total, redPackets, pageToken);
            }
        };

        SplitRecordParams splitParams = (SplitRecordParams) params;
        PaymentHttpAdapter.getUnpackedRedPacketList(splitParams.redPacketId, splitParams.pageToken, listener, errorListener);
    }

    /**
     * Reads only count, data and page from the reply, turning each TradeOrderInfo into a
     * TradeOrder. The callback has no amount parameter.
     */
    private void getTradeOrderRecord() {
        Listener<TradeOrderListResponse> listener = new Listener<TradeOrderListResponse>() {

            @Override
            public void onResponse(TradeOrderListResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }
                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                // As in the red-packet lists, a missing count gives total 0 even when orders are
                // present.
                int total = (response.count == null ? 0 : response.count);
                List<TradeOrder> tradeOrders = null;
                String pageToken = null;
                if (response.data != null) {
                    tradeOrders = new ArrayList<TradeOrder>();
                    for (TradeOrderInfo info : response.data) {
                        tradeOrders.add(new TradeOrder(info));
                    }
                }
                if (response.page != null) {
                    pageToken = response.page.getNext();
                }
                ((TradeOrderListCallback) callback).onTradeOrderList(total, tradeOrders, pageToken);
            }
        };

        PaymentHttpAdapter.getTradeOrderList((String) params, listener, errorListener);
    }

    /**
     * Fields are declared in a different order from the constructor parameters. Assignment is by
     * name, so callers only need to follow the constructor's order: verifyType, account, code,
     * newPassword.
     */
    private static class ResetPwdParams {
        String account;
        String newPassword;
        String code;
        int verifyType;

        public ResetPwdParams(int verifyType, String account, String code, String newPassword) {
            this.account = account;
            this.newPassword = newPassword;
            this.code = code;
            this.verifyType = verifyType;
        }
    }

    /**
     * Both values are read only by changePwd, which passes the old password before the new one.
     */
    private static class ChangePwdParams {
        String oldPassword;
        String newPassword;

        public ChangePwdParams(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }

    /**
     * The constructor takes the order first and the password second, the reverse of the field
     * order. payOrder reads the order only for its trade number.
     */
    private static class PayOrderParams {
        String payPassword;
        TradeOrder order;

        public PayOrderParams(TradeOrder order, String password) {
            this.payPassword = password;
            this.order = order;
        }
    }

    /**
     * Same shape as SplitRecordParams but a separate type, so each request method's cast accepts
     * only params built by its own factory.
     */
    private static class RedPacketRecordParams {
        String redPacketId;
        String pageToken;

        public RedPacketRecordParams(String redPacketId, String pageToken) {
            this.redPacketId = redPacketId;
            this.pageToken = pageToken;
        }
    }

    /**
     * Kept apart from RedPacketRecordParams for the same reason: getSplitRedPacketSplitRecord
     * casts to this type alone.
     */
    private static class SplitRecordParams {
        String redPacketId;
        String pageToken;

        public SplitRecordParams(String redPacketId, String pageToken) {
            this.redPacketId = redPacketId;
            this.pageToken = pageToken;
        }
    }

    /**
     * Both values are passed to PaymentHttpAdapter.openRedPacket without any check here.
     */
    private static class OpenRedPacketParams {
        String redPacketId;
        String openKey;

        public OpenRedPacketParams(String redPacketId, String openKey) {
            this.redPacketId = redPacketId;
            this.openKey = openKey;
        }
    }

    /**
     * Private, but each public callback interface extends it, so every callback gets onError(int)
     * plus what CompletionCallback declares. onError receives either a server meta code, a code
     * from NetworkErrorHelper, or one of the local codes 30000000 and 10000001.
     */
    private interface BaseCallback extends CompletionCallback {
        void onError(int errorCode);
    }

    /**
     * Receives response.data directly, only after response, meta and data were all present and
     * meta reported success.
     */
    public interface WalletDetailCallback extends BaseCallback {
        void onWalletDetail(WalletDetail detail);
    }

    /**
     * Serves reset, change and pay order alike. onPwdSuccess carries no data, so the caller must
     * remember which of the three it started.
     */
    public interface PwdCallback extends BaseCallback {
        void onPwdSuccess();
    }

    /**
     * Receives a new ThirdPartyPay built from the server data for the order's trade number and the
     * factory's channel.
     */
    public interface ThirdPartyPayCallback extends BaseCallback {
        void onThirdPartyPayParams(ThirdPartyPay thirdPayParams);
    }

    /**
     * Shared by order creation and order lookup; both deliver a new TradeOrder built from the
     * reply.
     */
    public interface TradeOrderDetailCallback extends BaseCallback {
        void onTradeOrderDetail(TradeOrder order);
    }

    /**
     * total is the reply's count with a missing value mapped to 0. orders may be null, and
     * pageToken is null when no page object came back.
     */
    public interface TradeOrderListCallback extends BaseCallback {
        void onTradeOrderList(int total, List<TradeOrder> orders, String pageToken);
    }

    /**
     * totalAmount is the reply's amount passed through unchanged, and receivedCount is its count
     * with a missing value mapped to 0. packets may be null.
     */
    public interface SentPacketCallback extends BaseCallback {
        void onSentPacketList(Long totalAmount, int receivedCount, List<RedPacket> packets, String pageToken);
    }

    /**
     * Receives a new RedPacket. The failures that come with no server code arrive at onError as
     * 10000001.
     */
    public interface RedPacketDetailCallback extends BaseCallback {
        void onRedPacketDetail(RedPacket packet);
    }

    /**
     * Used by both opening a packet and fetching an opened one. Only the fetch adds the status
     * copy and the opendInfo link before wrapping.
     */
    public interface OpenedPacketDetailCallback extends BaseCallback {
        void onOpenedPacketDetail(OpenedRedPacket packet);
    }

    /**
     * Shared by the per-packet and the page-only opened-record requests. The amount is passed
     * through unchanged, the count defaults to 0, and the list may be null.
     */
    public interface OpenedRecordCallback extends BaseCallback {
        void onOpenedRecordList(Long totalOpendAmount, int totalOpendCount, List<OpenedRedPacket> list, String pageToken);
    }

    /**
     * Shared by both split-record requests, with the same amount, count, null-list and token rules
     * as the other list callbacks.
     */
    public interface SplitRecordCallback extends BaseCallback {
        void onSplitRecordList(Long totalAmount, int totalCount, List<SplitOpenedRedPacket> list, String pageToken);
    }

    /**
     * Receives a SplitOpenedRedPacket wrapping the unpack reply. Missing data reports 10000001
     * instead.
     */
    public interface SplitOpenCallback extends BaseCallback {
        void onSplitPacketOpened(SplitOpenedRedPacket red);
    }

    /**
     * Receives the permission object unwrapped; missing data reports 30000000 instead.
     */
    public interface FunctionPermCallback extends BaseCallback {
        void onFunctionPermissions(FunctionPermission perm);
    }
}
