/*
 * Caches questionnaire groups (id, name, icon and translations) in the "QuestionnaireGroup" table.
 * Lookups work by id, for all rows, or for the ids of a list of Group objects. getName picks a
 * display name for the current UserInfo language from the languages JSON, the same way
 * ProcedureModel.getTitle does, and falls back to name.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "QuestionnaireGroup")
public class QuestionnaireGroup extends Model {

    @Column(name = "group_id")
    public int groupId;

    @Column(name = "name")
    public String name;

    /**
     * JSON array of {"field","lang","text"} objects; only entries whose field is "name" are used.
     */
    @Column(name = "languages")
    public String languages;

    @Column(name = "icon")
    public String icon;

    public static QuestionnaireGroup getById(int id) {
        return new Select()
                .from(QuestionnaireGroup.class)
                .where("group_id = ?", id)
                .executeSingle();
    }

    public static List<QuestionnaireGroup> getAll() {
        return new Select()
                .from(QuestionnaireGroup.class)
                .execute();
    }

    /**
     * Returns null for null or empty input; groups with ids 1 and 4 give the clause "group_id IN
     * (1, 4)".
     */
    public static List<QuestionnaireGroup> getByGroups(List<Group> groups) {

        if (groups == null || groups.isEmpty())
            return null;

        String values = "(" + groups.get(0).groupId;

        for (int i = 1; i < groups.size(); ++i) {
            values += ", " + groups.get(i).groupId;
        }

        values += ")";

        return new Select().from(QuestionnaireGroup.class)
                .where("group_id IN " + values)
                .execute();
    }

    /**
     * Returns the first "name" entry whose lang matches the current language ignoring case,
     * otherwise name; a parse error is printed and also falls back to name.
     */
    public String getName() {

        if (!TextUtils.isEmpty(languages)) {

            try {
                JSONArray array = new JSONArray(languages);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);

                    if (object != null && "name".equals(object.optString("field"))
                            && UserInfo.getLanguage().equalsIgnoreCase(object.optString("lang"))) {
                        return object.optString("text");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    public static void deleteAll() {
        new Delete().from(QuestionnaireGroup.class).execute();
    }
}
