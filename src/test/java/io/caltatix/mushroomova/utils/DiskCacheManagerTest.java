/*
 * Exercises DiskCacheManager on mounted Robolectric external storage. It stores and reads back
 * serialized objects, lists and sets, and writes, copies and deletes raw files under the cache
 * path. File paths in the asserts are built against getCachePath, the same root the manager uses.
 */
package io.caltatix.mushroomova.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheManagerTest {

    private final DiskCacheManager mCache = new DiskCacheManager(RuntimeEnvironment.getApplication());

    @Before
    public void mount() {
        // Runs before every test; the unmounted test overrides this state afterwards.
        ShadowEnvironment.setExternalStorageState("mounted");
    }

    private File file(String path) {
        return new File(mCache.getCachePath(), path);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(file(path).toPath());
    }

    @Test // objects, lists and sets stored by key and read back
    public void storesByKey() {
        List<Integer> list = Arrays.asList(1, 2);
        mCache.saveObject("o", "text");
        mCache.saveList("l", list);
        mCache.saveSet("s", new HashSet<>(list));
        assertEquals(new HashSet<>(list), mCache.retrieveSet("s"));
        assertEquals(list, mCache.retrieveList("l"));
        // Saving a null object keeps the earlier "text", but saving a null list makes retrieveList
        // return null, as asserted below.
        mCache.saveObject("o", null);
        mCache.saveList("l", null);
        assertEquals("text", mCache.retrieveObject("o"));
        assertNull(mCache.retrieveList("l"));
        // A File value is stored but is expected back as null.
        mCache.saveObject("f", new File("x"));
        assertNull(mCache.retrieveObject("f"));
    }

    @Test // an unmounted cache fails without a crash
    public void unmounted() {
        ShadowEnvironment.setExternalStorageState("unmounted");
        assertFalse(mCache.copyCacheFile("a", "b"));
    }

    @Test // files written, copied, deleted; empty ones dropped
    public void files() throws Exception {
        byte[] data = {1, 2, 3};
        // The nested dir and sub folders do not exist beforehand; saveData returns the file it
        // wrote under the cache path.
        assertEquals(file("dir/sub/f").getPath(), mCache.saveData(data, "dir/sub/f").getPath());
        assertArrayEquals(data, read("dir/sub/f"));
        mCache.copyCacheFile("dir/sub/f", "copy");
        assertArrayEquals(data, read("copy"));
        assertTrue(mCache.stringToFile("s.txt", "hello"));
        assertEquals("hello", new String(read("s.txt")));
        assertTrue(mCache.deleteFile("copy"));
        // Deleting a directory returns false, yet the next line still expects "dir" to be gone.
        assertFalse(mCache.deleteFile("dir"));
        assertFalse(file("copy").exists() || file("dir").exists());
        // The empty file is created directly; fileOrDirExists reports it as missing and it no
        // longer exists afterwards.
        assertTrue(file("zero").createNewFile());
        assertFalse(mCache.fileOrDirExists("zero") || file("zero").exists());
        assertTrue(mCache.fileOrDirExists("s.txt"));
    }
}
