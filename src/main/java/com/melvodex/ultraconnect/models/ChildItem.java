package com.melvodex.ultraconnect.models;

/**
 * Child entry of a GroupItem, holding an id and a title.
 */
public class ChildItem {
    private int id;
    private String title;

    public ChildItem(int id, String title) {
        super();
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
