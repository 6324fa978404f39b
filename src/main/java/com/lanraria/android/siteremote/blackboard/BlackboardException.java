/*
 * Checked exception for failed blackboard operations, carrying a message and an optional cause.
 */
package com.lanraria.android.siteremote.blackboard;

public class BlackboardException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlackboardException(String detailMessage) {
        super(detailMessage);
    }

    public BlackboardException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
