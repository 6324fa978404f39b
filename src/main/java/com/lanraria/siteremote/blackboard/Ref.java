/*
 * Mutable holder used as an out-parameter; set returns the holder for chaining. hashCode, toString
 * and equals delegate to the held value, so they throw NullPointerException while it is null, and
 * equals compares that value with the other object itself.
 */
package com.lanraria.siteremote.blackboard;

public class Ref<T>
{

    private T value;

    public Ref ()
    {
        this (null);
    }

    public Ref (T t)
    {
        super ();
        this.value = t;
    }

    public Ref<T> set (T lv_NewValue)
    {
        this.value = lv_NewValue;
        return this;
    }

    public T get ()
    {
        return this.value;
    }

    @Override public int hashCode ()
    {
        return this.value.hashCode ();
    }

    @Override public String toString ()
    {
        return this.value.toString ();
    }

    @Override public boolean equals (Object o)
    {
        return this.value.equals (o);
    }

}
