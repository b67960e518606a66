/*
 * Caches the last wallet summary of one user in user_wallet. The constructor stamps the user id
 * and then reuses update, so a new row and a refreshed row fill their columns the same way.
 * convertToWalletDetail hands the stored values back as a WalletDetail.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.vo.WalletDetail;

/**
 * The last wallet summary of a user. The columns match the CREATE TABLE in
 * DatabaseManager.ensureWalletTable.
 */
@Table(id = "_id", name = "user_wallet")
public class DBUserWallet extends Model {
	@Column(name = "user_id")
	public Long _user_id;
	@Column(name = "pay_pwd_inited")
	public Boolean _pay_pwd_inited;
	@Column(name = "amount")
	public Long _amount;
	@Column(name = "withdraw_min")
	public Long _withdraw_min;
	@Column(name = "withdraw_max")
	public Long _withdraw_max;
	@Column(name = "withdraw_times")
	public Integer _withdraw_times;

	public DBUserWallet() {
	}

	public DBUserWallet(WalletDetail detail, long userId) {
		_user_id = userId;
		// Because update skips null fields, a detail carrying only an amount yields a new row
		// whose other wallet columns are null.
		update(detail);
	}

	/** Null fields of the detail keep the stored values. */
	public void update(WalletDetail detail) {
		// Example: with a stored amount of 500, a detail with amount null and withdraw_times 3
		// leaves the amount at 500 and sets withdraw_times to 3.
		if (detail.getPayPwdInited() != null) {
			_pay_pwd_inited = detail.getPayPwdInited();
		}
		if (detail.getAmountObj() != null) {
			_amount = detail.getAmountObj();
		}
		if (detail.getWithdrawMinObj() != null) {
			_withdraw_min = detail.getWithdrawMinObj();
		}
		if (detail.getWithdrawMaxObj() != null) {
			_withdraw_max = detail.getWithdrawMaxObj();
		}
		if (detail.getWithdrawTimesObj() != null) {
			_withdraw_times = detail.getWithdrawTimesObj();
		}
	}

	/**
	 * The user id is not copied into the result, and a column that was never set arrives as null
	 * in the WalletDetail.
	 */
	public WalletDetail convertToWalletDetail() {
		WalletDetail detail = new WalletDetail();
		detail.setPayPwdInited(_pay_pwd_inited);
		detail.setAmount(_amount);
		detail.setWithdrawMin(_withdraw_min);
		detail.setWithdrawMax(_withdraw_max);
		detail.setWithdrawTimes(_withdraw_times);
		return detail;
	}
}
