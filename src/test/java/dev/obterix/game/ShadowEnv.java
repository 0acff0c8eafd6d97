package dev.obterix.game;

import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's environment: under Robolectric Os.setenv/unsetenv/getenv are no-ops, so this keeps
    the process environment as a map that tests and the start can read. */
@Implements(Os.class)
public class ShadowEnv {
    static final Map<String, String> env = new HashMap<>();

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }

    @Implementation
    protected static void unsetenv(String name) {
        env.remove(name);
    }

    @Implementation
    protected static String getenv(String name) {
        return env.get(name);
    }
}
