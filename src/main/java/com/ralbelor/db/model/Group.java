package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * A group the user belongs to; group_id is the server's id, separate from the model's own row
 * id. Questionnaires are shown by group (QuestionnaireGroup, ProcedureModel).
 */
@Table(name = "Groups")
public class Group extends Model {

    @Column(name = "group_id")
    public int groupId;

    @Column(name = "group_name")
    public String name;

    public Group() {
    }

    public Group(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    /**
     * Insert only if absent. An existing row is returned with its name updated (not saved).
     */
    public static Group insertGroup(int groupId, String name) {
        Group group = new Select().from(Group.class).where("group_id = ?", groupId).executeSingle();
        if (group == null) {
            group = new Group(groupId, name);
            group.save();
        } else {
            group.name = name;
        }
        return group;
    }

    public static void deleteAll() {
        new Delete().from(Group.class).execute();
    }
}
