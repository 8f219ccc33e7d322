/*
 * Stand-in for the open-source licences screen (com.mikepenz.aboutlibraries); its served versions
 * need support libraries that no reachable registry has. Turns the app's string resource fields
 * into the names LibsActivity looks the libraries up by.
 */
package com.mikepenz.aboutlibraries;

import java.lang.reflect.Field;

public final class Libs {
    private Libs() {
    }

    public static String[] toStringArray(Field[] fields) {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }
}
