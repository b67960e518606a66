/*
 * Holds one question and its answer as read from the server. There are no setters, so both fields
 * are filled only by deserialization and are null when absent.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * One question of the common issues list, with its answer.
 */
public class CommonIssue implements Serializable {

    private static final long serialVersionUID = -2301546711437805266L;

    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
