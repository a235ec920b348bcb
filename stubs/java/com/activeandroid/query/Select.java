// Stand-in for ActiveAndroid's Select (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: new Select().from(Type.class)....
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts {@code SELECT * FROM <table of type>}; see {@link From}. */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
