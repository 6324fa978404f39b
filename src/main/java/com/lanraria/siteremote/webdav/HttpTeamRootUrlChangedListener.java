package com.lanraria.siteremote.webdav;

/**
 * Receives the new team root URL as a string.
 */
public interface HttpTeamRootUrlChangedListener
{
    /**
     * The team root URL has changed.
     */
    public void httpTeamRootUrlChanged(String teamRootUrl);
}
