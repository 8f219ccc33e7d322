/*
 * Stores app settings in two places: a few flags as key/value rows of UserPreferencesDao read and
 * written through ActiveAndroid queries, and the rest in the default SharedPreferences of a
 * supplied Context. The fullscreen flag and the subscribed Album are cached in static fields after
 * their first database read, so later reads skip the query, while the offline-view flag is queried
 * on every call. The refresh-album flag lives only in memory. SharedPreferences readers return
 * their default when the Context is null, and writers then do nothing; writes use apply(), which
 * returns before the data reaches disk.
 */
package com.obvimex.snaptales.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.obvimex.snaptales.BuildConfig;
import com.obvimex.snaptales.database.dao.Album;
import com.obvimex.snaptales.database.dao.UserPreferencesDao;

import java.util.Arrays;
import java.util.HashSet;

public class SnapTalesPreferences {

    /**
     * Cached fullscreen row, filled by the first getPlayFullscreen call and reused by
     * setPlayFullscreen so both work on the same model instance.
     */
    static UserPreferencesDao mFullScreenSettings;

    private static Album mAlbum;

    private static final String START_IMMEDIATELY = "START_IMMEDIATELY";
    /**
     * Held only in a static field and never persisted, so it starts as false in each new process.
     */
    private static Boolean REFRESH_ALBUM = false;
    private static final String ANALYTICS_STATUS = "ANALYTICS_STATUS";
    private static final String VIDEO_ID_PREFIX = "ID_";
    private static final String VIDEO_TIME_PREFIX = "TIME_";
    private static final String ALBUM_TIME_PREFIX = "ALBUM_TIME_PREFIX";
    private static final String CURRENT_VIDEO_NAME = "CURRENT_VIDEO_NAME";

    private static final String PRE_USED_ALBUM_NAMES = "PRE_USED_ALBUM_NAMES";

    /**
     * Returns the cached row's value, or loads the row on the first call; when no row exists one
     * is created with value true, so a fresh install plays fullscreen.
     */
    public static Boolean getPlayFullscreen() {

        if (null == mFullScreenSettings) {
            mFullScreenSettings = new Select()
                    .from(UserPreferencesDao.class)
                    .where("key = ?", KeyNames.FULLSCREEN.key)
                    .executeSingle();
            if (null == mFullScreenSettings) {
                mFullScreenSettings = new UserPreferencesDao(KeyNames.FULLSCREEN.key, Boolean.toString(true));
                mFullScreenSettings.save();
                // Re-queries after saving so the cache holds the row as loaded from the table.
                mFullScreenSettings =
                        new Select()
                                .from(UserPreferencesDao.class)
                                .where("key = ?", KeyNames.FULLSCREEN.key)
                                .executeSingle();
            }
        }

        return Boolean.parseBoolean(mFullScreenSettings.value);
    }

    public static void setPlayFullscreen(Boolean playFullscreen) {
        // Fills the cache first, creating the default row if needed, so there is a row to modify
        // and save.
        if (null == mFullScreenSettings) {
            getPlayFullscreen();
        }
        mFullScreenSettings.value = Boolean.toString(playFullscreen);
        mFullScreenSettings.save();
    }

    public static void swapPlayFullscreen() {

        // Saves the inverse of the current value, e.g. stored true becomes false.
        setPlayFullscreen(!getPlayFullscreen());
    }

    public static Boolean getRefreshAlbum() {
        return REFRESH_ALBUM;
    }

    public static void setRefreshAlbum(Boolean REFRESH_ALBUM) {
        SnapTalesPreferences.REFRESH_ALBUM = REFRESH_ALBUM;
    }

    /**
     * Returns the cached Album, or looks up the name stored under CURRENT_ALBUM and then the Album
     * row with that name. Returns null when either lookup finds nothing, and a null result is not
     * cached, so the next call queries again.
     */
    public static Album getSubscribedAlbum() {
        if (mAlbum == null) {
            UserPreferencesDao dao = new Select()
                    .from(UserPreferencesDao.class)
                    .where("key = ?", KeyNames.CURRENT_ALBUM.key)
                    .executeSingle();
            if (null == dao) {
                return null;
            }
            mAlbum = Album.getAlbum(dao.value);
        }
        return mAlbum;
    }

