package com.norsalix.sqlite.models;

/**
 * Holds one format row: its id and title.
 */
public class Format {
    int id;
    String title;

    public Format() {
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
