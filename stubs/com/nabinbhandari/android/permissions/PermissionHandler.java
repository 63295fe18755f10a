// A stand-in for the runtime-permissions helper library: told when every permission asked for is held.
package com.nabinbhandari.android.permissions;

/**
 * The library also has denial callbacks; this stub has none.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();
}
