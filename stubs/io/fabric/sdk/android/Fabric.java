// Stand-in for the Fabric kit loader: with() only marks it initialized; the kits need no start.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
