/*
 * Declares a single callback, pong, taking no arguments and returning nothing.
 */
package com.lanraria.ui.view.web;

public interface PingCallback {

    void pong();
}
