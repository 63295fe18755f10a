// A stand-in for the runtime-permissions helper library: checks the permissions, calls onGranted when
// all are held, otherwise asks the activity for the missing ones.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    private static final int REQUEST_CODE = 6739;

    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
        } else {
            // Unlike the library, the handler is not called once the user answers.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    // Settings for the denied case, which this stand-in leaves to the platform's own prompt.
    public static class Options {

        public Options sendDontAskAgainToSettings(boolean send) {
            return this;
        }

        public Options setSettingsDialogMessage(String message) {
            return this;
        }
    }
}
