/*
 * Declares read access to navigation history: its size, the current index, and items by index.
 */
package com.lanraria.ui.view.web;

public interface WebBackForwardListInterface {

    int getCurrentIndex();
    WebHistoryItemInterface getCurrentItem();
    WebHistoryItemInterface getItemAtIndex(int index);
    int getSize();
}
