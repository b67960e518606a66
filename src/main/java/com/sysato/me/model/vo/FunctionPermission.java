/*
 * Gson-mapped permission entry holding an id, a name and a grant flag read from the JSON key
 * has_perm.
 */
package com.sysato.me.model.vo;

import com.google.gson.annotations.SerializedName;

public class FunctionPermission {

    public Long id;

    public String name;


    @SerializedName("has_perm")
    public Boolean enable;


}
