/*
 * Pairs a phone number with a display name. sortKey is not set by the constructor and stays null
 * until setSortKey is called, so anything that sorts by it must set it first.
 */
package com.sysato.me.model.vo;

/**
 * A phone contact read from the address book: number, display name and the index letter it is
 * sorted under.
 */
public class Contact {

    private String phone;
    private String name;
    private String sortKey;

    /**
     * phone and name are fixed once built, since neither has a setter.
     */
    public Contact(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
