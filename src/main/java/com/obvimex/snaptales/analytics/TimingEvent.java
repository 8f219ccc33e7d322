/*
 * Lists timing measurements, each fixing the category string and variable name sent by
 * sendTimings; the label and duration value are supplied per call.
 */
package com.obvimex.snaptales.analytics;

public enum TimingEvent {
    TIME_TO_SUBSCRIBE_ALBUM(Category.ALBUM_SUBSCRIPTION, "TIME_TO_SUBSCRIBE_ALBUM"),
    VIDEO_PREPARE_TIME(Category.VIEWER, "VIDEO_PREPARE_TIME"),
    VIDEO_BUFFER_TIME(Category.VIEWER, "VIDEO_BUFFER_TIME"),
    VIDEO_STREAMING_TIME(Category.VIEWER, "VIDEO_STREAMING_TIME"),
    VIEWER_START_TIME(Category.VIEWER, "VIEWER_START_TIME"),
    VIDEO_CACHE_DOWNLOAD_TIME(Category.CACHING, "VIDEO_CACHE_DOWNLOAD_TIME"),
    ALBUM_CACHE_DOWNLOAD_TIME(Category.CACHING, "ALBUM_CACHE_DOWNLOAD_TIME");

    public final String category;
    public final String variable;

    /**
     * Stores the category's display name, e.g. Caching for VIDEO_CACHE_DOWNLOAD_TIME.
     */
    TimingEvent(Category category, String variable) {
        this.category = category.name;
        this.variable = variable;
    }
}
