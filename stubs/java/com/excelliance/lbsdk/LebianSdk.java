// Stand-in for the update SDK (not on Maven Central): reached by reflection from
// MainActivity.queryUpdate; it never finds an update.
package com.excelliance.lbsdk;

import android.content.Context;
import android.util.Log;

public class LebianSdk {
    public static final int NO_UPDATE = 0;

    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String param) {
        Log.d("LebianSdk", "queryUpdate: no update");
        if (callback != null) {
            callback.onUpdateResult(NO_UPDATE);
        }
    }
}
