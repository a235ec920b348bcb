/*
 * Join table between users and groups, with lookups by server user id, per-user or full deletion,
 * and insertion without duplicates. The group column is named "groups", and the raw where clauses
 * use that name.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.LinkedList;
import java.util.List;

@Table(name = "UserGroup")
public class UserGroup extends Model {

 @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
 public User user;

 @Column(name = "groups")
 public Group group;

 public UserGroup() {
  super();
 }

 public UserGroup(User user, Group group) {
  super();
  this.user = user;
  this.group = group;
 }

 public static void deleteAll() {
  new Delete().from(UserGroup.class).execute();
 }

 public static void deleteByUser(User user) {
  new Delete().from(UserGroup.class).where("user = ?", user.getId()).execute();
 }

 /**
  * Unlike UserFacility.getFacilities, this returns null rather than an empty list when the user
  * has no groups, so callers must check for null.
  */
 public static List<Group> getGroups(int userId) {
  List<UserGroup> userGroups = getUserGroups(userId);
  if (userGroups != null && !userGroups.isEmpty()) {
   List<Group> groups = new LinkedList<Group>();
   for (UserGroup userGroup : userGroups) {
    groups.add(userGroup.group);
   }

   return groups;
  }

  return null;
 }

 private static List<UserGroup> getUserGroups(int userId) {
  return new Select().from(UserGroup.class).where("user = ?", User.getById(userId).getId()).execute();
 }

 private static UserGroup get(User user, Group group) {
  return new Select().from(UserGroup.class).where("user = ? AND groups = ?", user.getId(), group.getId()).executeSingle();
 }

 /**
  * Skips the save when the same user and group pair already exists.
  */
 public static void insert(User user, Group group) {
  if (get(user, group) == null) {
   UserGroup userGroup = new UserGroup(user, group);
   userGroup.save();
  }
 }
}
