/*
 * Keeps string entries in a named private SharedPreferences file. The file is looked up again on
 * each call through the application context holder, so an instance holds only the file name.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 保存在 SharedPreferences 中的任务
 */
public class TaskStore {
    private final String name;

    private TaskStore(String name) {
        this.name = name;
    }

    public static TaskStore open(String name) {
        return new TaskStore(name);
    }

    /**
     * Fetched on every access rather than cached, so the holder must already hold a context
     * whenever any method runs.
     */
    private SharedPreferences preferences() {
        return AppContextHolder.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // apply writes to disk asynchronously, but getAll sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public Map<String, ?> getAll() {
        return preferences().getAll();
    }
}
