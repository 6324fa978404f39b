/*
 * Event that carries only its source; the type alone identifies a touch notification.
 */
package com.lanraria.events;

import java.util.EventObject;

public class UserTouchEvent extends EventObject {
    public UserTouchEvent(Object source) {
        super(source);
    }
}
