/*
 * Gson model of a trade order: product, quantity, detail, comment, total fee, status, payment
 * mode, rebate and timestamps. Snake_case keys such as total_fee, pay_mode and rebate_value are
 * mapped onto camelCase fields through @SerializedName.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TradeOrderInfo implements Serializable {

    private static final long serialVersionUID = -3140681655288608773L;
    
    public Integer type;
    public String uuid;
    public String no;
    public ProductInfo product;
    public String detail;
    public String comment;
    public Integer count;
    @SerializedName("total_fee")
    public Long totalFee;
    public Integer status;
    @SerializedName("pay_mode")
    public Integer paymentType;
    @SerializedName("rebate_value")
    public Long rebateAmount;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("update_time")
    public String updateTime;

}
