// Stand-in for the port's closed start-up (notices) module. There is no notice server here, so it
// shows nothing; like the real one it fails on a null activity.
package io.avm.r7;

import android.app.Activity;

import java.util.Objects;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Objects.requireNonNull(activity, "activity");
    }
}
