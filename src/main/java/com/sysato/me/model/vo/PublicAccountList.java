/*
 * Collects public accounts across pages together with the URL of the next page. The list is
 * created once in the constructor, and getPublicAccounts returns that same list, so changes made
 * through it show up here. addAll appends without removing duplicates.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountList {

    private String                  nextUrl;
    private ArrayList<UserInfo>     mPubAccounts;

    public PublicAccountList() {

        this.mPubAccounts = new ArrayList<UserInfo>();
    }

    public ArrayList<UserInfo> getPublicAccounts() {

        return this.mPubAccounts;
    }

    public String getNextUrl() {

        return this.nextUrl;
    }

    public void setNextUrl(String nextUrl) {

        this.nextUrl = nextUrl;
    }
    
    public void addAll(List<UserInfo> pubAccounts) {
        
        this.mPubAccounts.addAll(pubAccounts);
    }
}
