/*
 * Exposes its fields as public, with no getters. All of them are boxed and null when absent.
 */
package com.sysato.me.model.response;

/**
 * A row of a check-in's list: who signed and when (status 1 is signed).
 */
public class SignUpUser {
    public Long id;
    public UserProfile user;
    public Integer status;
    public String create_time;
}
