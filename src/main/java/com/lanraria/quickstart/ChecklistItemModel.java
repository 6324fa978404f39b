/*
 * Read-only row data for ChecklistAdapter: four Android resource IDs.
 */
package com.lanraria.quickstart;

public interface ChecklistItemModel {
    int getState();
    int getHeader();
    int getIcon();
    int getDescription();
}
