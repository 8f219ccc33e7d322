/*
 * Analytics categories, each holding the display string that is sent as the hit category.
 */
package com.obvimex.snaptales.analytics;

public enum Category {
    VIEWER("Viewer"),
    SETTINGS("Settings"),
    ALBUM_SUBSCRIPTION("AlbumSubscription"),
    APP_Error("AppError"),
    CACHING("Caching");

    public final String name;

    Category(String name) {
        this.name = name;
    }
}
