/*
 * ActiveAndroid row in the UserPreferences table that holds one setting as strings; the unique key
 * column allows only one row per key.
 */
package com.obvimex.snaptales.database.dao;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@SuppressWarnings("unused, unchecked")
@Table(name = "UserPreferences")
public class UserPreferencesDao extends Model {

    @Column(name = "key", index = true, unique = true)
    public String key;

    @Column(name = "value")
    public String value;

    public UserPreferencesDao(String key, String value) {

        super();

        this.key = key;
        this.value = value;

    }

    /**
     * No-argument constructor that ActiveAndroid uses to build rows from query results.
     */
    public UserPreferencesDao() {

        super();

    }

}