    /**
     * Records album.albumName under CURRENT_ALBUM, creating the row on first use, then replaces
     * the Album table entry and the cache.
     */
    public static void updateSubscribedAlbum(Album album) {
        UserPreferencesDao dao = new Select()
                .from(UserPreferencesDao.class)
                .where("key = ?", KeyNames.CURRENT_ALBUM.key)
                .executeSingle();
        if (null == dao) {
            dao = new UserPreferencesDao(KeyNames.CURRENT_ALBUM.key, album.albumName);
        }
        else {
            dao.value = album.albumName;
        }
        dao.save();

        //remove the old pojo from db
        Album _album = Album.getAlbum(dao.value);
        // Deletes a stored Album row whose name matches the new name before the passed instance is
        // saved, so that instance replaces a row with the same name.
        if(_album != null){
            _album.delete();
        }

        album.save();
        // Caches the passed instance so getSubscribedAlbum returns it without a query.
        mAlbum = album;
    }

    /**
     * Deletes the CURRENT_ALBUM row and the Album row it named, then clears the cache; with no
     * stored row only the cache is cleared.
     */
    public static void removeSubscribedAlbum(){
        UserPreferencesDao dao = new Select()
                .from(UserPreferencesDao.class)
                .where("key = ?", KeyNames.CURRENT_ALBUM.key)
                .executeSingle();
        if(null != dao) {
            dao.delete();
            // dao.value is still readable in memory after delete(), so the named Album can still
            // be found.
            Album _album = Album.getAlbum(dao.value);
            if(_album != null){
                _album.delete();
            }
        }
        mAlbum = null;
    }

    /**
     * Defaults to true when the preference was never written or the Context is null.
     */
    public static Boolean getStartImmediately(Context mContext) {
        return readPref(mContext, START_IMMEDIATELY, true);
    }

    /**
     * Queried on every call; when no row exists, the build-time default BuildConfig.ENABLE_OFFLINE
     * is saved and returned.
     */
    public static Boolean getEnableOfflineView() {

        UserPreferencesDao mOfflineViewSettings = new Select()
                .from(UserPreferencesDao.class)
                .where("key = ?", KeyNames.ENABLE_OFFLINE_VIEW.key)
                .executeSingle();

        if(null == mOfflineViewSettings){
            mOfflineViewSettings = new UserPreferencesDao(KeyNames.ENABLE_OFFLINE_VIEW.key,
                    Boolean.toString(BuildConfig.ENABLE_OFFLINE));
            mOfflineViewSettings.save();
        }
        return Boolean.parseBoolean(mOfflineViewSettings.value);
    }

    public static void setEnableOfflineView(Boolean enableOfflineView) {
        UserPreferencesDao mOfflineViewSettings = new Select()
                .from(UserPreferencesDao.class)
                .where("key = ?", KeyNames.ENABLE_OFFLINE_VIEW.key)
                .executeSingle();

        // Creates the row on the first write, so no prior read is needed.
        if(null == mOfflineViewSettings){
            mOfflineViewSettings = new UserPreferencesDao(KeyNames.ENABLE_OFFLINE_VIEW.key,
                    Boolean.toString(enableOfflineView));
        }
        else {
            mOfflineViewSettings.value = Boolean.toString(enableOfflineView);
        }
        mOfflineViewSettings.save();
    }

    public static void swapEnableOfflineView() {
        setEnableOfflineView(!getEnableOfflineView());
    }

    /**
     * Defaults to true; kept as a boolean in SharedPreferences, unlike the database-backed flags
     * above.
     */
    public static Boolean getAnalyticStatus(Context mContext) {
        return readPref(mContext, ANALYTICS_STATUS, true);
    }

    public static void swapAnalyticStatus(Context mContext) {
        updateBooleanPref(mContext, ANALYTICS_STATUS, !getAnalyticStatus(mContext));
    }

