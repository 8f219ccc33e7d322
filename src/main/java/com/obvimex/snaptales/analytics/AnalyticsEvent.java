/*
 * Lists the tracked analytics events, each fixing the category string and action sent with an
 * event hit. Constants built with four arguments also carry a default label and value, used when
 * an event is sent without its own; the rest leave both null, so sendEvent omits them. Category
 * names are resolved to their strings once, at construction.
 */
package com.obvimex.snaptales.analytics;

public enum AnalyticsEvent {
    /**
     * These constants send a label and value 1 by default, e.g. FLASH_ACTIVATED goes out as
     * category Viewer, action FLASH_ACTIVATED, label Flash Activated, value 1.
     */
    FLASH_ACTIVATED(Category.VIEWER, "FLASH_ACTIVATED", "Flash Activated", 1L),
    SWAP_TO_FULL_SCREEN(Category.VIEWER, "SWAP_TO_FULL_SCREEN", "To Full Screen", 1L),
    SWAP_TO_TRACK_SCREEN(Category.VIEWER, "SWAP_TO_TRACK_SCREEN", "To Track Mode", 1L),
    POWER_OFF(Category.VIEWER, "POWER_OFF", "Power Off", 1L),
    VIEWER_SETTINGS(Category.VIEWER, "VIEWER_SETTINGS", "Show Menu", 1L),
    IMAGE_DETECTED(Category.VIEWER, "IMAGE_DETECTED"),
    /**
     * The action string differs from the constant's name here, so search hits by
     * TOTAL_VIDEO_LENGTH_WATCHED_FULLSCREEN.
     */
    VIDEO_LENGTH_WATCHED_FULLSCREEN(Category.VIEWER, "TOTAL_VIDEO_LENGTH_WATCHED_FULLSCREEN"),
    VIDEO_LENGTH_WATCHED_TRACKING(Category.VIEWER, "VIDEO_LENGTH_WATCHED_TRACKING"),
    VIDEO_PAUSED_DURING_TRACKING(Category.VIEWER, "VIDEO_PAUSED_DURING_TRACKING"),
    VIDEO_STREAMING_PERCENTAGE(Category.VIEWER, "VIDEO_STREAMING_PERCENTAGE"),
    VIDEO_STREAMING_ERROR(Category.VIEWER, "VIDEO_STREAMING_ERROR"),
    VIDEO_BUFFER_TIMES(Category.VIEWER, "VIDEO_BUFFER_TIMES"),
    APP_STARTED(Category.VIEWER, "APP_STARTED", "SnapTales Started", 1L),
    CHECK_TIME_FAILED(Category.VIEWER, "CHECK_TIME_FAILED", "Check Time", 1L),
    TIME_MISMATCH_ERROR(Category.VIEWER, "TIME_MISMATCH_ERROR"),
    NETWORK_CONNECTION_RESET(Category.VIEWER, "NETWORK_CONNECTION_RESET"),
    PLAYING_FROM_REMOTE(Category.VIEWER, "PLAYING_FROM_REMOTE"),
    PLAYING_FROM_LOCAL(Category.VIEWER, "PLAYING_FROM_LOCAL"),
    REFRESH_ALBUM_SETTINGS(Category.SETTINGS, "REFRESH_ALBUM_SETTINGS"),
    NEW_ALBUM_SETTINGS(Category.SETTINGS, "NEW_ALBUM_SETTINGS"),
    OPEN_SOURCE_SETTINGS(Category.SETTINGS, "OPEN_SOURCE_SETTINGS", "Open Source View", 1L),
    GA_OPTED_OUT(Category.SETTINGS, "GA_OPTED_OUT"),
    CACHE_ALBUM_SUCCESS(Category.CACHING, "CACHE_ALBUM_SUCCESS"),
    CACHE_ALBUM_SUCCESS_DOWNLOADED_SIZE(Category.CACHING, "CACHE_ALBUM_SUCCESS_DOWNLOADED_SIZE"),
    CACHE_ALBUM_FAILURE(Category.CACHING, "CACHE_ALBUM_FAILURE"),
    CACHE_ALBUM_FAILURE_DOWNLOADED_SIZE(Category.CACHING, "CACHE_ALBUM_FAILURE_DOWNLOADED_SIZE"),
    CACHE_ALBUM_FAILURE_OFFLINE_DISABLED(Category.CACHING, "CACHE_ALBUM_FAILURE_OFFLINE_DISABLED"),
    CACHE_ALBUM_RETRY_DOWNLOAD(Category.CACHING, "CACHE_ALBUM_RETRY_DOWNLOAD"),
    CACHE_ALBUM_CACHE_FILE_MISSING(Category.CACHING, "CACHE_ALBUM_CACHE_FILE_MISSING"),
    CACHE_ENABLED(Category.CACHING, "CACHE_ENABLED"),
    CACHE_DISABLED(Category.CACHING, "CACHE_DISABLED"),
    NO_EXTERNAL_DIRECTORY_AVAILABLE(Category.CACHING, "NO_EXTERNAL_DIRECTORY_AVAILABLE"),
    APP_ERROR(Category.APP_Error, "APP_ERROR"),
    ENTER_NEW_ALBUM_SUCCESS(Category.ALBUM_SUBSCRIPTION, "ENTER_NEW_ALBUM_SUCCESS"),
    ENTER_NEW_ALBUM_FAILURE(Category.ALBUM_SUBSCRIPTION, "ENTER_NEW_ALBUM_FAILURE"),
    ALBUM_EXPIRED(Category.ALBUM_SUBSCRIPTION, "ALBUM_EXPIRED");

    public final String category;
    public final String action;
    /**
     * Not final: label and value stay null for two-argument constants, and as shared enum state
     * any assignment affects every later send of that constant.
     */
    public String label;
    public Long value;

    AnalyticsEvent(Category category, String action) {
        this.category = category.name;
        this.action = action;
    }

    /**
     * Delegates to the two-argument form so category and action are set the same way before the
     * defaults are added.
     */
    AnalyticsEvent(Category category, String action, String label, Long value) {
        this(category, action);
        this.label = label;
        this.value = value;
    }
}
