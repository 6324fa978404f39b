/*
 * Holds one checklist row as four Android resource IDs, set once by the constructor in the order
 * icon, header, description, state, and only read afterwards.
 */
package com.lanraria.quickstart;

public class ChecklistItem implements ChecklistItemModel {
    private int description;
    private int header;
    private int state;
    private int icon;

    public ChecklistItem(int icon, int header, int description, int state) {
        this.icon = icon;
        this.header = header;
        this.description = description;
        this.state = state;
    }

    public int getState() {
        return state;
    }
    public int getHeader() {
        return header;
    }
    public int getIcon() {
        return icon;
    }
    public int getDescription() {
        return description;
    }

}
