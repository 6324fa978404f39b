/*
 * Declares a single onPageLoad callback taking the URL and four further strings.
 */
package com.lanraria.ui.view.web;

public interface SiteCoachJavaScriptInterface {
    void onPageLoad(String url,String guess,String params,String hash,String password);
}
