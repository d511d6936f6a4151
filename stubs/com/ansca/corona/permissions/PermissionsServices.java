/*
 * Stand-in for the Corona engine's com.ansca.corona.permissions.PermissionsServices, plain: the state
 * of a permission from the app's manifest and checkSelfPermission, and requests made through the
 * CoronaActivity. It keeps no "never ask again" record, so the system is always asked.
 */
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {
    private final Context context;

    public PermissionsServices(Context context) {
        this.context = context;
    }

    public PermissionState getPermissionStateFor(String permission) {
        String[] requested;
        try {
            requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            requested = null;
        }
        if (requested == null || !Arrays.asList(requested).contains(permission)) {
            return PermissionState.MISSING;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    /**
     * Always false in this stub, whatever the user chose in the system dialog; the engine's class
     * answers true for a permission the user has asked not to be asked about again.
     */
    public boolean shouldNeverAskAgain(String permission) {
        return false;
    }

    public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
        activity.requestPermissions(new String[] {settings.getPermission()}, requestCode);
    }

    public void showPermissionMissingFromManifestAlert(String permission, String message) {
        new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
                .setTitle(permission)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
