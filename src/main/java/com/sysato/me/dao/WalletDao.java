/*
 * Keeps one wallet row per user id. saveWallet updates the row found for that user or creates one,
 * and getWalletDetail converts that row back, returning null when none exists.
 */
package com.sysato.me.dao;

import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBUserWallet;
import com.sysato.me.model.vo.WalletDetail;

public class WalletDao {
    public static void saveWallet(WalletDetail detail, long userId) {
        DBUserWallet dbUserWallet = findWallet(userId);
        if(null == dbUserWallet) {
            dbUserWallet = new DBUserWallet(detail, userId);
        } else {
            dbUserWallet.update(detail);
        }
        dbUserWallet.save();
    }

    public static WalletDetail getWalletDetail(long userId) {
        DBUserWallet wallet = findWallet(userId);
        return wallet == null ? null : wallet.convertToWalletDetail();
    }

    /**
     * executeSingle yields the first row matching the user id, or null.
     */
    private static DBUserWallet findWallet(long userId) {
        return new Select()
                .from(DBUserWallet.class)
                .where("user_id = ?", userId)
                .executeSingle();
    }
}
