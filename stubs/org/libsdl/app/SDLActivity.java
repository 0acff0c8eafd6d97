// Stand-in for SDL3's Java activity (org.libsdl.app.SDLActivity), which no registry serves and
// whose native side (SDL3 and the game's libmain) cannot run here. It keeps only what
// GameActivity calls or overrides, and does the host's part that can be done without the
// native code: it takes the libraries and the arguments, as SDL would hand them to the native
// main, and shows them.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL loads these in order and then calls the native main with the arguments.
        TextView shown = new TextView(this);
        shown.setText("libraries: " + String.join(" ", getLibraries()) + "\nargv: "
                + String.join(" ", getArguments()));
        setContentView(shown);
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    // The native side calls this when the window's size or orientation hint changes.
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
