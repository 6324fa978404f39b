/*
 * Declares the two possible answers to an SSL error: proceed or cancel.
 */
package com.lanraria.ui.view.web;

public interface SslErrorHandlerInterface {

    void proceed();
    void cancel();
}
