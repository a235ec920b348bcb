package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * A role of the user; role_id is the server's id, separate from the model's own row id.
 */
@Table(name = "Role")
public class Role extends Model {

    @Column(name = "role_id")
    public int roleId;

    @Column(name = "role_name")
    public String name;

    public Role() {
    }

    public Role(int roleId, String name) {
        this.roleId = roleId;
        this.name = name;
    }

    public static void deleteAll() {
        new Delete().from(Role.class).execute();
    }
}
