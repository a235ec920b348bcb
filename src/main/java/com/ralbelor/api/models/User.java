/*
 * Gson model for a user: the surname and given_name JSON keys fill lastName and firstName, and the
 * other fields match by name.
 */
package com.ralbelor.api.models;

import com.google.gson.annotations.SerializedName;

public class User {

    public int id;

    public String username;

    @SerializedName("surname")
    public String lastName;

    @SerializedName("given_name")
    public String firstName;

    public String name;

    public String email;

    public String status;
}
