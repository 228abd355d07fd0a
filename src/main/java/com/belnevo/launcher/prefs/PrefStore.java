/*
 * Caches string preferences in memory for the whole process, loaded from a DatabaseHelper. Writes
 * collect in a pending map that takes precedence over loaded values on reads; apply merges the
 * pending map into the values and, when the backend is in use, hands those edits to it for
 * asynchronous saving. Typed getters and setters store their values as String.valueOf text and
 * parse that text back on read. Until loading finishes, reads return null or the default and
 * writes are dropped. All instance methods are synchronized on the single instance.
 */
package com.belnevo.launcher.prefs;

import android.content.Context;
import android.os.AsyncTask;

import com.belnevo.launcher.Logger;

import java.util.HashMap;

public class PrefStore {

    /**
     * Created on the first getInstance call with that call's Context and reused after that.
     */
    private static PrefStore instance;
    private Context context;
    private HashMap<String, String> values;
    /**
     * Edits made since the last apply or reload; on reads they shadow values.
     */
    private HashMap<String, String> pendingEdits;
    DatabaseHelper backend;

    private String logTag = PrefStore.class.getSimpleName();

    /**
     * Stays false until reload has run; while false, every getter returns its default (getString
     * returns null) and every setter is a no-op.
     */
    private boolean loaded = false;

    public static PrefStore getInstance(Context context) {
        if (instance == null) {
            // wait is false here, so loading runs on the calling thread and the returned instance
            // is already loaded.
            instance = new PrefStore(context, false);
        }
        return instance;
    }

    private PrefStore(Context context, boolean wait) {
        this.context = context;
        loaded = false;

        if (wait) {
            // With wait set, loading runs in the background and loaded is set afterwards on the
            // main thread, so the store acts as unloaded until then.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... param) {
                    reload();
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    onLoaded(param);
                }

                protected void onLoaded(Void param) {
                    loaded = true;
                }
            }.execute();
        } else {
            reload();
            loaded = true;
        }
    }

    /**
     * Replaces the cached values with the backend's saved states and discards any unapplied edits.
     */
    public synchronized void reload() {
        backend = DatabaseHelper.getInstance(context);
        values = backend.loadSavedStates();
        pendingEdits = new HashMap<String, String>();
    }

    public synchronized String getString(String key) {
        return getString(key, null);
    }

    /**
     * A pending entry whose value is null hides the loaded value and yields def.
     */
    public synchronized String getString(String key, String def) {
        String val;

        if (!loaded) {
            return null;
        }

        if (pendingEdits.containsKey(key)) {
            val = pendingEdits.get(key);
        } else {
            if (values.containsKey(key)) {
                val = values.get(key);
            } else {
                val = null;
            }
        }

        return val != null ? val : def;
    }

    /**
     * Returns this so that a call chain such as putString(key, val).apply() works.
     */
    public synchronized PrefStore putString(String key, String val) {
        if (loaded) {
            pendingEdits.put(key, val);
        }

        return this;
    }

    /**
     * Text that does not parse, such as "abc", is logged and def is returned.
     */
    public synchronized float getFloat(String key, float def) {
        String val;

        if (!loaded) {
            return def;
        }

        val = getString(key);
        if (val != null) {
            try {
                return Float.parseFloat(val);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return def;
    }

    public synchronized PrefStore putFloat(String key, float val) {
        if (loaded) {
            pendingEdits.put(key, String.valueOf(val));
        }

        return this;
    }

    public synchronized int getInt(String key, int def) {
        String val;

        if (!loaded) {
            return def;
        }

        val = getString(key);
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return def;
    }

    public synchronized PrefStore putInt(String key, int val) {
        if (loaded) {
            pendingEdits.put(key, String.valueOf(val));
        }

        return this;
    }

    public synchronized long getLong(String key, long def) {
        String val;

        if (!loaded) {
            return def;
        }

        val = getString(key);
        if (val != null) {
            try {
                return Long.parseLong(val);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return def;
    }

    public synchronized PrefStore putLong(String key, long val) {
        if (loaded) {
            pendingEdits.put(key, String.valueOf(val));
        }

        return this;
    }

    /**
     * parseBoolean does not throw: any text other than "true", ignoring case, gives false, so def
     * is returned only when the key has no value.
     */
    public synchronized boolean getBoolean(String key, boolean def) {
        String val;

        if (!loaded) {
            return def;
        }

        val = getString(key);
        if (val != null) {
            try {
                return Boolean.parseBoolean(val);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return def;
    }

    public synchronized PrefStore putBoolean(String key, boolean val) {
        if (loaded) {
            pendingEdits.put(key, String.valueOf(val));
        }

        return this;
    }

    public synchronized void apply() {
        // The old pending map is kept before it is replaced, so the save receives exactly the
        // edits merged here.
        HashMap<String, String> edits = pendingEdits;

        values.putAll(pendingEdits);
        pendingEdits = new HashMap<String, String>();

        Logger.log(logTag, "Apply");
        // The in-memory merge happens regardless; the edits are only handed to the backend for
        // saving when it reports inUse.
        if (backend.inUse) {
            backend.saveStatesAsync(edits);
        }
    }
}
