/*
 * Declares how an HTTP authentication request is answered: proceed with credentials, or cancel,
 * plus two flag queries.
 */
package com.lanraria.ui.view.web;

public interface HttpAuthHandlerInterface {

    void proceed(String username,String password);
    public boolean useHttpAuthUsernamePassword();
    public boolean suppressDialog();
    public void cancel();

}
