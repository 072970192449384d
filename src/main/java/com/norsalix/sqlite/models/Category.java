package com.norsalix.sqlite.models;

/**
 * Holds one category row: its id and title.
 */
public class Category {
    int id;
    String title;

    public Category() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
