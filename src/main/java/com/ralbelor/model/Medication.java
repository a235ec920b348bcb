/*
 * Empty model class with no fields or methods.
 */
package com.ralbelor.model;

public class Medication {
}
