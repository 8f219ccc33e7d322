/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no reachable registry serves: the start of
 * a query, new Select().from(Type.class).where(clause, args...).executeSingle().
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
