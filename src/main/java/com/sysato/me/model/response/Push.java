/*
 * Groups integer code constants for push types and sub-types; in both sets -1 is named ALL.
 */
package com.sysato.me.model.response;

public class Push {

    public interface Type {
    	int ALL = -1;
        int IM = 0;
        int EMAIL = 1;
        int INAPP = 2;
    }

    public interface SubType {
    	int ALL = -1;
        int GROUP = 0;
        int FRIEND = 1;
        int ACTIVITY = 2;
        int LIKE = 3;
        int COMMENT = 4;
    }
}
