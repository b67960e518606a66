/*
 * Abstract source of wallet display strings (title, subtitle, hint, unit, currency), reached
 * through a single shared instance. Callers first register a WalletProviderFactory with
 * setFactory; the first getInstance call then builds the instance from it, and later calls return
 * that same object.
 */
package com.sysato.me.ui.activity.wallet;

import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;

public abstract class WalletProvider<P extends WalletOperation, RP extends RedPacketBase> {

    private static WalletProvider<? extends WalletOperation, ? extends RedPacketBase> instance;

    private static WalletProviderFactory factory;

    public static void setFactory(WalletProviderFactory factory) {
        WalletProvider.factory = factory;
    }

    /**
     * Returns null while no factory has been set. Once an instance exists, a later setFactory call
     * does not replace it.
     */
    public static WalletProvider<? extends WalletOperation, ? extends RedPacketBase> getInstance() {
        if (instance == null) {
            if (factory != null) {
                instance = factory.create();
            }
        }

        return instance;
    }

    public interface WalletProviderFactory {

        public WalletProvider<? extends WalletOperation, ? extends RedPacketBase> create();

    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getHint();

    public abstract String getUnit();

    public abstract String getCurrency();

}
