/*
 * Callback contract for receiving a new Intent and returning a boolean.
 */
package com.dalverex;

import android.content.Intent;

public interface OnNewIntentListener {
    public boolean onNewIntent( Intent intent );
}
