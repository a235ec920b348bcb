// Stand-in for TedPermission 2.x (gun0912.ted:tedpermission), which no registry here serves.
// Written from the app's calls only.
package com.gun0912.tedpermission;

import java.util.List;

/** Told the outcome of a {@link TedPermission} check. */
public interface PermissionListener {

    /** Every listed permission is granted. */
    void onPermissionGranted();

    /** At least one listed permission is not granted; the list holds those, in the order asked. */
    void onPermissionDenied(List<String> deniedPermissions);
}
