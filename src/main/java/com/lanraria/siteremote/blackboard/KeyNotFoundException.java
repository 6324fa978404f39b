/*
 * Checked exception with only the implicit no-argument constructor, so its message is null.
 */
package com.lanraria.siteremote.blackboard;

public class KeyNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;
}
