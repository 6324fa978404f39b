/*
 * Checked exception raised by blackboard operations, carrying an optional inner cause.
 */
package com.lanraria.siteremote.blackboard;

public class BlackboardException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BlackboardException (String as_Message)
    {
        super (as_Message);
    }

    public BlackboardException (String as_Message, Throwable ak_InnerException)
    {
        super (as_Message, ak_InnerException);
    }

}
