/*
 * Empty abstract subclass of AppCompatActivity that adds no members or behavior.
 */
package com.ralbelor.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ActionBarActivity extends AppCompatActivity {
}
