/*
 * Runs animation scripts on LuaJ. openScript loads a script from the asset packs into a fresh
 * Globals stored in a static handle table, and the public methods forward to private helpers that
 * look that state up by handle and call the script's functions. The helpers return 0 or -1 and
 * keep the exception text in a static lastError that all instances share. require inside a script
 * goes through luarequire, which finds modules in the packs or starts downloads with callback
 * objects. callAnims first runs any function names queued in pendingCalls. close frees the state
 * and resets the packs, and finalize calls close.
 */
package com.pridaza.bestiary.anim;

import android.content.Context;

import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.BufferSlice;
import com.pridaza.bestiary.helpers.Downloader;
import com.pridaza.bestiary.helpers.PackedAssets;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/*
 * Scripts run on LuaJ; Java arrays are indexed from 1 there and writes reach Java. A script sees:
 * - require(name [, pack]): name.lua from its packs (nil while an "http..." pack or module still
 *   downloads; callback_<name>() or error_<name>() follows); device {id, first, second}
 *   (setUUID); after its description: anims (name -> index), nodes (index + 1 -> name), cells
 *   (cells[layer + 1][frame + 1] is that cell's uv offset) and sizes (4 floats a cell).
 * - it defines json(base), its description as JSON text; the setup function luaopen names, called
 *   as setup(extra, options, enabled); frame(f), each frame, with f.times, order, cell, flags,
 *   color, scene, out, paths, matrix, last, kind, shared (the frame's arrays) and f.start, f.now
 *   (nanoseconds); and, if it likes, copy(from, to), an anim's pose copied to another.
 */

/**
 * Wraps a Lua state handle; -1 means no state, and every call is skipped and reported as failed
 * in that case.
 */
public class Lua {
    /**
     * Primary pack for scripts and modules; close resets it and sets it to null.
     */
    PackedAssets assets;
    private int loadCount = 0;
    private Downloader downloader;
    String groupName;
    String basePath;
    protected boolean released = false;
    /**
     * Key into states; -1 while no state is open.
     */
    int handle = -1;
    /**
     * Path passed to the last openScript, used as the chunk name when the script is loaded.
     */
    String lastName = "";
    /**
     * Static, so openScript's free-and-reopen and close are serialized across every Lua object.
     */
    private static Object lock = new Object();
    /**
     * URL pack name mapped to its child PackedAssets, so each "http" pack starts only one
     * download.
     */
    final Dictionary remoteAssets;
    /**
     * Module bytes looked up by full module name for names starting with "remote".
     */
    final Dictionary remoteBytes;
    /**
     * Function names that the next callAnims runs, with no arguments, before the frame call and
     * then clears.
     */
    final List pendingCalls;
    /**
     * Handle mapped to Globals, shared by all instances.
     */
    private static final Hashtable states = new Hashtable();
    /**
     * Incremented before use under the states lock, so the first handle is 1 and no issued handle
     * is -1.
     */
    private static int lastHandle = 0;
    private static String lastError = "";
    /**
     * Copied into the device table of each state when it is created; setUUID does not change
     * states already open.
     */
    private static int deviceId;
    private static boolean deviceFirst;
    private static boolean deviceSecond;

    public Lua(PackedAssets assets, Downloader downloader, String basePath) {
        this.downloader = downloader;
        this.assets = assets;
        this.basePath = basePath;
        this.remoteAssets = new Hashtable();
        this.remoteBytes = new Hashtable();
        this.pendingCalls = new ArrayList();
    }

    /**
     * An unknown or freed handle gives null; in call and luacall the NullPointerException this
     * causes is a RuntimeException, so it is caught and reported as a failure.
     */
    private static Globals state(int handle) {
        return (Globals) states.get(handle);
    }

    // Calls the script's function name, if it has one; 0, or -1 with the error kept.
    private static int call(int handle, String name, LuaValue... args) {
        try {
            LuaValue function = state(handle).get(name);
            // A missing function is not an error, so a script can leave out optional functions
            // such as copy.
            if (!function.isnil()) {
                function.invoke(args);
            }
            return 0;
        } catch (RuntimeException e) {
            lastError = e.toString();
            return -1;
        }
    }

