package com.dalverex;

import android.app.Activity;
import android.content.Intent;

/**
 * Callback receiving an activity result; it returns true when it handled the result.
 */
public interface OnActivityResultListener {
    public boolean onActivityResult( Activity activity, int requestCode, int resultCode, Intent data );
}
