package io.caltatix.mushroomova.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes files under one cache root. The root is either the app's external files dir
 * plus CACHE_DIR, or a public external directory when a type is given. I/O failures are swallowed
 * and reported as null or false.
 */
public final class DiskCacheManager {

    private Context mContext;
    private String mPublicDirectoryType;

    public DiskCacheManager(Context applicationContext) {
        this.mContext = applicationContext;
    }

    /**
     * @param publicDirectoryType values like {@link Environment#DIRECTORY_DOWNLOADS} or {@link Environment#DIRECTORY_PICTURES}
     * @see Environment#getExternalStoragePublicDirectory(String)
     */
    public DiskCacheManager(Context applicationContext, String publicDirectoryType) {
        this(applicationContext);
        mPublicDirectoryType = publicDirectoryType;
    }

    /**
     * @return true if external memory available for write / read operations
     */
    public static boolean externalMemoryAvailable() {

        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * @param context - context for fetch path
     * @return path to external storage directory or null
     */
    private String externalStorageDirectory(final Context context) {

        String result = null;

        // check in external storage
        if (externalMemoryAvailable() && context != null) {

            File path;

            // A public directory type takes precedence over the app-specific folder. An empty type
            // counts as none.
            if (!TextUtils.isEmpty(mPublicDirectoryType)) {
                path = Environment.getExternalStoragePublicDirectory(mPublicDirectoryType);
            } else {

                // get all files in external memory folder of our app
                path = context.getExternalFilesDir(null);
            }

            // getExternalFilesDir may return null when storage is not ready, and the result then
            // stays null.
            if (path != null) {
                result = path.getPath();
            }
        }

        return result;
    }

    /**
     * @return Path to the cache directory based on external storage. If it is unavailable returns null.
     */
    public String getCachePath() {
        String externalStorage = externalStorageDirectory(mContext);
        // CACHE_DIR is appended only for the app-specific folder; a public directory is used as
        // is. For example, <files> becomes <files>/MushroomovaCache, while DIRECTORY_PICTURES
        // gives the Pictures dir itself.
        return externalStorage != null
                ? externalStorage + (TextUtils.isEmpty(mPublicDirectoryType) ? File.separator + Constants.CACHE_DIR : "")
                : null;
    }

    /**
     * @param path - path to file inside cache directory. Return full path to file in cache or null if cache dir inaccessible.
     */
    public String getPathInCache(String path) {

        String cachePath = getCachePath();
        // path is joined unchanged, so a leading separator doubles it: "/key" becomes
        // "<cache>//key". java.io.File collapses the doubled separator.
        if (cachePath != null && cachePath.length() > 0) {
            cachePath += File.separator + path;
        } else {
            cachePath = null;
        }
        return cachePath;
    }

    /**
     * Return File instance with path provided by param.
     * Folders on the path are created with {@link #prepareDirInCache(String)}.
     */
    public File getCacheFile(String path) {

        File file = null;
        try {
            String resultPath = getPathInCache(path);
            // The File is returned only after its parent folders are prepared. The file itself is
            // not created here.
            if (resultPath != null && prepareDirInCache(resultPath)) {
                file = new File(resultPath);
            }
        } catch (Exception ignored) {
        }

        return file;
    }

    /**
     * Method used for saving bitmap into cache file.
     *
     * @param bmp               - bitmap for saving
     * @param path              - path to file in cache, if it does not exist will create
     * @param refreshGallery    - if true then refresh gallery after saving images
     * @return uri to saved image
     */
    public Uri saveBitmap(Bitmap bmp, String path, boolean refreshGallery) {
        // The saved file is both scanned and announced by broadcast, so gallery apps pick it up.
        Uri uri = saveBitmap(bmp, path);
        if (uri != null && refreshGallery) {
            // refresh gallery after saving images
            MediaScannerConnection.scanFile(mContext, new String[]{uri.getPath()}, null, null);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            mContext.sendBroadcast(mediaScanIntent);
        }
        return uri;
    }

    /**
     * Method used for saving bitmap into cache file.
     *
     * @param bmp  - bitmap for saving
     * @param path - path to file in cache, if it does not exist will create
     * @return uri to saved image
     */
    public Uri saveBitmap(Bitmap bmp, String path) {
        Uri uri = null;
        if (bmp != null) {
            try {
                File f = getCacheFile(path);
                if (f != null) {
                    // The old file is removed first. A failed delete does not matter, since
                    // FileOutputStream truncates by default.
                    if (f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        // Always JPEG at quality 100, whatever extension path has.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    uri = Uri.fromFile(f);
                }
            } catch (IOException e) {
                //
            }
        }
        return uri;
    }

    /**
     * Save bytes of data into file
     *
     * @param data           - array of bytes with data
     * @param path           - path to save image into, e.g. /cat1.png
     * @param refreshGallery - if true then refresh gallery after saving images
     * @return Uri - path to saved data. if data files cannot be saved function return null
     */
    public Uri saveData(byte[] data, String path, boolean refreshGallery) {
        Uri uri = saveData(data, path);
        if (uri != null && refreshGallery) {
            // refresh gallery after saving images
            MediaScannerConnection.scanFile(mContext, new String[]{uri.getPath()}, null, null);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            mContext.sendBroadcast(mediaScanIntent);
        }
        return uri;
    }

    /**
     * Save bytes of data into file
     *
     * @param data - array of bytes with data
     * @param path - path to save image into, e.g. /cat1.png
     * @return Uri - path to saved data. if data files cannot be saved function return null
     */
    public Uri saveData(byte[] data, String path) {
        Uri uri = null;
        try {
            // Null or empty data returns null without touching the cache.
            if (data != null && data.length > 0) {
                File f = getCacheFile(path);
                if (f != null) {
                    if (f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(data);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    uri = Uri.fromFile(f);
                }
            }
        } catch (IOException e) {
            //
        }
        return uri;
    }

    /**
     * This method used for checking if folder exist in cache and if not then create it
     *
     * @param targetPath - full path to a file in cache; the folders before the file name are created.
     * @return false if the cache directory cannot be used and the app needs to handle this situation.
     * @throws IOException
     */
    public boolean prepareDirInCache(String targetPath) throws IOException {
        boolean correctInitialization = false;

        try {
            String storageDir = getCachePath();

            if (TextUtils.isEmpty(storageDir)) {
                correctInitialization = false;
            } else {
                // check external memory
                File path = new File(storageDir);

                if (!path.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    path.mkdirs();
                }

                // create folder if needed
                if (targetPath != null && targetPath.length() > 0 && targetPath.length() > storageDir.length()) {

                    // find full path to folder (without file name)
                    String folder = "";
                    int position = targetPath.lastIndexOf(File.separator);
                    // Only a separator beyond the one right after the root marks a subfolder. A
                    // file directly in the root, including the "<cache>//key" form, leaves folder
                    // empty.
                    if (position > (storageDir.length() + File.separator.length())) {
                        folder = targetPath.substring(storageDir.length() + File.separator.length(), position);
                    }

                    // if path to folder already exist
                    // do nothing
                    if (!new File(storageDir + File.separator + folder).exists()) {
                        // Recursive directory creation
                        String[] dirs = folder.split(File.separator);
                        String rootPath = storageDir;
                        for (String dir : dirs) {
                            rootPath += File.separator + dir;
                            File tempFolder = new File(rootPath);
                            if (!tempFolder.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                tempFolder.mkdirs();
                            }
                        }
                    }
                }
                // Reached even if mkdirs failed, so true means the root path is known, not that
                // every folder exists.
                correctInitialization = true;
            }
        } catch (Exception e) {
            //ignore
        }

        return correctInitialization;
    }

    /**
     * @param cachePath - path inside cache folder
     * @param string    - string for writing into file
     * @return true if success
     */
    public boolean stringToFile(String cachePath, String string) {

        boolean result = false;
        try {
            // result stays false when the cache is unavailable and nothing is written.
            if (prepareDirInCache(cachePath)) {
                File outputFile = getCacheFile(cachePath);
                if (outputFile != null) {
                    BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
                    try {
                        out.write(string);
                    } finally {
                        out.close();
                    }
                    result = true;
                }
            }
        } catch (IOException e) {
            // nothing to do.
        }

        return result;
    }

    /**
     * Deletes file or directory from cache.
     *
     * @return true if a file was deleted. Always false for a directory.
     */
    public boolean deleteFile(String path) {
        return deleteFile(getCacheFile(path));
    }

    /**
     * Delete file or directory with its content.
     *
     * @return true if a file was deleted. Always false for a directory.
     */
    public boolean deleteFile(File file) {
        // Only deleting a plain file sets this to true, and delete()'s own result is ignored.
        // Directories always give false.
        boolean fileDeleted = false;
        try {
            if (file != null) {
                if (file.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    fileDeleted = true;
                } else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
        } catch (Exception e) {

        }

        return fileDeleted;
    }

    public void deleteDirectory(File directory) {

        // Children are emptied first, because File.delete fails on a non-empty directory.
        if (directory != null && directory.isDirectory() && directory.exists()) {
            File[] c = directory.listFiles();
            for (File file : c) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }

            //noinspection ResultOfMethodCallIgnored
            directory.delete();
        }
    }

    /**
     * Copy file inside cache directory.
     *
     * @return true if the file was copied, false if the cache is unavailable or the copy failed
     */
    public boolean copyCacheFile(String srcPath, String destPath) {
        try {
            File sourcefile = getCacheFile(srcPath);
            File destinationfile = getCacheFile(destPath);
            if (sourcefile == null || destinationfile == null) {
                return false;
            }

            InputStream inStream = new FileInputStream(sourcefile);
            try {
                // append is false, so the destination is overwritten. The copy runs in 1 KB chunks
                // until read returns -1.
                OutputStream outStream = new FileOutputStream(destinationfile, false);
                try {
                    byte[] buffer = new byte[1024];
                    int length;

                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                } finally {
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
            return true;

        } catch (IOException e) {
            // nothing to do.
        }
        return false;
    }

    /**
     * Checks if file or cache dir exists.
     *
     * @return true if cache dir or file present. True for directory.
     */
    public boolean fileOrDirExists(String path) {
        boolean result = false;
        try {
            File file = getCacheFile(path);
            if (file != null && file.exists()) {
                if (file.isFile()) {
                    // A zero-length file is treated as corrupt: it is deleted and reported as
                    // missing.
                    if (file.length() > 0) {
                        result = true;
                    } else {
                        // file with length 0 corrupted.
                        // remove it from cache and return false.
                        file.delete();
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
            // nothing to do.
        }

        return result;
    }

    /**
     * Serialize object
     * @return true on successful serialization, or for a null object if its file was deleted. false if it cant be properly serialized.
     */
    public boolean serializeObject(Object obj, String fileFullPath) {
        try {
            if (prepareDirInCache(fileFullPath)) {
                File outputFile = getCacheFile(fileFullPath);
                if (outputFile != null) {
                    if (obj != null) {
                        // obj and everything it references must be Serializable; otherwise
                        // writeObject throws and false is returned.
                        FileOutputStream fileOut = new FileOutputStream(outputFile);
                        try {
                            ObjectOutputStream out = new ObjectOutputStream(fileOut);
                            out.writeObject(obj);
                            out.flush();
                        } finally {
                            fileOut.close();
                        }
                        return true;
                    }
                    else
                    {
                        // A null obj removes the stored file. A missing file makes delete() return
                        // false.
                        return outputFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            // nothing to do.
        }
        return false;
    }

    @Nullable
    public Object deserializeObject(String fileFullPath) {
        Object obj = null;
        try {
            File f = getCacheFile(fileFullPath);
            if (f != null) {
                FileInputStream in = new FileInputStream(f);
                try {
                    // The file may lie on shared storage, where other apps can replace it, so only
                    // classes of java.lang, java.util and this app are read back.
                    ObjectInputStream ois = new ObjectInputStream(in) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Arrays are checked by their element ("[Ljava.lang.String;"); primitive
                            // arrays ("[B") pass.
                            String name = desc.getName().replaceFirst("^\\[+L?", "");
                            if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                                    && !name.startsWith("io.caltatix.mushroomova.")) {
                                throw new InvalidClassException(name, "not a cached type");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    obj = ois.readObject();
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // nothing to do.
        }

        return obj;
    }

    /**
     * gets {@link Object} instance based on key param
     * @param key deserialize object of a given key
     */
    @Nullable
    public <T>T retrieveObject(String key){
        // Keys map to "<cache>/" + key. The cast is unchecked, so a wrong T fails only where the
        // caller uses the value.
        return (T)deserializeObject(File.separator + key);
    }

    /**
     * save serialized object with specific key
     * @param key key to save object based on
     * @param object instance of a data object
     */
    public void saveObject(String key,Object object){
        // A null object leaves the earlier file in place, unlike saveList and saveSet, which
        // delete it for null.
        if(object != null) {
            serializeObject(object, File.separator + key);
        }
    }

    /**
     * saves array list into key
     * @param key key to save list based on
     * @param list data list
     */
    public <T>void saveList(String key,List<T> list){
        // The list must be Serializable, for example ArrayList.
        serializeObject(list,File.separator + key);
    }

    /**
     * saves set into key
     * @param key key to save set based on
     * @param set data set
     */
    public <T>void saveSet(String key,Set<T> set){
        serializeObject(set,File.separator + key);
    }

    /**
     * gets {@link List} instance based on key param
     * @param key deserialize object of a given key
     */
    @Nullable
    public <T>List<T> retrieveList(String key){
        return retrieveObject(key);
    }


    /**
     * gets {@link Set} instance based on key param
     * @param key deserialize object of a given key
     */
    @Nullable
    public <T>Set<T> retrieveSet(String key){
        return retrieveObject(key);
    }
}
