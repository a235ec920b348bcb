/*
 * Links users to facilities through a join table and reads or edits those links. Rows are matched
 * by the ActiveAndroid row ids of User and Facility. Callers pass a server user id, which
 * getUserFacilities turns into the local row id through User.getById, and insert adds each pair
 * only once.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.LinkedList;
import java.util.List;

@Table(name = "UserFacility")
public class UserFacility extends Model {

 @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
 public User user;

 @Column(name = "facility")
 public Facility facility;

 public UserFacility() {
  super();
 }

 public UserFacility(User user, Facility facility) {
  super();
  this.user = user;
  this.facility = facility;
 }

 /**
  * Returns an empty list, never null, when the user has no facilities.
  */
 public static List<Facility> getFacilities(int userId) {
  List<UserFacility> userFacilities = getUserFacilities(userId);
  List<Facility> facilities = new LinkedList<Facility>();
  if (userFacilities != null) {
   for (UserFacility userFacility : userFacilities) {
    facilities.add(userFacility.facility);
   }
  }

  return facilities;
 }

 private static List<UserFacility> getUserFacilities(int userId) {
  return new Select().from(UserFacility.class).where("user = ?", User.getById(userId).getId()).execute();
 }

 public static void deleteAll() {
  new Delete().from(UserFacility.class).execute();
 }

 public static void deleteByUser(User user) {
  new Delete().from(UserFacility.class).where("user = ?", user.getId()).execute();
 }

 private static UserFacility get(User user, Facility facility) {
  return new Select().from(UserFacility.class).where("user = ? AND facility = ?", user.getId(), facility.getId()).executeSingle();
 }

 /**
  * Checks for an existing pair first, so repeated calls leave a single link row.
  */
 public static void insert(User user, Facility facility) {
  if (get(user, facility) == null) {
   UserFacility userFacility = new UserFacility(user, facility);
   userFacility.save();
  }
 }
}
