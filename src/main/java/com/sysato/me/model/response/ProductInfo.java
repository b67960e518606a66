/*
 * Serializable product record with number, name and description strings and a Long price, all
 * public fields.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

public class ProductInfo implements Serializable {
    private static final long serialVersionUID = 7307835351453808737L;
    public String no; // 商品编号
    public String name; // 商品名
    public String desc; // 商品描述
    public Long price; // 商品价格
}
