/*
 * Gson fills both times from start_time and end_time as plain strings; Serializable lets a range
 * be put in a Bundle or Intent.
 */
package com.sysato.me.api.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's maintenance window (ISO times), sent in the meta block with code 1000000.
 */
public class TimeRange implements Serializable {

    @SerializedName("start_time")
    public String startTime;

    @SerializedName("end_time")
    public String endTime;
}
