/*
 * Key strings for stored settings rows; each equals its constant's name.
 */
package com.obvimex.snaptales.database;

public enum KeyNames {

    FULLSCREEN("FULLSCREEN"),
    ENABLE_OFFLINE_VIEW("ENABLE_OFFLINE_VIEW"),
    CURRENT_ALBUM("CURRENT_ALBUM");


    String key;

    KeyNames(String keyName){
        this.key = keyName;
    }

}
