/*
 * Stores byte files in one named directory, either app-private or in the app's external files
 * area. Every operation first calls isStorageAvailable, which can fail only for external storage.
 * When it fails, reads and lists return null, and writes and deletes do nothing. I/O errors are
 * swallowed, so failure shows only as a null read or a missing file.
 */
package com.pridaza.bestiary.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class FileCache {
    private final boolean external;
    private final File dir;
    private final Context context;
    private final String name;

    public FileCache(String name, Context context) {
        this(name, context, false);
    }

    public FileCache(String name, Context context, boolean external) {
        // Context.getDir creates the private directory. The external one is created here only when
        // media is mounted.
        dir = external ? new File(context.getExternalFilesDir(null), name) : context.getDir(name, Context.MODE_PRIVATE);
        this.external = external;
        this.context = context;
        this.name = name;
        if ((external) && (isStorageAvailable()) && (!dir.exists())) {
            dir.mkdir();
        }
    }

    private boolean isStorageAvailable() {
        if (!external) return true;
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies each readable file by name, overwriting same-named files here. It then empties the
     * source even if some reads or writes failed.
     */
    public final void copyFrom(FileCache fileCache) {
        String[] files = fileCache.list();
        if (files != null) {
            for (String file : files) {
                byte[] buffer = fileCache.readFile(file);
                if (buffer != null) {
                    writeFile(file, buffer);
                }
            }
        }
        fileCache.clear();
    }

    public final void deleteFile(String filename) {
        if (isStorageAvailable()) {
            new File(dir, filename).delete();
        }
    }

    /**
     * Replaces any existing file; write failures are ignored.
     */
    public final void writeFile(String filename, byte[] buffer) {
        if (isStorageAvailable()) {
            File file = new File(dir, filename);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(buffer);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }


    public final void writeFile(String filename, byte[] buffer, int offset, int len) {
        if (isStorageAvailable()) {
            File file = new File(dir, filename);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(buffer, offset, len);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * null when external storage is not mounted or the directory cannot be listed.
     */
    public final String[] list() {
        if (!isStorageAvailable()) return null;
        return dir.list();
    }

    public final void clear() {
        if (isStorageAvailable()) {
            String[] files = dir.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    new File(dir, files[i]).delete();
                }
            }
        }
    }

    /**
     * Linear scan of list(); false when storage is unavailable.
     */
    public final boolean contains(String filename) {
        if (isStorageAvailable()) {
            String[] files = list();
            if (files != null) {
                for (String file : files) {
                    if (file.equals(filename)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Sizes the array with available() and fills it with one read. Returns null when storage is
     * unavailable or the file cannot be opened.
     */
    public final byte[] readFile(String filename) {
        byte[] buffer = null;
        if (!isStorageAvailable()) return buffer;
        try (FileInputStream input = new FileInputStream(new File(dir, filename))) {
            byte[] data = new byte[input.available()];
            input.read(data);
            buffer = data;
            return buffer;
        } catch (Exception e) {
            return buffer;
        }
    }
}
