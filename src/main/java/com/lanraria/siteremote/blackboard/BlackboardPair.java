/*
 * Serializable, mutable pairing of a key with its Expirable entry, as yielded by searches.
 */
package com.lanraria.siteremote.blackboard;

import java.io.Serializable;

public class BlackboardPair implements Serializable
{
    public BlackboardPair (String as_Key, Expirable ak_Value)
    {
        this.Key = as_Key;
        this.Value = ak_Value;
    }

    public String Key;

    public Expirable Value;
}
