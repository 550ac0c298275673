/*
 * Checks that a CustomExceptionHandler writes a crash report containing the exception message into
 * the app's external MushroomovaCache folder. It also checks that the crash reaches the earlier
 * default handler exactly once, even though another CustomExceptionHandler was installed in
 * between.
 */
package io.caltatix.mushroomova.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test // two handlers set in a row (two screens): one crash is written once, then passed on once
    public void writesTraceAndPassesOn() throws Exception {
        // The report is only read back from the external files directory, so storage is marked as
        // mounted first.
        ShadowEnvironment.setExternalStorageState("mounted");
        // The default handler is global to the JVM, so it is saved here and restored in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler() {
                @Override // the earlier screen's handler, which must not run again
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // A null in the list would show that this handler ran; the assert below
                    // expects only the crash itself.
                    passed.add(null);
                    super.uncaughtException(thread, throwable);
                }
            });
            RuntimeException crash = new RuntimeException("boom-42");
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), passed);
            File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                    "MushroomovaCache").listFiles((dir, name) -> name.matches("crash_.*\\.txt"));
            assertEquals(1, files.length);
            assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("boom-42"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
