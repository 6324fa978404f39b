package com.lanraria.siteremote.blackboard;

/**
 * Kinds of change a handler can subscribe to and be told about.
 */
public enum BlackboardChangeType
{
    Remove,
    AddOrModify,
    Expired
}
