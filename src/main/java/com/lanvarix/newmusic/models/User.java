/*
 * Gson fills username from the user object nested in each song.
 */
package com.lanvarix.newmusic.models;

/**
 * The user who uploaded an Item.
 */
public class User {
    private String username;

    public String getUsername() {
        return username;
    }
}
