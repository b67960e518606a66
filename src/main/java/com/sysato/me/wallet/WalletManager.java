/*
 * WalletManager is a per-user manager for a wallet and its red packets. It caches the wallet
 * balance, paged lists, counters and pending wallet notices, and it posts WalletTask requests to
 * the inherited handler. Each task callback updates the cached state and then notifies listeners
 * with a numeric code. Failures carry an "error_code" Bundle, and every onComplete reroutes to
 * onError with 10000001. getInstance builds the manager from the stored wallet detail and starts
 * it, which triggers a refresh and EventBus registration. Pending notices live in a map keyed by
 * their detail string and are mirrored as JSON in PreferenceStore under a per-user key.
 */
package com.sysato.me.wallet;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.WalletDao;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.wallet.WalletTask.FunctionPermCallback;
import com.sysato.me.wallet.WalletTask.OpenedPacketDetailCallback;
import com.sysato.me.wallet.WalletTask.OpenedRecordCallback;
import com.sysato.me.wallet.WalletTask.PwdCallback;
import com.sysato.me.wallet.WalletTask.RedPacketDetailCallback;
import com.sysato.me.wallet.WalletTask.SentPacketCallback;
import com.sysato.me.wallet.WalletTask.SplitOpenCallback;
import com.sysato.me.wallet.WalletTask.SplitRecordCallback;
import com.sysato.me.wallet.WalletTask.ThirdPartyPayCallback;
import com.sysato.me.wallet.WalletTask.TradeOrderDetailCallback;
import com.sysato.me.wallet.WalletTask.TradeOrderListCallback;
import com.sysato.me.wallet.WalletTask.WalletDetailCallback;
import com.sysato.me.model.vo.FunctionPermission;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WalletDetail;
import com.sysato.me.receiver.WalletNotice;
import com.sysato.me.ui.activity.wallet.TradeConstants;
import com.sysato.me.ui.activity.wallet.WalletOperation;
import com.sysato.me.ui.activity.wallet.WalletProvider;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketItemList;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketList;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.log.LogManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatcher for one user's wallet: each public operation builds a callback, wraps it in a
 * WalletTask and posts it to handler, and results reach listeners through notifyListeners or
 * notifyEmpty with a fixed code per outcome.
 */
public class WalletManager extends MessageDispatcher {

    /**
     * Single shared manager, created on first getInstance and cleared by release.
     */
    private static WalletManager instance = null;
    
    /**
     * Creates the manager lazily for the user id AccountManager reports at that moment, then
     * starts it with the application context, so callers always receive a started instance.
     */
    public static WalletManager getInstance() {
        if (instance == null) {
            instance = new WalletManager(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getAppContext());
        }
        
        return instance;
    }
    
