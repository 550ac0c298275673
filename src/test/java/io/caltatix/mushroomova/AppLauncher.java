/*
 * Boots the app the way a launcher would, inside Robolectric, with a back and a front camera and
 * the screens' permissions already granted. It then prints the visible part of the view tree, one
 * line per view with its resource id and any text. The checks on the main screen run only for a
 * default launch. A launch that names its own activity only prints, because that activity need not
 * have those views.
 */
package io.caltatix.mushroomova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.arch.lifecycle.Lifecycle;
import android.hardware.Camera;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.caltatix.mushroomova.activities.MainActivityV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app in Robolectric as a launcher would, and prints the views that show. The system
 * property launch.activity names another activity to start instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Back gets id 0 and front id 1. Permissions are granted before the activity is built, so
        // the screen can open a camera instead of stopping at a permission request.
        TestHelper.cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        TestHelper.grantPermissions();

        String name = System.getProperty("launch.activity");
        // Without the property, the manifest's launcher entry picks the activity. With it, the
        // value must be a fully qualified class name, or Class.forName below throws.
        Intent intent = name == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // Both branches meet here: the class is always read back from the intent's component.
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Driving the activity through create to visible leaves it resumed with its window
        // attached. The lifecycle and visibility asserts below rely on both.
        Activity activity = Robolectric.buildActivity(activityClass, intent).create().start().resume().visible().get();

        System.out.println("Started " + activityClass.getSimpleName() + " in " + app.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");

        // Only the default launch is known to land on MainActivityV2.
        if (name == null) {
            assertTrue(activity instanceof MainActivityV2);
            assertTrue(app instanceof MushroomovaApplication);
            assertEquals(Lifecycle.State.RESUMED, ((AppCompatActivity) activity).getLifecycle().getCurrentState());
            // Preview tools shown and edit tools gone means the main screen opened in preview
            // mode, not editing.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.lt_preview_tools).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.lt_edit_tools).getVisibility());
        }
    }

    /**
     * Walks the tree depth first and adds two spaces per level. A view that is not VISIBLE is
     * skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (NO_ID is -1) have no resource entry name, so they print an empty id
        // instead of triggering a failed lookup.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
