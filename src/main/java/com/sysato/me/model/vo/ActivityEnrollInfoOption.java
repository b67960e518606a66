/*
 * A single choice of an option-type enrollment field: an id matched against the ids stored in an
 * item's value, plus the label that getDisplayValueString shows.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.ActivityExtraField;

import java.io.Serializable;

public class ActivityEnrollInfoOption implements Serializable{
    
    private static final long serialVersionUID = 3269193634129411054L;
    
    public Long id;
    
    public String name;
    
    /**
     * Gives a negative time-based id; the name-only constructor below does not call this one, so
     * its id stays null.
     */
    public ActivityEnrollInfoOption(){
        id = -System.currentTimeMillis();
    }
    
    public ActivityEnrollInfoOption(String optionName) {
        this.name = optionName;
    }
    
    public ActivityEnrollInfoOption(ActivityExtraField.ExtraFieldOption extraFieldOption) {
          this(extraFieldOption.name);
          
          this.id = extraFieldOption.id;
    }
    
    /**
     * Because the copy starts from the no-arg constructor, a null source id is replaced by a fresh
     * negative time-based id instead of staying null.
     */
    @Override
    public ActivityEnrollInfoOption clone() {
        ActivityEnrollInfoOption option = new ActivityEnrollInfoOption();
        
        if (this.id != null) {
            option.id = this.id;
        }
        
        if (this.name != null) {
            option.name = new String(this.name);
        }
        
        return option;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
}