    /**
     * Stops the current manager and drops it, so the next getInstance builds a fresh one for
     * whichever user is then logged in.
     */
    public static void release() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }

    /**
     * Scopes every preference key and WalletDao record this manager reads or writes.
     */
    private long userId;
    
    /**
     * Created lazily by getStatistics.
     */
    private RedPacketFactory statistics;
    /**
     * Created lazily by getSettings.
     */
    private WalletOrderFactory settings;
    
    /**
     * Does not start the manager; getInstance calls start afterwards.
     */
    public WalletManager(long userId) {
        this.userId = userId;
        
        // Installs the factory that BonusProductFactory.getInstance uses, so getCashier's cast to
        // BonusProductFactory holds.
        BonusProductFactory.setFactory(new WalletProvider.WalletProviderFactory() {
            
            @Override
            public WalletProvider<? extends WalletOperation, ? extends RedPacketBase> create() {
                return new BonusProductFactory();
            }
        });
        
        // Loads the cached wallet detail and the persisted notices before any network refresh has
        // answered.
        initFields();
    }
    
    /**
     * Extends the dispatcher start with a wallet refresh and EventBus registration.
     */
    @Override
    public void start(Context context) {
        // The flag is read before super.start so the refresh and registration run only on a
        // not-started to started transition, and repeated start calls register only once.
        boolean shouldResetListeningEvents = !started;
        
        super.start(context);
        
        if (shouldResetListeningEvents) {
            refreshWallet();
            // Registers with EventBus priority 100 so onEvent receives WalletNotice posts.
            EventBus.getDefault().register(this, 100);
        }
    }

    /**
     * Mirrors start: EventBus is unregistered only if the manager was started before this call.
     */
    @Override
    public void stop() {
        boolean shouldResetListeningEvents = started;
        
        super.stop();
        
        if (shouldResetListeningEvents) {
            EventBus.getDefault().unregister(this);
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 权限
    // ---------------------------------------------------------------------------------------------------------------------
    
    public boolean isRedPacketSendEnabled() {
        // Reads the per-user flag that refreshRedPacketPermission stores; it is false until a
        // permission answer has been saved.
        return PreferenceStore.getBoolean2(
                String.format("fuction_send_red_packet_%d", userId), 
                false);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 待处理事件
    // ---------------------------------------------------------------------------------------------------------------------
    
    private Map<String, WalletNotice> pendingEvents;
    
    /**
     * EventBus handler for wallet notices. A notice without a detail is ignored, and a notice
     * whose detail is already present replaces the stored one. The map is persisted before the
     * notification is shown and the new count is posted.
     */
    public void onEvent(WalletNotice event) {
        if (event != null && event.detail != null) {
            pendingEvents.put(event.detail, event);
            saveEvents();
            
            WalletNotifier walletNotifier = new WalletNotifier(context, event);
            walletNotifier.showNotification();
            // Listeners receive the new map size as an IntValue.
            postEventCountChanged();
        }
    }

    /**
     * True while at least one notice is pending.
     */
    public boolean hasPendingEvents() {
        return pendingEvents.size() > 0;
    }
    
    /**
     * The argument is a notice detail, the key used by onEvent.
     */
    public boolean hasEvent(String event) {
        return pendingEvents.containsKey(event);
    }
    
    /**
     * Persists only when something was actually removed, but always posts the count so listeners
     * resync even for an unknown key.
     */
    public void removeEvent(String event) {
        if (pendingEvents.containsKey(event)) {
            pendingEvents.remove(event);
            saveEvents();
        }
        
        postEventCountChanged();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 收银台
    // ---------------------------------------------------------------------------------------------------------------------

    public BonusProductFactory getCashier() {
        // Safe only because the constructor registered a factory that builds BonusProductFactory
        // instances.
        return (BonusProductFactory) BonusProductFactory.getInstance();
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 设置
    // ---------------------------------------------------------------------------------------------------------------------
    
    public WalletOrderFactory getSettings() {
        // Built on first use and then reused for this manager's lifetime.
        if (settings == null) {
            settings = new WalletOrderFactory();
        }
        
        return settings;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 统计
    // ---------------------------------------------------------------------------------------------------------------------
    
    public RedPacketFactory getStatistics() {
        // Built on first use and then reused for this manager's lifetime.
        if (statistics == null) {
            statistics = new RedPacketFactory();
        }
        
        return statistics;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 钱包信息
    // ---------------------------------------------------------------------------------------------------------------------
    
    private WalletDetail walletDetail;
    
    /**
     * Always reports the wallet channel, whatever the cached detail holds.
     */
    public TradeConstants.PayChannel getWalletType() {
        return TradeConstants.PayChannel.WALLET;
    }
    
    /**
     * Converts fen to yuan; for example 12345 fen becomes 123.45.
     */
    public double getAmountYuan() {
        return getAmountFen() * 0.01;
    }
    
    public long getAmountFen() {
        // Falls back to 0 when no wallet detail is cached or loaded yet.
        return walletDetail == null ? 0 : walletDetail.getAmount();
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 发红包流水
    // ---------------------------------------------------------------------------------------------------------------------
    
    private long tradeAmount;
    /**
     * Set only by a refreshing loadRedPackets; paging calls leave it unchanged.
     */
    private int tradeCount;
    
    /**
     * Set from the packet total that loadRedPackets receives; it is 0 until that first answer.
     */
    public long getTradeAmountFen() {
        return tradeAmount;
    }

    public double getTradeAmountYuan() {
        return getTradeAmountFen() * 0.01;
    }

    public int getTradeCount() {
        return tradeCount;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 收红包流水
    // ---------------------------------------------------------------------------------------------------------------------

    private long receivedAmount;
    /**
     * Set only by a refreshing loadOpenedPackets.
     */
    private int receivedCount;
    
    /**
     * Set from the total that loadOpenedPackets receives.
     */
    public long getReceivedAmountFen() {
        return receivedAmount;
    }

    public double getReceivedAmountYuan() {
        return getReceivedAmountFen() * 0.01;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 拆红包流水
    // ---------------------------------------------------------------------------------------------------------------------

    private long splitAmount;
    /**
     * Set only by a refreshing loadSplitPackets.
     */
    private int splitCount;
    
    /**
     * Set from the total that loadSplitPackets receives.
     */
    public long getSplitAmountFen() {
        return splitAmount;
    }

    public double getSplitAmountYuan() {
        return getSplitAmountFen() * 0.01;
    }

    public int getSplitCount() {
        return splitCount;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 钱包New标记
    // ---------------------------------------------------------------------------------------------------------------------

    public boolean isWalletHotNew() {
        // Defaults to true, so the marker shows until setWalletHotNew(false) is stored for this
        // user.
        return PreferenceStore.getBoolean2(
                String.format("wallet_hot_new_%d", userId), 
                true);
    }
    
    public void setWalletHotNew(boolean hotNew) {
        PreferenceStore.putBoolean(
                String.format("wallet_hot_new_%d", userId), hotNew);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 钱包配置信息
    // ---------------------------------------------------------------------------------------------------------------------
    

    public boolean isPayPwdInited() {
        // Reports false when no wallet detail is available.
        return walletDetail == null ? false : walletDetail.isPayPwdInited();
    }
    
    public long getWithdrawMaxFen() {
        // Defaults to 200000 fen (2000 yuan) when no detail is cached.
        return walletDetail == null ? 200000L : walletDetail.getWithdrawMax();
    }

    public double getWithdrawMaxYuan() {
        return getWithdrawMaxFen() * 0.01;
    }

    public long getWithdrawMinFen() {
        // Defaults to 1000 fen (10 yuan) when no detail is cached.
        return walletDetail == null ? 1000L : walletDetail.getWithdrawMin();
    }

    public double getWithdrawMinYuan() {
        return getWithdrawMinFen() * 0.01;
    }
    
    /**
     * Defaults to 0 when no detail is cached.
     */
    public int getWithdrawTimes() {
        return walletDetail == null ? 0 : walletDetail.getWithdrawTimes();
    }

    /**
     * Fetches the send-red-packet permission and stores it under the key isRedPacketSendEnabled
     * reads; errors are swallowed, so a failed check keeps the previous value.
     */
    public void refreshRedPacketPermission() {
        FunctionPermCallback callback = new FunctionPermCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onFunctionPermissions(FunctionPermission functions) {
                // A null enable leaves the stored flag untouched rather than resetting it.
                if (functions.enable != null) {
                    PreferenceStore.putBoolean(
                            String.format("fuction_send_red_packet_%d", userId), 
                            functions.enable);
                }
            }
            
            @Override
            public void onError(int errorCode) {
            }
        };
        
        WalletTask task = WalletTask.createCheckSendRedPacketEnable(context, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 刷新钱包信息
    // ---------------------------------------------------------------------------------------------------------------------
    
    private volatile boolean refreshing;
    /**
     * True from the start of a request until a successful answer, and it stays true after a
     * failure.
     */
    private volatile boolean refreshPending;
    
    /**
     * Returns at once if a refresh is already running. Otherwise the success callback replaces the
     * cached detail, persists it through WalletDao and sends notifyEmpty(1000001).
     */
    public void refreshWallet() {
        if (refreshing) {
            return;
        }
        
        LogManager.info("WalletManager", "Refresh wallet ...");
        
        refreshing = true;
        refreshPending = true;
        
        WalletDetailCallback callback = new WalletDetailCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Refresh wallet ... failed: " + errorCode);
                
                // Clears the in-flight flag so a later refreshWallet call can retry.
                refreshing = false;
                refreshPending = true;
            }
            
            @Override
            public void onWalletDetail(WalletDetail walletDetail) {
                LogManager.info("WalletManager", "Refresh wallet ... success");
                
                refreshing = false;
                refreshPending = false;
                
                // The new detail replaces the cached one, so the amount and withdraw getters
                // reflect the server from here on.
                WalletManager.this.walletDetail = walletDetail;
                WalletDao.saveWallet(WalletManager.this.walletDetail, userId);
                
                notifyEmpty(1000001);
            }
        };
        
        WalletTask task = WalletTask.createRefreshWalletDetail(context, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 修改支付密码
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void changePayPassword(String oldPwd, String newPwd) {
        LogManager.info("WalletManager", "Change payment password ...");
        
        PwdCallback callback = new PwdCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Change payment password ... failed: " + errorCode);

                notifyListeners(1000005, errorCode);
            }
            
            @Override
            public void onPwdSuccess() {
                LogManager.info("WalletManager", "Change payment password ... success");
                
                // The success notice is posted through handler instead of being sent straight from
                // the callback, so it runs as a separate handler message.
                WalletManager.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyEmpty(1000004);
                    }
                    
                });
            }
        };

        WalletTask task = WalletTask.createChangePwd(context, 
                FileUtils.encrypt(newPwd), 
                FileUtils.encrypt(oldPwd), 
                callback);
        
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 重设支付密码 (设置支付密码)
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void resetPayPassword(String code, String newPwd) {
        LogManager.info("WalletManager", "Reset payment password ...");

        PwdCallback callback = new PwdCallback() {

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Reset payment password ... failed: " + errorCode);

                notifyListeners(1000003, errorCode);
            }

            @Override
            public void onPwdSuccess() {
                LogManager.info("WalletManager", "Reset payment password ... Success");

                WalletManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the password as set on the cached detail and persists it, so
                        // isPayPwdInited turns true without waiting for a wallet refresh.
                        if (walletDetail != null && !walletDetail.isPayPwdInited()) {
                            walletDetail.setPayPwdInited(true);
                            WalletDao.saveWallet(walletDetail, userId);
                        }
                        notifyEmpty(1000002);
                    }
                    
                });
            }
        };

        UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            WalletTask task = WalletTask.createResetPwd(context, 
                    AccountManager.AccountType.PHONE_NUM.ordinal(), 
                    currentUser.getPhone(),
                    FileUtils.encrypt(newPwd), 
                    code, 
                    callback);
            
            handler.post(task);
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 创建交易订单
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void createTradeOrder(final TradeOrder order) {
        LogManager.info("WalletManager", "Create trade order: " + order.getOrderId());
        
        TradeOrderDetailCallback callback = new TradeOrderDetailCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Create trade order: " + order.getOrderId() + " failed: " + errorCode);
                
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("trade_order", order);
                
                notifyListeners(1000007, params);
            }
            
            @Override
            public void onTradeOrderDetail(TradeOrder tradeOrder) {
                LogManager.info("WalletManager", "Create trade order: " + order.getOrderId() + " success");
                
                // Copies the caller's uuid onto the returned order so listeners can match the
                // server reply to the order they submitted.
                tradeOrder.getInfo().uuid = order.getInfo().uuid;
                
                notifyListeners(1000006, tradeOrder);
            }
        };

        WalletTask task = WalletTask.createCreateOrder(context, order, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 查询交易订单
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void queryTradeOrder(final TradeOrder order) {
        LogManager.info("WalletManager", "Query trade order: " + order.getOrderId());
        
        TradeOrderDetailCallback callback = new TradeOrderDetailCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Query trade order: " + order.getTradeNo() + " failed: " + errorCode);
                
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("trade_order", order);
                
                notifyListeners(1000009, params);
            }
            
            @Override
            public void onTradeOrderDetail(TradeOrder tradeOrder) {
                LogManager.info("WalletManager", "Query trade order: " + order.getTradeNo() + " success");
                notifyListeners(1000008, tradeOrder);
            }
        };

        WalletTask task = WalletTask.createGetOrderDetail(context, order.getTradeNo(), callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 支付钱包订单
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void payTradeOrder(final TradeOrder order, String payPwd) {
        LogManager.info("WalletManager", "Pay trade order: " + order.getTradeNo());
        
        PwdCallback callback = new PwdCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.verbose("WalletManager", "Pay trade order: " + order.getTradeNo() + " failed: " + errorCode);

                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("trade_order", order);
                
                notifyListeners(1000011, params);
            }

            @Override
            public void onPwdSuccess() {
                LogManager.info("WalletManager", "Pay trade order: " + order.getTradeNo() + " success");

                order.getInfo().status = TradeConstants.TradeStatus.PAID.getCode();
                // Deducts the amount locally so the balance drops at once. For example, 5000 fen
                // minus a 1200 fen order shows 3800 until refreshWallet brings in the server
                // value.
                if (walletDetail != null) {
                    walletDetail.setAmount(walletDetail.getAmount() - order.getAmountFen());
                }
                
                // A refresh that is already running makes this call return without starting
                // another request.
                refreshWallet();
                
                notifyListeners(1000010, order);
            }
        };
        
        WalletTask task = WalletTask.createPayOrder(context, 
                order, 
                FileUtils.encrypt(payPwd), 
                callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 启动第三方支付
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void startTradeOrderPayment(final TradeOrder order, TradeConstants.PayChannel payChannel) {
        ThirdPartyPayCallback callback = new ThirdPartyPayCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("trade_order", order);
                
                notifyListeners(1000029, params);
            }
            
            @Override
            public void onThirdPartyPayParams(ThirdPartyPay payParams) {
                Bundle params = new Bundle();
                params.putSerializable("3rd_pay_params", payParams);
                params.putSerializable("trade_order", order);
                
                notifyListeners(1000028, params);
            }
        };
        
        // The chosen channel is written onto the order before the request, so the order in both
        // result bundles carries it.
        order.getInfo().paymentType = payChannel.getCode();
        WalletTask task = WalletTask.createGet3rdPayParams(context, order, payChannel.getCode(), callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 加载红包列表
    // ---------------------------------------------------------------------------------------------------------------------

    private String redPacketCursor;
    /**
     * Holds only the most recently loaded page, because every answer clears the list first.
     */
    private List<RedPacket> redPackets;
    
    public boolean hasRedPacketCursor() {
        return redPacketCursor != null;
    }

    public List<RedPacket> getRedPackets() {
        return redPackets;
    }
    
    /**
     * A refresh sends a null cursor to fetch the first page, and paging sends the stored cursor.
     * On success the list, the cursor and tradeAmount (when the total is not null) are replaced,
     * and tradeCount changes only on a refresh. The result is reported as 1000012 or 1000013.
     */
    public void loadRedPackets(final boolean isRefresh) {
        SentPacketCallback callback = new SentPacketCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                params.putInt("error_code", errorCode);
                
                notifyListeners(1000013, params);
            }
            
            @Override
            public void onSentPacketList(Long packetCount, int openCount, List<RedPacket> packets, String cursor) {
                if (packetCount != null) {
                    tradeAmount = packetCount;
                }
                if (isRefresh) {
                    tradeCount = openCount;
                }

                redPackets.clear();
                if (packets != null && !packets.isEmpty()) {
                    redPackets.addAll(packets);
                }
                
                redPacketCursor = cursor;

                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                
                notifyListeners(1000012, params);
            }
        };
        
        WalletTask task = WalletTask.createGetSentRedPacket(context, isRefresh ? null : redPacketCursor, callback);
        handler.post(task);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 加载已拆开的红包列表
    // ---------------------------------------------------------------------------------------------------------------------
    
    private String openedCursor;
    /**
     * Holds only the most recently loaded page of opened packets.
     */
    private List<OpenedRedPacket> openedPackets;
    
    public boolean hasOpenedCursor() {
        return openedCursor != null;
    }

    public List<OpenedRedPacket> getOpenedPackets() {
        return openedPackets;
    }
    
    /**
     * Same paging scheme as loadRedPackets. It feeds receivedAmount and receivedCount and reports
     * 1000020 on success or 1000021 on failure.
     */
    public void loadOpenedPackets(final boolean isRefresh) {
        OpenedRecordCallback callback = new OpenedRecordCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                params.putInt("error_code", errorCode);
                
                notifyListeners(1000021, params);
            }
            
            @Override
            public void onOpenedRecordList(Long packetCount, int openCount, List<OpenedRedPacket> packets, String cursor) {
                
                if (packetCount != null) {
                    receivedAmount = packetCount;
                }
                if (isRefresh) {
                    receivedCount = openCount;
                }
                
                openedPackets.clear();
                if (packets != null && !packets.isEmpty()) {
                    openedPackets.addAll(packets);
                }
                
                openedCursor = cursor;
                
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                
                notifyListeners(1000020, params);
            }
        };
        
        WalletTask task = WalletTask.createGetOpendRedPacketRecord(context, isRefresh ? null : openedCursor, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 加载拆红包流水列表
    // ---------------------------------------------------------------------------------------------------------------------
    
    private String splitCursor;
    /**
     * Holds only the most recently loaded page of split records.
     */
    private List<SplitOpenedRedPacket> splitPackets;
    
    public boolean hasSplitCursor() {
        return splitCursor != null;
    }
    
    public List<SplitOpenedRedPacket> getSplitPackets() {
        return splitPackets;
    }
    
    /**
     * Same paging scheme as loadRedPackets. It feeds splitAmount and splitCount and reports
     * 1000022 on success or 1000023 on failure.
     */
    public void loadSplitPackets(final boolean isRefresh) {
        SplitRecordCallback callback = new SplitRecordCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                params.putInt("error_code", errorCode);
                
                notifyListeners(1000023, params);
            }
            
            @Override
            public void onSplitRecordList(Long packetCount, int openCount, List<SplitOpenedRedPacket> packets, String cursor) {
                if (packetCount != null) {
                    splitAmount = packetCount;
                }
                if (isRefresh) {
                    splitCount = openCount;
                }
                
                splitPackets.clear();
                if (packets != null && !packets.isEmpty()) {
                    splitPackets.addAll(packets);
                }
                
                splitCursor = cursor;
                
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                
                notifyListeners(1000022, params);
            }
        };
        
        WalletTask task = WalletTask.createGetSplitOpendRedPacketRecord(context, isRefresh ? null : splitCursor, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 查询红包信息
    // ---------------------------------------------------------------------------------------------------------------------

    public void queryRedPacket(final String packetNo) {
        RedPacketDetailCallback callback = new RedPacketDetailCallback() {

            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putString("packet_no", packetNo);
                
                notifyListeners(1000015, params);
            }

            @Override
            public void onRedPacketDetail(RedPacket redPacket) {
                notifyListeners(1000014, redPacket);
            }
        };

        WalletTask task = WalletTask.createGetRedPacketDetail(context, packetNo, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 拆开普通红包
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void openRedPacket(final RedPacket packet, String payPwd) {
        OpenedPacketDetailCallback callback = new OpenedPacketDetailCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                // Status is built from getFlags plus an offset per outcome: +2 for 2120001, +4 for
                // 2120003, +1 on success. If getFlags returns 16, error 2120001 gives status 18;
                // any other error code leaves status unchanged.
                if (errorCode == 2120001) {
                    packet.getInfo().status = packet.getFlags() + 2;
                } else if (errorCode == 2120003) {
                    packet.getInfo().status = packet.getFlags() + 4;
                }
                
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("packet_info", packet);
                
                notifyListeners(1000017, params);
            }

            @Override
            public void onOpenedPacketDetail(OpenedRedPacket openPacket) {
                
                packet.getInfo().status = packet.getFlags() + 1;
                // Attaches the opened result to the packet so the success listener (1000016) gets
                // one object with both.
                packet.getInfo().opendInfo = openPacket.getInfo();
                
                notifyListeners(1000016, packet);
            }
        };
        
        WalletTask task = WalletTask.createOpenRedPacket(context, 
                packet.getMessage(), 
                payPwd, 
                callback);
        
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 查询拆红包后的结果
    // ---------------------------------------------------------------------------------------------------------------------

    public void queryOpenedPacket(final String packetNo) {
        OpenedPacketDetailCallback callback = new OpenedPacketDetailCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putString("packet_no", packetNo);
                
                notifyListeners(1000025, params);
            }

            @Override
            public void onOpenedPacketDetail(OpenedRedPacket openedPacket) {
                notifyListeners(1000024, openedPacket);
            }
        };

        WalletTask task = WalletTask.createGetOpendPacketDetail(context, packetNo, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 拆开拼手气红包
    // ---------------------------------------------------------------------------------------------------------------------

    public void openSplitPacket(final OpenedRedPacket opened) {
        SplitOpenCallback callback = new SplitOpenCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                if (errorCode == 2120001) {
                    opened.getInfo().status = opened.getFlags() + 2;
                } else if (errorCode == 2120003) {
                    opened.getInfo().status = opened.getFlags() + 4;
                }
                
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putSerializable("opend_packet_info", opened);
                
                notifyListeners(1000027, params);
            }
            
            @Override
            public void onSplitPacketOpened(SplitOpenedRedPacket splitPacket) {
                opened.getInfo().status = opened.getFlags() + 1;
                // Stores the split result on the opened packet for the success listener.
                opened.getInfo().splitInfo = splitPacket.getInfo();
                
                notifyListeners(1000026, opened);
            }
        };
        
        WalletTask task = WalletTask.createOpenSplitRedPacket(context, opened.getBlessing(), callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 加载拆的记录
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void loadPacketOpenList(final String packetNo, final String cursor) {
        OpenedRecordCallback callback = new OpenedRecordCallback() {

            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putString("packet_no", packetNo);
                
                notifyListeners(1000019, params);
            }

            @Override
            public void onOpenedRecordList(Long totalAmount, int count, List<OpenedRedPacket> packets, String nextCursor) {
                
                RedPacketList packetList = new RedPacketList(count, packets, nextCursor);
                
                Bundle params = new Bundle();
                // A null cursor marks the answer as a first page.
                params.putBoolean("is_refresh", cursor == null);
                params.putString("packet_no", packetNo);
                params.putSerializable("packet_open_list_info", packetList);

                notifyListeners(1000018, params);
            }
        };
        
        WalletTask task = WalletTask.createGetRedPacketOpendRecord(context, packetNo, cursor, callback);
        handler.post(task);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 拼手气拆红包记录
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void loadSplitPacketOpenList(final String packetNo, final String cursor) {
        SplitRecordCallback callback = new SplitRecordCallback() {


            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putInt("error_code", errorCode);
                params.putString("opend_packet_no", packetNo);
                
                notifyListeners(1000033, params);
            }

            @Override
            public void onSplitRecordList(Long packetCount, int openCount, List<SplitOpenedRedPacket> records, String nextCursor) {
                RedPacketItemList packetList = new RedPacketItemList(openCount, records, nextCursor);

                Bundle params = new Bundle();
                params.putBoolean("is_refresh", cursor == null);
                params.putString("opend_packet_no", packetNo);
                params.putSerializable("split_packet_open_list_info", packetList);

                notifyListeners(1000032, params);
            }
        };
        
        WalletTask task = WalletTask.createGetSplitRedPacketSplitRecord(context, packetNo, cursor, callback);
        handler.post(task);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 加载交易订单列表
    // ---------------------------------------------------------------------------------------------------------------------
    
    private String tradeCursor;
    /**
     * Holds only the most recently loaded page of trade orders.
     */
    private List<TradeOrder> tradeOrders;
    
    public boolean hasTradeCursor() {
        return tradeCursor != null;
    }
    
    public List<TradeOrder> getTradeOrders() {
        return tradeOrders;
    }
    
    /**
     * Same paging scheme as loadRedPackets without any counters; the count in the answer is
     * ignored. It reports 1000030 on success or 1000031 on failure.
     */
    public void loadTradeOrders(final boolean isRefresh) {
        TradeOrderListCallback callback = new TradeOrderListCallback() {
            
            @Override
            public void onComplete() {
                onError(10000001);
            }
            
            @Override
            public void onError(int errorCode) {
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                params.putInt("error_code", errorCode);
                
                notifyListeners(1000031, params);
            }

            @Override
            public void onTradeOrderList(int count, List<TradeOrder> records, String cursor) {
                tradeOrders.clear();
                if (records != null && !records.isEmpty()) {
                    tradeOrders.addAll(records);
                }
                
                tradeCursor = cursor;
                
                Bundle params = new Bundle();
                params.putBoolean("is_refresh", isRefresh);
                
                notifyListeners(1000030, params);
            }
        };
        
        WalletTask task = WalletTask.createGetTradeOrderRecord(context, isRefresh ? null : tradeCursor, callback);
        handler.post(task);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 上传媒体文件
    // ---------------------------------------------------------------------------------------------------------------------
    
    public void uploadMedia(final RedPacket packet) {
        UploadRequest request = new UploadRequest() {
            
            @Override
            public List<WZMediaFile> getUploadFiles() {
                List<WZMediaFile> files = new ArrayList<WZMediaFile>();
                
                files.add(packet.getMediaFile());
                
                return files;
            }
        };
        
        UploadCallback callback = new UploadCallback() {
            
            @Override
            public void onUploadSuccess(UploadRequest request) {
                notifyEmpty(1000034);
            }
            
            @Override
            public void onUploadFailed(UploadRequest request, int errorCode) {
                notifyEmpty(1000035);
            }
        };
        
        MediaUploader.getInstance().uploadMedia(context, request, callback);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // 内部函数
    // ---------------------------------------------------------------------------------------------------------------------

    private void initFields() {
        // The wallet detail comes from the stored copy, so balances show before the first refresh.
        // It may be absent, and the getters then use their defaults.
        walletDetail = WalletDao.getWalletDetail(userId);
        
        tradeAmount = 0;
        tradeCount = 0;
        
        redPackets = new ArrayList<RedPacket>();
        receivedAmount = 0;
        receivedCount = 0;
        redPacketCursor = null;
        
        openedPackets = new ArrayList<OpenedRedPacket>();
        openedCursor = null;
        splitAmount = 0;
        splitCount = 0;
        splitCursor = null;
        
        splitPackets = new ArrayList<SplitOpenedRedPacket>();
        tradeOrders = new ArrayList<TradeOrder>();
        tradeCursor = null;
        
        // The map must exist before loadEvents fills it.
        pendingEvents = new HashMap<String, WalletNotice>();
        loadEvents();
    }

    /**
     * Rebuilds the pending map from the JSON array stored for this user. A missing or blank value
     * leaves the map empty, and entries sharing a detail keep the last one read.
     */
    private void loadEvents() {
        String eventsJson = PreferenceStore.getString2(
                String.format("wallet_events_%d", userId));
        
        pendingEvents.clear();
        if (TextUtils.isEmpty(eventsJson)) {
            return;
        }
        for (WalletNotice notice : new Gson().fromJson(eventsJson, WalletNotice[].class)) {
            pendingEvents.put(notice.detail, notice);
        }
    }
    
    /**
     * Writes the whole map each time. An empty map is stored as a blank value, which loadEvents
     * treats as no events, so removed notices do not come back after a restart.
     */
    private void saveEvents() {
        String key = String.format("wallet_events_%d", userId);
        
        if (pendingEvents.isEmpty()) {
            PreferenceStore.putString(key, "");
        } else {
            List<WalletNotice> list = new ArrayList<WalletNotice>(pendingEvents.values());
            PreferenceStore.putString(key, new Gson().toJson(list));
        }
    }
    
    /**
     * Uses the same IntValue event for adds and removals; the value is the total number of pending
     * notices.
     */
    private void postEventCountChanged() {
        EventBus.getDefault().post(new IntValue(pendingEvents.size()));
    }
}
