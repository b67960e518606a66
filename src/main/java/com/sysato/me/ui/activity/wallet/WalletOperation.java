/*
 * Abstract base whose subclasses each report a readiness flag through isReady; it holds no state
 * of its own.
 */
package com.sysato.me.ui.activity.wallet;

public abstract class WalletOperation {

    public abstract boolean isReady();

}
