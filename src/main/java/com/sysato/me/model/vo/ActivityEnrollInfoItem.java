/*
 * Models one enrollment field of an activity: a label, an input type code, a built-in field kind,
 * the entered value, and optional choice options and images. Items are built from an
 * ActivityExtraField response, deep-copied with clone, sent back through toEnrollInfoJsonObject,
 * and rendered through getDisplayName and getDisplayValueString. The type codes are stored as raw
 * nullable Integers and mapped to the InputType and EnrollInfoType enums only when read, with null
 * falling back to a default. As a TagItem it reports its name and allows deletion only for
 * user-defined fields.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.model.response.ActivityExtraField;
import com.sysato.me.ui.view.tagview.TagItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEnrollInfoItem extends TagItem implements Serializable {
    
    private static final long serialVersionUID = -6964637198757306221L;
    
    /**
     * 报名信息ID
     */
    private Long id = -System.currentTimeMillis();
    
    /**
     * 内容输入类型
     */
    private Integer type;
    
    /**
     * 默认报名信息类型, 未定义类型-0
     */
    private Integer infoType = EnrollInfoType.USER_DEFINE.value();
    
    /**
     * 提示名
     */
    private String name;
    
    /**
     * 输入值, 用[;]区分
     */
    private String value;
    
    /**
     * 备选项列表
     */
    private List<ActivityEnrollInfoOption> options = new ArrayList<ActivityEnrollInfoOption>();
    
    /**
     * 图片列表
     */
    private List<WZMediaFile> images = new ArrayList<WZMediaFile>();
    
    /**
     * 内容类型枚举
     */
    public enum InputType {
        /**
         * Codes are -1 to 2; the int valueOf below turns any other code, and -1 itself, into
         * UNKNOW.
         */
        UNKNOW(-1), KEY_VALUE(0), OPTION(1), IMAGE(2);
        
        int value = 0;
        
        InputType(int value) {
            this.value = value;
        }
        
        public int value() {
            return value;
        }
        
        public static InputType valueOf(int value) {
            switch (value) {
                case 0:
                    return KEY_VALUE;
                case 1:
                    return OPTION;
                case 2:
                    return IMAGE;
            }
            return UNKNOW;
        }
        
        /**
         * Returns the numeric code, not the constant name, so string concatenation of OPTION
         * yields "1".
         */
        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
    
    /**
     * 默认报名信息枚举
     */
    public enum EnrollInfoType {
        USER_DEFINE(0),
        NAME(1),
        ID_NUMBER(2),
        ADDRESS(3),
        SEX(4),
        AGE(5),
        PHONE(6);
        
        int value = 0;
        
        EnrollInfoType(int value) {
            this.value = value;
        }
        
        public int value() {
            return value;
        }
        
        /**
         * Only codes 1 to 6 map to a built-in kind; 0, negative or larger codes all fall back to
         * USER_DEFINE.
         */
        public static EnrollInfoType valueOf(int value) {
            switch (value) {
                case 1:
                    return NAME;
                case 2:
                    return ID_NUMBER;
                case 3:
                    return ADDRESS;
                case 4:
                    return SEX;
                case 5:
                    return AGE;
                case 6:
                    return PHONE;
            }
            
            return USER_DEFINE;
        }
        
        /**
         * USER_DEFINE has no string resource, so the -1 sentinel returns an empty string instead
         * of passing an invalid id to getString.
         */
        public String getDisplayStr(Context context) {
            int resId = -1;
            
            switch (this) {
                case NAME:
                    resId = R.string.default_enroll_tag_1;
                    break;
                case ID_NUMBER:
                    resId = R.string.default_enroll_tag_2;
                    break;
                case ADDRESS:
                    resId = R.string.default_enroll_tag_3;
                    break;
                case SEX:
                    resId = R.string.default_enroll_tag_4;
                    break;
                case AGE:
                    resId = R.string.default_enroll_tag_5;
                    break;
                case PHONE:
                    resId = R.string.default_enroll_tag_6;
                    break;
                default:
                    resId = -1;
                    break;
            }
            
            if (resId == -1) {
                return "";
            }
            
            return context.getString(resId);
        }
    }
    
    public ActivityEnrollInfoItem() {
    }
    
    public ActivityEnrollInfoItem(String name) {
        this();
        this.name = name;
    }
    
    /**
     * Server values replace the time-based id and the default infoType, and either may arrive as
     * null. Images and options are appended to the lists the field initialisers already created,
     * with each option wrapped in an ActivityEnrollInfoOption.
     */
    public ActivityEnrollInfoItem(ActivityExtraField extraField) {
        this(extraField.name);
        
        this.id = extraField.id;
        
        this.value = extraField.value;
        
        this.type = extraField.type;
        
        this.infoType = extraField.tag_type;
        
        if (extraField.images != null) {
            for (WZMediaFile mf : extraField.images) {
                this.addImage(mf);
            }
 
        }
        
        if (extraField.options != null) {
            for (ActivityExtraField.ExtraFieldOption option : extraField.options) {
                this.addOption(new ActivityEnrollInfoOption(option));
            }
        }
    }
    
    /**
     * Starts from the no-arg constructor, so a null id or null infoType in this item is not
     * carried over: the copy keeps its own fresh negative id and USER_DEFINE. Options and images
     * are cloned one by one, so edits to the copy's lists or their elements do not reach this
     * item.
     */
    @Override
    public ActivityEnrollInfoItem clone() {
        ActivityEnrollInfoItem cloneItem = new ActivityEnrollInfoItem();
        
        if (this.id != null) {
            cloneItem.id = this.id;
        }
        
        if (this.name != null) {
            cloneItem.name = new String(this.name);
        }
        
        if (this.value != null) {
            cloneItem.value = new String(value);
        }
        
        if (this.type != null) {
            cloneItem.type = this.type;
        }
        
        if (this.infoType != null) {
            cloneItem.infoType = this.infoType;
        }
        
        if (!options.isEmpty()) {
            for (ActivityEnrollInfoOption option : options) {
                cloneItem.addOption(option.clone());
            }
        }
        
        if (!images.isEmpty()) {
            for (WZMediaFile mf : images) {
                cloneItem.addImage(mf.clone());
            }
        }
        
        return cloneItem;
    }
    
    /**
     * Writes only id, value and media_files; name, type, infoType and options are left out.
     * media_files is written as an empty array when there are no images. A JSONException is logged
     * and the partly filled object is still returned.
     */
    public JSONObject toEnrollInfoJsonObject() {
        JSONObject json = new JSONObject();
        
        try {
            json.put("id", id);
            
            if (value != null) {
                json.put("value", value);
            }
            
            if (images != null) {
                JSONArray imagesArray = new JSONArray();
                
                for (WZMediaFile image : images) {
                    imagesArray.put(image.toServerJsonObject());
                }
                
                json.put("media_files", imagesArray);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    /**
     * A null id is reported as -1, so null-id items compare equal by this value.
     */
    public long getId() {
        if (id == null) {
            return -1;
        }
        
        return id;
    }
    
    public Long getIdObj() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    /**
     * Built-in kinds use the localized label and ignore the stored name; only USER_DEFINE items
     * show name.
     */
    public String getDisplayName(Context context) {
        EnrollInfoType type = getInfoType();
        
        if (type != EnrollInfoType.USER_DEFINE) {
            return type.getDisplayStr(context);
        } else {
            return this.name;
        }
    }
    
    @Override
    public String getName() {
        return name;
    }

    /**
     * Tests the raw code, so only null or 0 make the item deletable; every built-in kind such as
     * NAME or PHONE is kept.
     */
    @Override
    public boolean deleteEnable() {
        return infoType == null || infoType == EnrollInfoType.USER_DEFINE.value();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setInfoType(EnrollInfoType type) {
        this.infoType = type.value();
    }
    
    public void setInfoType(int type) {
        this.infoType = type;
    }
    
    public EnrollInfoType getInfoType() {
        if (infoType == null) {
            return EnrollInfoType.USER_DEFINE;
        }
        
        return EnrollInfoType.valueOf(infoType);
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Decided by whether options exist, not by the type code.
     */
    public boolean isOptionEnrollInfo() {
        return (options != null && !options.isEmpty());
    }
    
    public List<ActivityEnrollInfoOption> getOptions() {
        return options;
    }
    
    public void addOption(ActivityEnrollInfoOption option) {
        if (options == null) {
            options = new ArrayList<ActivityEnrollInfoOption>();
        }
        
        options.add(option);
    }
 
    /**
     * Uses getType, so it is true only for an explicit code 2; having images alone does not make
     * it true.
     */
    public boolean isImageEnrollInfo() {
        InputType inputType = getType();
        
        return (inputType == InputType.IMAGE);
    }
    
    public List<WZMediaFile> getImages() {
        return images;
    }
    
    public void addImage(WZMediaFile file) {
        if (images == null) {
            images = new ArrayList<WZMediaFile>();
        }
        
        images.add(file);
    }
    
    /**
     * Uses the first image only; returns null when there are no images.
     */
    public String getThumbnailUri() {
        if (images != null && !images.isEmpty()) {
            WZMediaFile mediaFile = 
                    images.get(0);
            
            return mediaFile.getThumbnailUrl();
        }
        
        return null;
    }
    
    public boolean isPhoneNumItem() {
        EnrollInfoType infoType = getInfoType();
        
        return (infoType == EnrollInfoType.PHONE); 
    }
    
    /**
     * An explicit code always wins; without one the type is inferred. For example, a null type
     * with two options gives OPTION, a null type with no options gives KEY_VALUE, and code 2 with
     * options still gives IMAGE.
     */
    public InputType getType() {
        if (type != null) {
            return InputType.valueOf(type);
        }
        
        if (isOptionEnrollInfo()) {
            return InputType.OPTION;
        }
        
        return InputType.KEY_VALUE;
    }
    
    public Integer getTypeObj() {
        return type;
    }
    
    public void setType(InputType type) {
        this.type = type.value();
    }
    
    /**
     * Non-option items return value unchanged. For option items, value is split on ";" and the
     * names of the options whose ids were parsed are joined with "; " in option-list order, not in
     * the order of value. For example, with options 1:A, 2:B, 3:C and value "3;x;1", "3" gives
     * "C", "x" throws and is logged, and "1" gives "A; C". Returns null when value is empty or
     * when no id parses.
     */
    public String getDisplayValueString() {
        String displayStr = null;
        
        if (!isOptionEnrollInfo()) {
            displayStr = value;
        } else {
            if (TextUtils.isEmpty(value) || options == null || options.isEmpty()) {
                return displayStr;
            }
            
            String[] selectedIds = value.split(";");
            
            Map<Long, String> ids = new HashMap<Long, String>();
            
            // 每解析一个ID就重新拼接一次, 无法解析的ID被跳过
            for (String idString : selectedIds) {
                try {
                    ids.put(Long.valueOf(idString), idString);
                    
                    StringBuilder builder = new StringBuilder();
                    
                    int addedCount = 0;
                    
                    Iterator<ActivityEnrollInfoOption> iter = options.iterator();
                    
                    while (iter.hasNext()) {
                        ActivityEnrollInfoOption option = iter.next();
                        
                        // Keys are the parsed Long ids, so an option with a null id or an id
                        // missing from value never matches; ids with no option produce an empty
                        // string.
                        if (ids.containsKey(option.id)) {
                            if (addedCount > 0) {
                                builder.append("; ");
                            }
                            
                            builder.append(option.name);
                            addedCount++;
                        }
                    }
                    
                    displayStr = builder.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return displayStr;
    }
}
