package com.lanraria.lang;

/**
 * Holds a single mutable value.
 *
 * @param <T>
 *        The type of value that this instance wraps.
 */
public class ValueHolder<T> {
    /**
     * The value held by this instance.
     */
    public T value;

    /**
     * Sets the held value by this instance.
     *
     * @param object
     *        The new object to be held.
     */
    public void setValue(T object) {
        // Same as assigning the public field; no synchronization or visibility guarantee is added.
        value = object;
    }
}
