/*
 * Exposes path variables over RPC under the "environment" interface and expands them inside path
 * strings. ExpandPath scans its input with findVariable for "$(name)" or "%name%" markers,
 * resolves each name through GetNVariable, joins literal text and values with separators, and
 * finally turns backslashes into '/'. GetNVariable answers four built-in names from the Android
 * Context and the LanraRiaEnvironment, and any other name from the map that AddVariable fills.
 * Storage directories come from the current environment object, which setEnvironment can replace.
 */
package com.lanraria.android.siteremote;

import android.content.Context;
import android.util.Log;

import com.lanraria.android.environment.LanraRiaEnvironment;
import com.lanraria.android.json.rpc.RPCHideMethod;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.json.rpc.RPCMethod;
import com.lanraria.android.siteremote.blackboard.Ref;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.a.a.e;

@RPCInterface("environment")
public class EnvironmentDescription {

    /**
     * Application-scoped variables: AddVariable overwrites an existing key, and a missing key
     * reads as null.
     */
    private Map<String, String> variables = new HashMap<String, String>();
    private Context context;
    private LanraRiaEnvironment environment;

    public EnvironmentDescription(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context is null");
        this.context = context;
        environment = new LanraRiaEnvironment();
    }

    public void setEnvironment(LanraRiaEnvironment value) {
        environment = value;
    }

    public LanraRiaEnvironment getEnvironment() {
        return environment;
    }

    @RPCHideMethod
    public void AddVariable(String key, String value) {
        variables.put(key, value);
    }

    @RPCMethod("getNVariable")
    public String GetNVariable(String name) {
        String result;
        // The built-in names are tested first, so a variable added under one of them is never
        // returned. The two app directories come from Context.getDir, which creates them when
        // needed.
        if (e.b(name, "CommonApplicationData"))
            result = FileHelper.getAppDir(context, "CommonData").getPath();
        else if (e.b(name, "LanraRiaPath"))
            result = FileHelper.getAppDir(context, "LanraRia").getPath();
        else if (e.b(name, "ExternalStorage"))
            result = getExternalStorageDirectory().getPath();
        else if (e.b(name, "LanraRiaData"))
            result = getExternalStorageDirectory().getPath() + "/LanraRia/data";
        else {
            // application scoped variables
            result = variables.get(name);
            // An unknown name yields null and is only logged, so the caller decides what to do
            // with it.
            if (result == null)
                Log.v("EnvironmentDescription", "unknown variable $(" + name + ")");
        }
        return result;
    }

    // find delimited substrings in a string.
    // Argument "pos": the search starts there and it is updated to the position after the closing delimiter.
    // Argument "prefix": filled with the text between "pos" and the opening delimiter.
    // Argument "key": filled with the text between the delimiters.
    private boolean findVariable(String es, Ref<Integer> pos, Ref<String> prefix, Ref<String> key) {
        return findVariable(es, new String[]{"$(", "%"}, new String[]{")", "%"}, pos, prefix, key);
    }

    private boolean findVariable(String es, String[] delimlb, String[] delimrb,
                                 Ref<Integer> pos, Ref<String> prefix, Ref<String> key) {
        boolean bres = false;
        int ddel = -1, dpos = -1;
        // The opener found earliest from pos wins; on a tie the lower index in delimlb wins,
        // because the comparison is strict.
        for (int i = 0; i < delimlb.length; i++) {
            int l = es.indexOf(delimlb[i], pos.get());
            if (l != -1 && (dpos == -1 || l < dpos)) {
                dpos = l;
                ddel = i;
            }
        }
        if (dpos != -1) {
            // The closer is searched for only after the opener, so in "%name%" the closing '%' is
            // not the opening one.
            int r = es.indexOf(delimrb[ddel], dpos + delimlb[ddel].length());
            if (r == -1) {
                throw new IllegalArgumentException(String.format(
                        "Path does contain \"%s\", but closing \"%s\" is missing.",
                        delimlb[ddel], delimrb[ddel]));
            }
            prefix.set(es.substring(pos.get(), dpos));
            // pos moves one past the closer and the key ends at r; both steps assume one-character
            // closers, as ")" and "%" are. Example: "$(LanraRiaPath)\foo" scanned from 0 gives
            // prefix "", key "LanraRiaPath" and pos 15.
            pos.set(r + 1);
            key.set(es.substring(dpos + delimlb[ddel].length(), r - delimrb[ddel].length() + 1));
            bres = true;
        }
        return bres;
    }

    @RPCMethod("expand")
    public String ExpandPath(String path) {
        // Variables in paths are marked as "$(name)" or "%name%".
        StringBuilder sb = new StringBuilder();
        Ref<Integer> pos = new Ref<Integer>(0);
        Ref<String> value = new Ref<String>();
        Ref<String> key = new Ref<String>();

        // The locals go into the prefix and key slots, so key receives the literal text before a
        // marker and value receives the variable name.
        while (findVariable(path, pos, key, value)) {
            // A separator is added only between two non-empty pieces that don't already meet at a
            // slash or backslash. Example: "%A%%B%" with A="/x" and B="y" builds "/x" and then
            // "/x/y".
            if (sb.length() > 0 && !FileHelper.isDelimiter(sb.charAt(sb.length() - 1)) &&
                    key.get().length() > 0 && !FileHelper.isDelimiter(key.get().charAt(0)))
                sb.append(File.separator);
            sb.append(key.get());

            // append the value of the variable
            String prefix = GetNVariable(value.get());
            if (prefix != null) {
                if (sb.length() > 0 && !FileHelper.isDelimiter(sb.charAt(sb.length() - 1)))
                    sb.append(File.separator);
                sb.append(prefix);
            } else {
                Log.d("EnvironmentDescription", "Unknown variable " + value.get());
            }
        }

        // append rest of the path, if any
        if (pos.get() < path.length())
            sb.append(path.substring(pos.get(), path.length()));

        path = sb.toString();
        // Backslashes in literal text become '/', e.g. "$(LanraRiaPath)\foo" gives "<LanraRia
        // dir>/foo".
        return FileHelper.normalizePath(path);
    }

    public File getDataDirectory() {
        return environment.getDataDirectory();
    }

    public File getExternalStorageDirectory() {
        return environment.getExternalStorageDirectory();
    }

    public boolean isExternalStorageRemovable() {
        return environment.isExternalStorageRemovable();
    }
}
