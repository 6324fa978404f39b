/*
 * Holds one change subscription, made of a key prefix, a set of change types and a handler, and
 * decides whether a change or a board prefix concerns it. Equality compares the handler by
 * identity and the prefix and types by value, which lets the manager's subscription list reject a
 * second identical entry.
 */
package com.lanraria.siteremote.blackboard;

import java.util.EnumSet;

public class BlackboardChangeHandlerInfo
{
    public BlackboardChangeHandlerInfo (String ak_Prefix, EnumSet<BlackboardChangeType> ae_ChangeTypes, BlackboardManagerInterface.BlackboardChangeHandler ak_Handler)
    {
        if (ak_Handler == null)
            throw new IllegalArgumentException ("ak_Handler");

        // A null prefix becomes the empty string, which every key starts with, so such a
        // subscription covers all keys.
        this.Prefix = ak_Prefix == null ? "" : ak_Prefix;
        this.Types = ae_ChangeTypes;
        this.Handler = ak_Handler;
    }

    public final BlackboardManagerInterface.BlackboardChangeHandler Handler;
    public final String Prefix;
    public final EnumSet<BlackboardChangeType> Types;

    public boolean Equals (BlackboardChangeHandlerInfo ak_Right)
    {
        return Equals (this, ak_Right);
    }

    public boolean IsKeyMatched (BlackboardChangeType ae_ChangeType, String as_Key)
    {
        if (as_Key == null)
            throw new IllegalArgumentException ("key");

        // A change counts only when its type is in the subscribed set and the key begins with the
        // prefix.
        return this.Types.contains (ae_ChangeType) && as_Key.startsWith (this.Prefix);
    }

    public boolean IsPrefixMatched (String as_KeyPrefix)
    {
        if (as_KeyPrefix == null)
            throw new IllegalArgumentException ("keyPrefix");

        // Either prefix may extend the other: own prefix "a/b" against argument "a/" matches, and
        // so does own prefix "a/" against "a/b".
        return as_KeyPrefix.startsWith (this.Prefix) || this.Prefix.startsWith (as_KeyPrefix);
    }

    @Override
    public boolean equals (Object ao_ObjectToCompare)
    {
        if (ao_ObjectToCompare instanceof BlackboardChangeHandlerInfo)
            return Equals (this, (BlackboardChangeHandlerInfo) ao_ObjectToCompare);

        return false;
    }

    @Override
    public int hashCode ()
    {
        // Because << binds tighter than ^, the types hash is shifted 8 bits and the prefix hash 16
        // bits before all three are XORed.
        return this.Handler.hashCode () ^ this.Types.hashCode () << 8 ^ this.Prefix.hashCode () << 16;
    }

    public static boolean Equals (BlackboardChangeHandlerInfo ar_Left, BlackboardChangeHandlerInfo ar_Right)
    {
        return ar_Left.Handler == ar_Right.Handler
                && ar_Left.Types.equals (ar_Right.Types)
                && ar_Left.Prefix.equals (ar_Right.Prefix);
    }
}
