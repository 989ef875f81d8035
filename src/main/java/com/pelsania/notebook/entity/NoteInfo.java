/*
 * Holds one note's title, content, creation time and pin flag, set once by the constructor and
 * only read back through getters, as there are no setters.
 */
package com.pelsania.notebook.entity;

/**
 * One note. note_create_time reads yyyy-MM-dd…; note_is_top is 1 for a pinned note.
 */
public class NoteInfo {

    private String note_title;
    private String note_content;
    private String note_create_time;
    private int note_is_top;

    /**
     * Nothing is checked: null strings and any pin value are stored as given.
     */
    public NoteInfo(String note_title, String note_content, String note_create_time, int note_is_top) {
        this.note_title = note_title;
        this.note_content = note_content;
        this.note_create_time = note_create_time;
        this.note_is_top = note_is_top;
    }

    public String getNote_title() {
        return note_title;
    }

    public String getNote_content() {
        return note_content;
    }

    public String getNote_create_time() {
        return note_create_time;
    }

    public int getNote_is_top() {
        return note_is_top;
    }
}
