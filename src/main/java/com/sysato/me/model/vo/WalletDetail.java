/*
 * Holds wallet state deserialized by Gson from the annotated JSON keys. This includes whether a
 * payment password is set, the balance, the withdrawal limits and the number of withdrawals
 * allowed. Primitive getters replace a missing value with 0 or false, so callers cannot tell
 * absent from zero through them. The *Obj getters and getPayPwdInited return the raw boxed value,
 * null included.
 */
package com.sysato.me.model.vo;

import com.google.gson.annotations.SerializedName;

public class WalletDetail {

    /**
     * Boxed so that a missing "pay_pwd_init" key stays null instead of defaulting during
     * deserialization.
     */
    @SerializedName("pay_pwd_init")
    private Boolean payPwdInited;

	/**
	 * 余额
	 */
	@SerializedName("amount")
    private Long amount;

	/**
	 * 最大提现
	 */
	@SerializedName("withdraw_max")
    private Long withdrawMax;

	/**
	 * 最小提现
	 */
	@SerializedName("withdraw_min")
    private Long withdrawMin;

	/**
	 * 可以提现的次数
	 */
	@SerializedName("withdraw_times")
    private Integer withdrawTimes;

    /**
     * Treats an unknown state the same as a password that has not been set.
     */
    public boolean isPayPwdInited() {
        return payPwdInited == null ? false : payPwdInited;
    }

    public long getAmount() {
        return amount == null ? 0 : amount.longValue();
    }

    public long getWithdrawMax() {
        return withdrawMax == null ? 0 : withdrawMax.longValue();
    }

    public long getWithdrawMin() {
        return withdrawMin == null ? 0 : withdrawMin.longValue();
    }

    public int getWithdrawTimes() {
        return withdrawTimes == null ? 0 : withdrawTimes.intValue();
    }

    public Boolean getPayPwdInited() {
        return payPwdInited;
    }

    public void setPayPwdInited(Boolean payPwdInited) {
        this.payPwdInited = payPwdInited;
    }

    /**
     * Returns null when the server sent no "amount", unlike getAmount, which reports 0.
     */
    public Long getAmountObj() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Long getWithdrawMaxObj() {
        return withdrawMax;
    }

    public void setWithdrawMax(Long withdrawMax) {
        this.withdrawMax = withdrawMax;
    }

    public Long getWithdrawMinObj() {
        return withdrawMin;
    }

    public void setWithdrawMin(Long withdrawMin) {
        this.withdrawMin = withdrawMin;
    }

    public Integer getWithdrawTimesObj() {
        return withdrawTimes;
    }

    public void setWithdrawTimes(Integer withdrawTimes) {
        this.withdrawTimes = withdrawTimes;
    }
}