    /**
     * Keys are prefixed with TIME_, so the same key can also hold a download id under ID_ without
     * collision. Returns defValue when the entry is unset or the Context is null.
     */
    public static Long getVideoDownloadStartTime(Context mContext, String key, Long defValue){
        return (mContext!= null) ? Long.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getLong(VIDEO_TIME_PREFIX + key, defValue)) : defValue;
    }

    public static void setVideoDownloadStartTime(Context mContext, String key) {
        if(mContext!= null) {
            // Stamps the current wall-clock time in milliseconds.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putLong(VIDEO_TIME_PREFIX + key, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns 0 when no start was recorded or the Context is null.
     */
    public static Long getAlbumDownloadStartTime(Context mContext){
        return (mContext!= null) ? PreferenceManager.getDefaultSharedPreferences(mContext)
                .getLong(ALBUM_TIME_PREFIX, 0) : 0;
    }

    public static void setAlbumDownloadStartTime(Context mContext) {
        if(mContext!= null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putLong(ALBUM_TIME_PREFIX, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Null means no download is recorded, either because it was never set or because
     * removeCurrentDownloadingVideo cleared it.
     */
    public static String getCurrentDownloadingVideo(Context mContext) {
       return (mContext!= null) ? PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(CURRENT_VIDEO_NAME, null) : null;
    }

    public static void updateCurrentDownloadingVideo(Context mContext, String value) {
        if(mContext!= null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(CURRENT_VIDEO_NAME, value).apply();
        }
    }

    public static void removeCurrentDownloadingVideo(Context mContext) {
        if(mContext!= null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .remove(CURRENT_VIDEO_NAME).apply();
        }
    }

    /**
     * Names are stored as one comma-separated string. An unset or empty value yields an empty
     * array, not a one-element array holding an empty string.
     */
    public static String[] getPreUsedAlbumNames(Context mContext) {
        String[] preStoredAlbumNames;
        if(mContext!= null) {
            String defValue = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString(PRE_USED_ALBUM_NAMES, "");
            preStoredAlbumNames = TextUtils.isEmpty(defValue)
                    ? new String[0] : defValue.split(",");
        }
        else{
            preStoredAlbumNames = new String[0];
        }
        return preStoredAlbumNames;
    }

    /**
     * Appends value to the stored list unless it is already present; a null or empty value and a
     * null Context are ignored. Example: stored "a,b" with value "c" becomes "a,b,c", while value
     * "b" leaves it as "a,b". A value containing a comma is read back later as several names.
     */
    public static void updatePreUsedAlbumNames(Context mContext, String value) {
        if (mContext != null && !TextUtils.isEmpty(value)) {
            // All the pre stored album names are separated using comma
            String defValue = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString(PRE_USED_ALBUM_NAMES, "");

            if (TextUtils.isEmpty(defValue)) {
                // The first name is stored alone, with no leading comma.
                defValue = value;
            }
            else {
                // Membership is checked against the split names, not by substring, so "a" is not
                // treated as present in "ab,c".
                final HashSet<String> params = new HashSet<>(Arrays.asList(getPreUsedAlbumNames(mContext)));
                if(!params.contains(value)) {
                    // Appending new names
                    defValue = defValue + "," + value;
                }
            }

            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(PRE_USED_ALBUM_NAMES, defValue).apply();
        }
    }

    /**
     * Reads a download id stored under ID_ plus key, or defValue when it is unset or the Context
     * is null.
     */
    public static Long getVideoDownloadId(Context mContext, String key, Long defValue){
        return (mContext!= null) ? Long.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getLong(VIDEO_ID_PREFIX + key, defValue)) : defValue;
    }

    public static void updateVideoDownloadId(Context mContext, String key, Long value) {
        if(mContext!= null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putLong(VIDEO_ID_PREFIX + key, value).apply();
        }
    }

    public static void removeVideoDownloadId(Context mContext, String key) {
        if(mContext!= null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .remove(VIDEO_ID_PREFIX + key).apply();
        }
    }

    /**
     * String variant of readPref; the boolean overload below is chosen by the type of defValue.
     */
    private static String readPref(Context mContext, String key, String defValue) {
        return (mContext!= null) ? PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(key, defValue) : defValue;
    }

    /**
     * Writes caller-chosen keys into the same SharedPreferences file as the keys above, so a key
     * equal to one of them would overwrite it.
     */
    public static void updateDevValues(Context mContext, String key, String item) {
        updateStringPref(mContext, key, item);
    }

    /**
     * Returns an empty string for an unset key or a null Context.
     */
    public static String readDevValues(Context mContext, String key) {
        return readPref(mContext, key, "");
    }

    private static void updateStringPref(Context mContext, String key, String value) {
        if (mContext != null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();
        }
    }

    private static void removeStringPref(Context mContext, String key) {
        if (mContext != null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(key).apply();
        }
    }

    /**
     * Boolean counterpart, used by the start-immediately and analytics settings.
     */
    private static boolean readPref(Context mContext, String key, boolean defValue) {
        return (mContext!= null) ? PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(key, defValue) : defValue;
    }

    /**
     * Writer for the boolean settings; a null Context skips the write.
     */
    private static void updateBooleanPref(Context mContext, String key, boolean value) {
        if (mContext != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            pref.edit().putBoolean(key, value).apply();
        }
    }
}
