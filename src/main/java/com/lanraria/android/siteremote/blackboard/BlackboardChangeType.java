/*
 * Kinds of blackboard change a handler can subscribe to.
 */
package com.lanraria.android.siteremote.blackboard;

public enum  BlackboardChangeType{
    Remove,
    AddOrModify,
    Expired
}
