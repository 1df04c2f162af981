/*
 * Holds an int id and a title with a list of ChildItem. The list is stored and returned as the
 * same object, so changes made through getChildAL() alter this item.
 */
package com.melvodex.ultraconnect.models;

import java.util.ArrayList;

public class GroupItem {
    private int id;
    private String title;

    private ArrayList<ChildItem> childAL;

    public GroupItem(int id, String title, ArrayList<ChildItem> childAL) {
        super();
        this.id = id;
        this.title = title;
        this.childAL = childAL;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ChildItem> getChildAL() {
        return childAL;
    }

}
