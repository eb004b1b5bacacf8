package ir.renbetix.app;

import android.content.Intent;

import plugin.PermissionRequest;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Must match the request code used to launch the VPN consent activity, or the result goes to
     * the superclass.
     */
    private static final int VPN_PERMISSION_REQUEST = 3873;

    public PermissionRequest pendingVpnRequest;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_PERMISSION_REQUEST) {
            PermissionRequest request = this.pendingVpnRequest;
            if (request != null) {
                // -1 is Activity.RESULT_OK, so only approval completes the request with true; a
                // cancel gives false.
                request.complete(resultCode == -1);
            }
            // Cleared after each result so that a later result cannot complete the same request
            // again.
            this.pendingVpnRequest = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
