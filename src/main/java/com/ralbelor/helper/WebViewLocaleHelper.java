package com.ralbelor.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralbelor.app.UserInfo;

import java.util.Locale;

/**
 * The first WebView made in a process loads the system's WebView resources, which resets the
 * activity's locale to the system one. This makes that first WebView early and throws it away,
 * then sets the user's language on the activity's resources again.
 */
public class WebViewLocaleHelper {
    private Activity activity;

    public WebViewLocaleHelper(Activity activity) {
        this.activity = activity;
    }

    public void implementWorkaround() {
        new WebView(activity).destroy();
        String language = UserInfo.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
