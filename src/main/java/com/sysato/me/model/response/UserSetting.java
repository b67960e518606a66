/*
 * Serializable holder for a user's notification settings: two Boolean flags and the start and end
 * of a no-alert window stored as strings. The fields have no @SerializedName, so Gson binding
 * matches keys to the underscore names exactly as spelled.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

public class UserSetting implements Serializable {

    private static final long serialVersionUID = -1322300686181472782L;

    private Long id;
    private Boolean out_app;
    private Boolean disturb_mode;
    private String no_alert_start;
    private String no_alert_end;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the boxed flag, which is null when it was never set; unboxing it directly in a
     * condition would throw.
     */
    public Boolean isOut_app() {
        return out_app;
    }

    public void setOut_app(Boolean out_app) {
        this.out_app = out_app;
    }

    public Boolean isDisturb_mode() {
        return disturb_mode;
    }

    public void setDisturb_mode(Boolean disturb_mode) {
        this.disturb_mode = disturb_mode;
    }

    public String getNo_alert_start() {
        return no_alert_start;
    }

    public void setNo_alert_start(String no_alert_start) {
        this.no_alert_start = no_alert_start;
    }

    public String getNo_alert_end() {
        return no_alert_end;
    }

    public void setNo_alert_end(String no_alert_end) {
        this.no_alert_end = no_alert_end;
    }
}
