/*
 * Records favorite procedures per user; getFavorites attaches each row's ProcedureModel before
 * returning it.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "Favorite")
public class Favorite extends Model {
    public static final String TABLE_NAME = "favorite";

    @Column(name = "procedure_id")
    public int procedureId;
    /**
     * Not a column; filled by getFavorites from procedureId.
     */
    public ProcedureModel procedureModel;

    @Column(name = "user_id")
    public int userId;

    @Column(name = "updated_at")
    public Date updatedAt;

    /**
     * Takes the 20 most recently updated favorites and drops any whose procedure
     * ProcedureModel.getById no longer finds, so fewer than 20 may come back.
     */
    public static List<Favorite> getFavorites(int userId) {
        List<Favorite> list = new Select().from(Favorite.class).where
                ("user_id = ?", userId).orderBy("updated_at DESC").limit(20).execute();
        List<Favorite> newList = new ArrayList<Favorite>();
        if (list != null) {
            for (Favorite favorite : list) {
                favorite.procedureModel = ProcedureModel.getById(favorite.procedureId);
                if (favorite.procedureModel != null) {
                    newList.add(favorite);
                }
            }
        }
        return newList;
    }

    public static Favorite getFavorite(int userId, int procedureId) {
        return new Select().from(Favorite.class).where
                ("user_id = ? AND procedure_id = ?", userId, procedureId).executeSingle();
    }

    public static void deleteFavorite(int userId, int procedureId) {
        // Removes every row for this user and procedure pair, including any duplicates.
        new Delete().from(Favorite.class).where("user_id = ? AND procedure_id = ?", userId, procedureId).execute();
    }
}
