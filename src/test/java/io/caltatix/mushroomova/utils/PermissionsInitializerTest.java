/*
 * Checks that PermissionsInitializer requests only the permissions not yet granted and reports
 * true to its callback only when all of them end up granted. The flow is run once from an activity
 * and once from a fragment, and each result is appended to the shared results list.
 */
package io.caltatix.mushroomova.utils;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsInitializerTest {

    /**
     * Requests made from a fragment come back to the fragment, so Asking forwards them to its own
     * initializer.
     */
    public static class Asking extends Fragment {
        final PermissionsInitializer init = new PermissionsInitializer();

        @Override
        public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
                init.onRequestPermissionsResult(code, permissions, results);
        }
    }

    @Test // asks only for missing permissions; true only if all are granted
    public void requests() {
        List<Boolean> results = new ArrayList<>();
        String[] both = {CAMERA, WRITE_EXTERNAL_STORAGE}, write = {WRITE_EXTERNAL_STORAGE};
        int[] yes = {PackageManager.PERMISSION_GRANTED}, no = {PackageManager.PERMISSION_DENIED};
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PermissionsInitializer init = new PermissionsInitializer();
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // CAMERA is already granted, so the callback gets true without a request.
        init.requestPermissions(a, new String[]{CAMERA}, results::add);
        init.requestPermissions(a, both, results::add);
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Only the missing WRITE_EXTERNAL_STORAGE is asked for; the denial below gives false.
        assertArrayEquals(write, req.requestedPermissions);
        init.onRequestPermissionsResult(req.requestCode, write, no);

        a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Asking f = new Asking();
        a.getSupportFragmentManager().beginTransaction().add(f, "f").commitNow();
        f.init.requestPermissions(f, both, results::add);
        req = shadowOf(a).getLastRequestedPermission();
        // The result is delivered to the activity, which routes it to the asking fragment by
        // request code, giving the final true.
        a.onRequestPermissionsResult(req.requestCode, write, yes);
        assertEquals(Arrays.asList(true, false, true), results);
    }
}
