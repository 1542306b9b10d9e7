/*
 * Gson fills name from each object the categories call returns.
 */
package com.lanvarix.newmusic.models;

/**
 * A category from the music API, listed in the drawer.
 */
public class Category {
    private String name;

    public String getName() {
        return name;
    }
}
