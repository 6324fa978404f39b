/*
 * Command record; its Id tells one version of a command from another and its Content holds the
 * payload.
 */
package com.lanraria.android.siteremote.sitecaster;

public class SiteCasterCommand
{
    public String Id;
    public String Content;
}
