package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.app.UserInfo;

/**
 * The launcher (also opened from system notifications): shows the sign-in screen, which signs a
 * stored user straight in (offline check of the stored credentials) and opens the home screen.
 * A link the app was opened with is passed on.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, LoginActivity.class);
        if (getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        if (UserInfo.isUserLoggedIn()) {
            intent.putExtra("ralbelor.Username", UserInfo.getUsername());
            intent.putExtra("ralbelor.Password", UserInfo.getPassword());
        }
        startActivity(intent);
        finish();
    }
}
