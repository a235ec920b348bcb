/*
 * Plain food record whose nutrition values are kept as strings. toString shows the name, and
 * getDescription formats the values as, for example, "(120 cal | 3g prot | 20g carb | 2g fat)".
 */
package com.ralbelor.model;

public class Food {
    public int id;
    public String name;
    public String size;
    public String cal;
    public String prot;
    public String carb;
    public String fat;
    public String image;

    public String toString() {
        return name;
    }

    public String getDescription() {
        return "(" + cal + " cal | " + prot + "g prot | " + carb + "g carb | " + fat + "g fat)";
    }

}
