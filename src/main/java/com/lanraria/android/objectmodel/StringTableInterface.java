/*
 * Localized string lookup with locale selection and the supported locales, both as JSON and as
 * Locale objects.
 */
package com.lanraria.android.objectmodel;

import java.util.Locale;

public interface StringTableInterface
{
    public abstract boolean hasString(String key);

    public abstract String getString(String key);

    /**
     * A version string is passed along with the locale when switching.
     */
    public abstract void setLocale(String locale, String version);

    public abstract String getSupportedLocalesJson();

    public abstract Iterable<Locale> getSupportedLocales();

}
