package com.obvimex.snaptales;

/**
 * Written by hand with the build values the code reads.
 */
public final class BuildConfig {
    /**
     * Offline view starts off; caching begins when the person turns it on.
     */
    public static final boolean ENABLE_OFFLINE = false;
}
