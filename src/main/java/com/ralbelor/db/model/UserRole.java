/*
 * Join table between users and roles, with per-user role lookups, deletion, and insertion without
 * duplicates. Links are matched by the ActiveAndroid row ids of User and Role, and lookups take a
 * server user id.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.LinkedList;
import java.util.List;

@Table(name = "UserRole")
public class UserRole extends Model {

 @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
 public User user;

 @Column(name = "role")
 public Role role;

 public UserRole() {
  super();
 }

 public UserRole(User user, Role role) {
  super();
  this.user = user;
  this.role = role;
 }

 /**
  * Falls back to the user's first role when none has the requested roleId, so with roles 3 and 5 a
  * request for 7 returns role 3. Returns null only when the user has no roles.
  */
 public static Role getRole(int userId, int roleId) {
  List<Role> roles = getRoles(userId);
  if (roles != null && !roles.isEmpty()) {
   for (Role role : roles) {
    if (role.roleId == roleId)
     return role;
   }

   return roles.get(0);
  }
  return null;
 }

 /**
  * Returns null rather than an empty list when the user has no roles.
  */
 public static List<Role> getRoles(int userId) {
  List<UserRole> userRoles = getUserRoles(userId);
  if (userRoles != null && !userRoles.isEmpty()) {
   List<Role> roles = new LinkedList<Role>();
   for (UserRole userRole : userRoles) {
    roles.add(userRole.role);
   }

   return roles;
  }

  return null;
 }

 private static List<UserRole> getUserRoles(int userId) {
  return new Select().from(UserRole.class).where("user = ?", User.getById(userId).getId()).execute();
 }

 public static void deleteAll() {
  new Delete().from(UserRole.class).execute();
 }

 public static void deleteByUser(User user) {
  new Delete().from(UserRole.class).where("user = ?", user.getId()).execute();
 }

 private static UserRole get(User user, Role role) {
  return new Select().from(UserRole.class).where("user = ? AND role = ?", user.getId(), role.getId()).executeSingle();
 }

 /**
  * Saves a new link only when get finds no row for this user and role.
  */
 public static void insert(User user, Role role) {
  if (get(user, role) == null) {
   UserRole userRole = new UserRole(user, role);
   userRole.save();
  }
 }
}
