/*
 * Asks the user for whichever of a given set of permissions the app does not yet hold, and reports
 * a single boolean to a RequestPermissionsCallback. requestPermissions drops the permissions
 * already granted and reports true at once when none remain. Otherwise it marks a request as
 * pending and starts the system request from the Activity or Fragment. The host must forward its
 * onRequestPermissionsResult call here, which merges the answers, reports whether all were granted
 * and clears the pending mark. The callback and the missing permissions are kept in fields, so one
 * instance tracks one request at a time.
 */
package io.caltatix.mushroomova.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps to request any of permission groups.
 */
public class PermissionsInitializer {
    /**
     * Request code sent with the system request; a forwarded result with any other code is
     * ignored.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * True from the moment a request is sent until its result is handled. While it is set, further
     * calls send no second request.
     */
    private boolean mPermissionWasRequested = false;
    private RequestPermissionsCallback mRequestCallback;
    /**
     * Only the permissions that were still missing when the request was sent; it seeds the result
     * map below.
     */
    private String[] mRequestPermissions;

    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // A result forwarded while none of our requests is pending is dropped.
        if (mPermissionWasRequested) {
            switch (requestCode) {
                case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                    Map<String, Integer> perms = new HashMap<>();

                    // Each requested permission starts out as granted, and the system's answers
                    // then overwrite it. A permission absent from the returned arrays therefore
                    // counts as granted, and empty arrays give true.
                    for (String permission : mRequestPermissions) {
                        perms.put(permission, PackageManager.PERMISSION_GRANTED);
                    }

                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    // One denied entry makes the whole result false. For example, asking for
                    // camera and storage when only camera is granted reports false.
                    boolean stillNeedRequest = false;
                    for (Map.Entry<String, Integer> perm : perms.entrySet()) {
                        if (perm.getValue() != PackageManager.PERMISSION_GRANTED) {
                            stillNeedRequest = true;
                            break;
                        }
                    }

                    notifyCallback(!stillNeedRequest);
                    // Cleared after the callback runs, so a requestPermissions call made from
                    // inside the callback still finds the request pending and sends nothing.
                    mPermissionWasRequested = false;
                    break;
                }
            }
        }
    }

    private void notifyCallback(boolean requestResult) {
        if (mRequestCallback != null) {
            mRequestCallback.onRequestPermissionsResult(requestResult);
        }
    }

    /**
     * The callback and the missing list are replaced on every call, even while a request is
     * pending. In that case no dialog is shown, and the earlier request's result is judged against
     * the new list and goes to the new callback.
     */
    public void requestPermissions(Activity activity, @NonNull final String[] permissions, RequestPermissionsCallback requestCallback) {
        mRequestCallback = requestCallback;
        mRequestPermissions = getPermissionsForRequest(activity,permissions);
        if (mRequestPermissions.length > 0 && !mPermissionWasRequested) {
            mPermissionWasRequested = true;
            // Request the permissions that are not granted yet.
            ActivityCompat.requestPermissions(activity,
                    mRequestPermissions,
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else if (mRequestPermissions.length == 0){
            notifyCallback(true);
        }
    }

    /**
     * Same flow for a Fragment. The answer comes back through the Fragment's own
     * onRequestPermissionsResult, which must be forwarded here.
     */
    public void requestPermissions(Fragment fragment, @NonNull final String[] permissions, RequestPermissionsCallback requestCallback) {
        mRequestCallback = requestCallback;
        mRequestPermissions = getPermissionsForRequest(fragment.getContext(),permissions);
        if (mRequestPermissions.length > 0 && !mPermissionWasRequested) {
            mPermissionWasRequested = true;
            fragment.requestPermissions(mRequestPermissions,
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else if (mRequestPermissions.length == 0){
            requestCallback.onRequestPermissionsResult(true);
        }
    }

    /**
     * Keeps, in input order, only the permissions that checkSelfPermission reports as not granted.
     * A null or empty input yields an empty array, which both callers treat as everything granted.
     */
    @NonNull
    private String[] getPermissionsForRequest(Context context, @NonNull String[] permissions) {
        List<String> permissionsForRequest = new ArrayList<>();
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsForRequest.add(permission);
                }
            }
        }
        return permissionsForRequest.toArray(new String[permissionsForRequest.size()]);
    }

    /**
     * Gets true when nothing needed asking or no returned answer was a denial, and false when any
     * came back denied.
     */
    public interface RequestPermissionsCallback {
        void onRequestPermissionsResult(boolean permissionGranted);
    }

}
