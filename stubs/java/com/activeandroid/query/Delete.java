// Stand-in for ActiveAndroid's Delete (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: new Delete().from(Type.class)[.where(...)].execute().
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts {@code DELETE FROM <table of type>}; see {@link From}. */
public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
