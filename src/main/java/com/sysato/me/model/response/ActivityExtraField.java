/*
 * Describes one enrolment field of an activity and can also carry a member's answer in value,
 * images or options. Both this class and its nested option type are Serializable, so a whole field
 * can be passed along.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One enrolment field of an activity, or a member's answer to it (value, images, chosen options).
 */
public class ActivityExtraField implements Serializable {

    public Long id;
    public String name;
    public Integer type;
    public Integer tag_type;
    public String value;
    public ArrayList<WZMediaFile> images;
    public ArrayList<ExtraFieldOption> options;

    /**
     * One selectable choice of a field, identified by its id and shown by its name.
     */
    public static class ExtraFieldOption implements Serializable {
        public Long id;
        public String name;
    }
}