    /**
     * Builds the table f passed to frame(f). arrays[i] is bound to names[i], so the names differ
     * from the Java parameters: times appears as f.cell, flags as f.paths and scalings as
     * f.matrix. Each of the twelve arrays is coerced, not copied into a Lua table.
     */
    private int CallAnims(int handle, long[] timerData, int[] callCounts, int[] times, int[] transposeIndex, int[] numberList, float[] locations, float[] rotations, int[] flags, float[] scalings, long startTime, long topTime, int[] frameNumbers, int[] colorsRgb, float[] colorsHsv) {
        LuaTable frame = new LuaTable();
        Object[] arrays = { timerData, callCounts, times, transposeIndex, numberList, locations, rotations, flags, scalings, frameNumbers, colorsRgb, colorsHsv };
        String[] names = { "times", "order", "cell", "flags", "color", "scene", "out", "paths", "matrix", "last", "kind", "shared" };
        for (int i = 0; i < names.length; i++) {
            frame.set(names[i], CoerceJavaToLua.coerce(arrays[i]));
        }
        frame.set("start", startTime);
        frame.set("now", topTime);
        return call(handle, "frame", frame);
    }

    private static int CopyTransformations(int handle, int from, int to) {
        return call(handle, "copy", LuaValue.valueOf(from), LuaValue.valueOf(to));
    }

    // Ends a frame's shared records.
    public static int PrepareBroadcast(float[] values) {
        // Zeroes only the first two entries, so values needs a length of at least 2; always
        // returns 0.
        values[0] = 0.0f;
        values[1] = 0.0f;
        return 0;
    }

    public static int setUUID(int id, boolean first, boolean second) {
        deviceId = id;
        deviceFirst = first;
        deviceSecond = second;
        return 0;
    }

    /**
     * names[i] maps to numbers[i], so numbers must be at least as long as names; extras is bound
     * whole as nodes.
     */
    private int SetAnimFnNums(int handle, String[] names, int[] numbers, String[] extras) {
        LuaTable anims = new LuaTable();
        for (int i = 0; i < names.length; i++) {
            anims.set(names[i], numbers[i]);
        }
        state(handle).set("anims", anims);
        state(handle).set("nodes", CoerceJavaToLua.coerce(extras));
        return 0;
    }

    /**
     * Replaces any cells and sizes set earlier in that state.
     */
    private static int SetPlanestexIJ2UVoffset(int handle, int[][] planes, float[] offsets) {
        state(handle).set("cells", CoerceJavaToLua.coerce(planes));
        state(handle).set("sizes", CoerceJavaToLua.coerce(offsets));
        return 0;
    }

    /**
     * Only drops the Globals from the table; later calls with this handle find null.
     */
    private static int Free(int handle) {
        states.remove(handle);
        return 0;
    }

