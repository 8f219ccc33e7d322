/*
 * ActiveAndroid model for a row of the Albums table, also Serializable. The end date is persisted
 * only as a yyyy-MM-dd string; the Date form and expiryMonths have no @Column, so they are not
 * stored, and getAlbum reparses the string after each query. isLive combines the enabled flag with
 * the parsed date and sends an ALBUM_EXPIRED analytics event whenever an album is not live.
 */
package com.obvimex.snaptales.database.dao;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "Albums")
public class Album extends Model implements Serializable{
    private static final long serialVersionUID = -2014793077191202483L;

    /**
     * Shared by all instances; uses the device's default time zone, so a year-month-day string
     * parses to local midnight of that day.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressWarnings("unused")
    @Column
    private String description;

    @SuppressWarnings("unused")
    @Column
    private int enabled;

    @SuppressWarnings("unused, unchecked")
    @Column(name = "albumName", index = true)
    public String albumName;

    @SuppressWarnings("unused, unchecked")
    @Column(name = "albumId", index = true, unique = true)
    public String albumId;

    /**
     * Not a column; derived from endDateString by setEndDateString.
     */
    private Date endDate;

    /**
     * Not a column, so it is not saved with the row.
     */
    private int expiryMonths;

    @SuppressWarnings("unused")
    @Column
    private String endDateString;

    @SuppressWarnings("unused")
    @Column
    private String storageBucket;

    /**
     * Returns null for a null or empty name or when no row matches. albumName is indexed but not
     * unique, so with several matching rows executeSingle returns one of them.
     */
    public static Album getAlbum(String albumName) {
        if (TextUtils.isEmpty(albumName)) return null;
        Album mAlbum = new Select().from(Album.class).where("albumName = ?", albumName)
                .executeSingle();
        if(null == mAlbum) return null;
        // Loading fills only the column fields, so endDate is rebuilt here from the stored string.
        mAlbum.setEndDateString(mAlbum.endDateString);
        return mAlbum;
    }

    public Album() {
        super();
    }

    @Override
    public String toString() {
        return "Album{" +
                "description='" + description + '\'' +
                ", enabled=" + enabled +
                ", albumName='" + albumName + '\'' +
                ", albumId='" + albumId + '\'' +
                ", endDate=" + endDate +
                ", storageBucket='" + storageBucket + '\'' +
                '}';
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getExpiryMonths() {
        return expiryMonths;
    }

    public void setExpiryMonths(int expiryMonths) {
        this.expiryMonths = expiryMonths;
    }

    public String getEndDateString() {
        return endDateString;
    }

    /**
     * Keeps endDate in step with the string.
     */
    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
        try {
            endDate = format.parse(this.endDateString);
        } catch (ParseException e) {
            // An unparseable string sets endDate to the epoch, which isLive then treats as
            // expired.
            endDate = new Date(0);
            Crashlytics.logException(e);
        }
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public void setStorageBucket(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public Boolean isLive() {

        // Rebuilds endDate for instances that were not loaded through getAlbum.
        if(endDate == null && !TextUtils.isEmpty(endDateString)){
            setEndDateString(endDateString);
        }

        // Live only when enabled is exactly 1 and the end date is strictly after now; e.g. enabled
        // 1 with an end date of yesterday is not live.
        if (enabled == 1 && endDate.after(new Date(System.currentTimeMillis()))) {
            return true;
        }
        // Every non-live result sends ALBUM_EXPIRED with the album name and a count of 1, so each
        // check of a disabled or expired album reports again.
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.ALBUM_EXPIRED, getAlbumName(), 1L);
        return false;
    }

}
