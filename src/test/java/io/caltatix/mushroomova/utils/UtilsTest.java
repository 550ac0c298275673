/*
 * Tests two Utils helpers: equalBundles, compared by keys and values down through nested bundles,
 * and timeFormat with the app's date-time pattern.
 */
package io.caltatix.mushroomova.utils;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static io.caltatix.mushroomova.utils.Utils.equalBundles;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static Bundle b(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    private static Bundle nested(Bundle inner) {
        Bundle b = new Bundle();
        b.putBundle("n", inner);
        return b;
    }

    @Test // bundles compared by keys and values, nested too
    public void equalBundlesCases() {
        // Two nulls count as equal, while one null against a bundle does not.
        assertTrue(equalBundles(null, null));
        assertFalse(equalBundles(b("k", "a"), null));
        assertTrue(equalBundles(b("k", "a"), b("k", "a")));
        assertFalse(equalBundles(b("k", "a"), b("k", "b")));
        // Same value under a different key makes the bundles unequal.
        assertFalse(equalBundles(b("k", "a"), b("j", "a")));
        assertTrue(equalBundles(nested(b("k", "a")), nested(b("k", "a"))));
        assertFalse(equalBundles(nested(b("k", "a")), nested(b("k", "b"))));
    }

    @Test // the date-time pattern ends in milliseconds
    public void dateTimeFormat() {
        // 65123 ms is 65 seconds plus 123 ms, so the seconds read 05 and the fraction 123.
        assertTrue(Utils.timeFormat(65123, Constants.DATE_TIME_FORMAT).endsWith(":05.123Z"));
    }
}
