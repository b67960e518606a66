/*
 * Serializable pairing of a user account with a phone name and a sort key string. The three fields
 * are set and read independently, with no checks or derived values.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;

public class MatchContact implements Serializable {

    private static final long serialVersionUID = 558959931175732865L;
    
    private UserInfo    userInfo;
    
    private String  phoneName;
    
    private String  sortKey;
    
    public void setPhoneName(String phoneName) {
        
        this.phoneName = phoneName;
    }
    
    public String getPhoneName() {
        
        return phoneName;
    }
    
    public void setUserInfo(UserInfo userInfo) {
        
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        
        return this.userInfo;
    }
    
    public void setSortKey(String sortKey) {
        
        this.sortKey = sortKey;
    }
    
    public String getSortKey() {
        
        return this.sortKey;
    }
}
