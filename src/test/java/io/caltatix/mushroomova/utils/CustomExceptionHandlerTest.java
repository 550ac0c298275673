package io.caltatix.mushroomova.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test // crash written to the cache, then passed on
    public void writesTraceAndPassesOn() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
            RuntimeException crash = new RuntimeException("boom-42");
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passed[0]);
            File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                    "MushroomovaCache").listFiles((dir, name) -> name.matches("crash_.*\\.txt"));
            assertEquals(1, files.length);
            assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("boom-42"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
