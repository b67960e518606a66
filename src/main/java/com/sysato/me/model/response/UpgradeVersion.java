/*
 * Carries a version check result with read-only fields. It is Serializable so it can be placed in
 * an Intent extra, and all its fields are strings or a boolean, so it serializes as is.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * Version info of a version check: the snake_case field names are the JSON keys. It travels in
 * intents as the "new_version" extra.
 */
public class UpgradeVersion implements Serializable {

    private static final long serialVersionUID = 4170382961253384153L;

    private String version;
    /**
     * force_update is a primitive, so a missing key reads as false, that is, an update that is not
     * forced.
     */
    private boolean force_update;
    private String update_url;
    private String description;

    public String getVersion() {
        return version;
    }

    public boolean isForce_update() {
        return force_update;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public String getDescription() {
        return description;
    }
}
