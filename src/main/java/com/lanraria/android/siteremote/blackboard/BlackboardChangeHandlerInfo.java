/*
 * Describes one change subscription: a handler plus the change types and key prefix it listens
 * for. It answers whether a given change, or a queried key prefix, concerns that handler. A null
 * prefix becomes empty, so it matches every key. Equality and hashing combine the handler, the
 * type set and the prefix, so registering the same handler with the same filter twice yields equal
 * infos.
 */
package com.lanraria.android.siteremote.blackboard;

import java.util.EnumSet;

public class BlackboardChangeHandlerInfo {
    public BlackboardChangeHandlerInfo(String ak_PrefixFilter,
                                       EnumSet<BlackboardChangeType> ak_Types,
                                       IBlackboardManager.BlackboardChangeHandler ak_Handler) {
        if (ak_Handler == null)
            throw new IllegalArgumentException("ak_Handler");

        Prefix = ((ak_PrefixFilter == null) ? "" : ak_PrefixFilter);
        Types = ak_Types;
        Handler = ak_Handler;
    }

    public final IBlackboardManager.BlackboardChangeHandler Handler;
    public final EnumSet<BlackboardChangeType> Types;
    public final String Prefix;

    public boolean IsKeyMatched(BlackboardChangeType ak_Type, String key) {
        if (key == null)
            throw new IllegalArgumentException("key");

        return Types.contains(ak_Type) && key.startsWith(Prefix);

    }


    public boolean IsPrefixMatched(String keyPrefix)

    {
        if (keyPrefix == null)
            throw new IllegalArgumentException("keyPrefix");

        // Matches when either string begins with the other. A filter "a.b" overlaps both a queried
        // "a." and a queried "a.b.c", and an empty string on either side matches everything.
        return keyPrefix.startsWith(Prefix) || Prefix.startsWith(keyPrefix);
    }


    public boolean Equals(BlackboardChangeHandlerInfo other)

    {
        return Equals(this, other);
    }

    @Override
    public boolean equals(Object other)

    {
        if (other instanceof BlackboardChangeHandlerInfo)

            return Equals(this, (BlackboardChangeHandlerInfo) other);

        return false;
    }

    @Override
    public int hashCode()

    {
        // Equal infos share the handler object, type set and prefix, so they always give equal
        // hashes. The shifts move the three hashes apart before the XOR.
        int result = Handler.hashCode();

        result ^= (Types.hashCode() << 8);
        result ^= (Prefix.hashCode() << 16);

        return result;
    }


    public static boolean Equals(BlackboardChangeHandlerInfo ak_Left,
                                 BlackboardChangeHandlerInfo ak_Right) {
        // The handler is compared by reference, while types and prefix use equals. Distinct
        // handler objects therefore never match, whatever their own equals says.
        return (ak_Left.Handler == ak_Right.Handler)
                && (ak_Left.Types.equals(ak_Right.Types))
                && (ak_Left.Prefix.equals(ak_Right.Prefix));
    }
}
