/*
 * Runs s.g on the activity and logs any RuntimeException as a warning so it never reaches the
 * caller.
 */
package org.lorvolin.port135182;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135182", "Update check unavailable", e);
        }
    }
}
