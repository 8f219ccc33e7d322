/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no reachable registry serves: a query on
 * one Model's table. The clause's values are bound as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.ActiveAndroid;

public final class From {
    private final Class<? extends Model> mType;
    private String mWhere;
    private Object[] mArguments = new Object[0];

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = args;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        return (T) ActiveAndroid.first(mType, mWhere, mArguments);
    }
}
