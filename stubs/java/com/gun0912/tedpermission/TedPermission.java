// Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry here serves.
// Written from the app's calls only: TedPermission.with(context).setPermissionListener(…)
// .setPermissions(…).setDeniedMessage(…).check().
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Checks runtime permissions and asks for the missing ones.
 *
 * <p>{@link Builder#check()} reports {@code onPermissionGranted()} at once when every permission
 * is already granted. Otherwise, when the context is an activity with an
 * {@link ActivityResultRegistry} (any androidx ComponentActivity, so AppCompatActivity too), it
 * asks the user through that registry and reports the outcome when the answer comes back. Any
 * other context cannot ask, so it reports the missing permissions as denied. A denial shows the
 * denied message, if one was set, as a toast before {@code onPermissionDenied}.
 */
public final class TedPermission {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];
        @StringRes
        private int deniedMessage;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions == null ? new String[0] : permissions.clone();
            return this;
        }

        public Builder setDeniedMessage(@StringRes int deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public void check() {
            if (denied().isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            Activity activity = findActivity(context);
            if (!(activity instanceof ActivityResultRegistryOwner)) {
                report();
                return;
            }
            ActivityResultRegistry registry =
                    ((ActivityResultRegistryOwner) activity).getActivityResultRegistry();
            String key = "TedPermission#" + NEXT_KEY.incrementAndGet();
            // A keyed registration is not tied to a lifecycle, so it may be made at any time; it
            // is dropped again once the answer arrives.
            AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
            launcher.set(registry.register(key,
                    new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                        launcher.get().unregister();
                        report();
                    }));
            launcher.get().launch(permissions);
        }

        /** Tells the listener the state now, asking nothing. */
        private void report() {
            List<String> denied = denied();
            if (denied.isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            if (deniedMessage != 0) {
                Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                listener.onPermissionDenied(denied);
            }
        }

        private List<String> denied() {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            return denied;
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}