    /**
     * Runs the script in a new state, then its setup function module, if named; the new handle,
     * or -1.
     */
    private int luaopen(byte[] data, int offset, int length, int options, String module, String extra, boolean enabled) {
        final Globals globals = new Globals();
        // Only the base, package, bit32, table, string and math libraries are loaded here; no io
        // or os library is installed.
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        // LoadState and LuaC let globals.load accept both source text and precompiled chunks, as
        // the "bt" mode asks.
        LoadState.install(globals);
        LuaC.install(globals);
        // range receives the module's offset and length inside the returned array. The module
        // chunk runs at once, and its return value is what require returns.
        globals.set("require", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue name, LuaValue pack) {
                int[] range = new int[2];
                byte[] bytes = luarequire(name.checkjstring(), pack.optjstring(null), range);
                return bytes == null ? NIL : globals.load(new ByteArrayInputStream(bytes, range[0], range[1]), name.tojstring(), "bt", globals).call();
            }
        });
        LuaTable device = new LuaTable();
        device.set("id", deviceId);
        device.set("first", LuaValue.valueOf(deviceFirst));
        device.set("second", LuaValue.valueOf(deviceSecond));
        globals.set("device", device);
        try {
            globals.load(new ByteArrayInputStream(data, offset, length), lastName, "bt", globals).call();
            if (module != null) {
                // module names a global function; if it is missing, calling nil throws, and the
                // open fails with -1.
                globals.get(module).call(extra == null ? LuaValue.NIL : LuaValue.valueOf(extra), LuaValue.valueOf(options), LuaValue.valueOf(enabled));
            }
        } catch (RuntimeException e) {
            lastError = e.toString();
            return -1;
        }
        // A handle is issued only after a clean run; a state whose script or setup throws is
        // dropped without an entry.
        synchronized (states) {
            states.put(++lastHandle, globals);
            return lastHandle;
        }
    }

    /**
     * With call null, the script's description for json; else runs the function call. Null on
     * failure.
     */
    private String luacall(int handle, String call, String json) {
        try {
            // With call null, json is called with json (nil when null). A nil result gives null
            // for json but "" for a named call, so a nil result counts as a failure only for json.
            LuaValue result = call == null ? state(handle).get("json").call(json == null ? LuaValue.NIL : LuaValue.valueOf(json)) : state(handle).get(call).call();
            return result.isnil() ? (call == null ? null : "") : result.tojstring();
        } catch (RuntimeException e) {
            lastError = e.toString();
            return null;
        }
    }

    private static String lualasterror() {
        return lastError;
    }

    /**
     * released makes a second call do nothing. The static lock keeps close from running between
     * openScript's free and its reopen.
     */
    public final void close() {
        synchronized(lock) {
            if(!this.released) {
                if(this.handle != -1) {
                    Free(this.handle);
                }

                this.handle = -1;
                this.released = true;
                if(this.assets != null) {
                    this.assets.reset();
                    this.assets = null;
                }
            }

        }
    }

    /**
     * Runs the script's copy(from, to); with no state, nothing is called.
     */
    public final void copyTransforms(int from, int to) {
        if(this.handle != -1) {
            from = CopyTransformations(this.handle, from, to);
        } else {
            from = -1;
        }

        if(from != 0) {
            lualasterror();
        }

    }

    public final void callAnims(long[] timerData, int[] callCounts, int[] times, int[] transposeIndex, int[] numberList, float[] locations, float[] rotations, int[] flags, float[] scalings, int[] frameNumbers, int[] colorsRgb, float[] colorsHsv, long startTime, long topTime) {
        // The unlocked size check skips locking when nothing is queued, and it is repeated inside
        // the lock because the list can change before the lock is taken.
        if(this.pendingCalls != null && this.pendingCalls.size() > 0) {
            synchronized(this.pendingCalls) {
                if(this.pendingCalls.size() > 0) {
                    for(int i = 0; i < this.pendingCalls.size(); ++i) {
                        // With no state, the queued names are not run, but they are still cleared
                        // below.
                        if(this.handle != -1) {
                            this.luacall(this.handle, (String)this.pendingCalls.get(i), null);
                        }
                    }

                    this.pendingCalls.clear();
                }
            }
        }

        int status;
        if(this.handle != -1) {
            // The public method takes startTime and topTime last, while CallAnims takes them
            // before frameNumbers.
            status = this.CallAnims(this.handle, timerData, callCounts, times, transposeIndex, numberList, locations, rotations, flags, scalings, startTime, topTime, frameNumbers, colorsRgb, colorsHsv);
        } else {
            status = -1;
        }

        if(status != 0) {
            lualasterror();
        }

    }

    public final void setAnimFnNums(String[] names, int[] numbers, String[] extras) {
        int status;
        if(this.handle != -1) {
            status = this.SetAnimFnNums(this.handle, names, numbers, extras);
        } else {
            status = -1;
        }

        if(status != 0) {
            lualasterror();
        }

    }

    public final void setPlanestexIJ2UVoffset(int[][] planes, float[] offsets) {
        int status;
        if(this.handle != -1) {
            status = SetPlanestexIJ2UVoffset(this.handle, planes, offsets);
        } else {
            status = -1;
        }

        if(status != 0) {
            lualasterror();
        }

    }

    /**
     * Returns true only when the script and, if one is named, its setup function ran without
     * error. module loses a trailing ".lua", e.g. "setup.lua" becomes "setup". groupName becomes
     * the text before the first slash, e.g. "pack/main.lua" gives "pack", or null when there is no
     * slash.
     */
    public final boolean openScript(String path, String module, String extra, int options, boolean enabled) {
        this.lastName = path;
        if(module != null && module.endsWith(".lua")) {
            module = module.substring(0, module.length() - 4);
        }

        int slash = path.indexOf("/");
        if(slash != -1) {
            this.groupName = path.substring(0, slash);
        } else {
            this.groupName = null;
        }

        BufferSlice slice = this.assets.findFile(path);
        boolean opened = false;
        if(slice != null) {
            synchronized(lock) {
                // A second open frees the state of the first.
                if(this.handle != -1) {
                    Free(this.handle);
                }
                this.handle = this.luaopen(slice.data, slice.offset, slice.length, options, module, extra, enabled);
            }

            if(this.handle == -1) {
                lualasterror();
            } else {
                opened = true;
            }
        } else {
            // A missing file leaves handle at -1, so later calls fail until another open succeeds.
            this.handle = -1;
        }

        return opened;
    }

    /**
     * The argument is passed to the script's json function as its base value, not called by name,
     * and the returned text is parsed with BuffHelper.jsonparse; the result is 0 when there is no
     * state or the call fails.
     */
    public final int callJsonFunction(String function) {
        String result = null;
        if(this.handle != -1) {
            result = this.luacall(this.handle, null, function);
        }

        int value;
        if(result == null) {
            lualasterror();
            value = 0;
        } else {
            value = BuffHelper.jsonparse(result);
        }

        return value;
    }

    public Context getContext() {
        return this.assets.getContext();
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Resolves a script's require. First, an optional pack source is handled: a missing "http"
     * pack starts one child download and returns null at once, and any other missing pack is
     * created as a child and added with addParent. Then the name picks the route: "remote" names
     * come from remoteBytes, "http" names start a download and return null, and any other name is
     * read as name.lua from the packs.
     */
    public byte[] luarequire(String name, String source, int[] range) {
        byte[] bytes = null;
        if(source != null) {
            // The length check needs more than the bare "http" prefix before a source counts as a
            // URL pack.
            if(source.length() > 4 && source.startsWith("http")) {
                // A URL pack that is already present falls through to the name lookup below.
                if(!this.assets.hasFile(source)) {
                    if(this.remoteAssets.get(source) == null) {
                        LuaByteCallback byteCallback = new LuaByteCallback(this, source);
                        LuaErrorCallback errorCallback = new LuaErrorCallback(this, source);
                        PackedAssets child = this.assets.createChild(source, byteCallback, errorCallback);
                        this.remoteAssets.put(source, child);
                    }
                    return bytes;
                }
            } else if(!this.assets.hasFile(source)) {
                PackedAssets child = this.assets.createChild(source, null, null);
                this.assets.addParent(child);
            }
        }

        if(name.startsWith("remote")) {
            if(this.remoteBytes != null) {
                bytes = (byte[])this.remoteBytes.get(name);
                range[0] = 0;
                range[1] = bytes.length;
            }
        } else if(name.startsWith("http")) {
            // substring(4) drops the "http" prefix, e.g. "httpwalk" gives "walk", which is fetched
            // as /data/walk.lua.
            String remoteName = name.substring(4);
            LuaQuietErrorCallback quietCallback = new LuaQuietErrorCallback(this, remoteName);
            LuaRemoteCallback remoteCallback = new LuaRemoteCallback(this, remoteName);
            String url = name.substring(4);
            this.downloader.download("/data/" + url + ".lua", 3, remoteCallback, quietCallback);
        } else {
            // range gets the module's offset and length within the pack's shared array, which is
            // returned without copying; null means name.lua was not found.
            BufferSlice buffer = this.assets.openFile(name + ".lua", source);
            if(buffer != null) {
                range[0] = buffer.offset;
                range[1] = buffer.length;
                bytes = buffer.data;
            }
        }

        return bytes;
    }
}
