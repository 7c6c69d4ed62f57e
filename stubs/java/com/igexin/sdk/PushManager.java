// Stand-in for the push SDK (not on Maven Central): starts the push service, keeps a per-install
// client id in SharedPreferences and checks alias, tag and feedback calls locally.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "GTStandIn";
    private static final String PREFS = "gt_standin";
    private static final String KEY_CLIENT_ID = "client_id";

    private static PushManager instance;

    private Context context;
    private Class<?> intentServiceClass;
    private long lastTagSuccess = -1;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Keeps the context, starts the push service and makes (or reloads) this install's client id. */
    public void initialize(Context context, Class<?> serviceClass) {
        this.context = context;
        if (serviceClass != null) {
            context.startService(new Intent(context, serviceClass));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cid = prefs.getString(KEY_CLIENT_ID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, cid).apply();
        }
        Log.d(TAG, "initialize service=" + (serviceClass == null ? null : serviceClass.getName())
                + " cid=" + cid);
    }

    public void registerPushIntentService(Context context, Class<?> serviceClass) {
        this.intentServiceClass = serviceClass;
        Log.d(TAG, "registerPushIntentService "
                + (serviceClass == null ? null : serviceClass.getName()));
    }

    public boolean bindAlias(Context context, String alias) {
        if (alias == null || alias.isEmpty()) {
            return false;
        }
        Log.d(TAG, "bindAlias " + alias);
        return true;
    }

    /**
     * 0 on success, 20006 for missing or empty tags, 20001 for more than 200 tags, 20002 when the
     * last successful call was under 1000 ms ago.
     */
    public synchronized int setTag(Context context, Tag[] tags, String sn) {
        StringBuilder names = new StringBuilder();
        int result = 0;
        if (tags == null || tags.length == 0) {
            result = 20006;
        } else {
            for (int i = 0; i < tags.length; i++) {
                String name = tags[i] == null ? null : tags[i].getName();
                if (name == null || name.isEmpty()) {
                    result = 20006;
                }
                if (i > 0) {
                    names.append(',');
                }
                names.append(name);
            }
            if (result == 0 && tags.length > 200) {
                result = 20001;
            }
        }
        long now = SystemClock.elapsedRealtime();
        if (result == 0 && lastTagSuccess >= 0 && now - lastTagSuccess < 1000) {
            result = 20002;
        }
        if (result == 0) {
            lastTagSuccess = now;
        }
        Log.d(TAG, "setTag sn=" + sn + " tags=" + names + " result=" + result);
        return result;
    }

    /** The saved client id, or null before initialize. */
    public String getClientid(Context context) {
        if (this.context == null) {
            return null;
        }
        return this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        boolean ok = taskid != null && !taskid.isEmpty()
                && messageid != null && !messageid.isEmpty()
                && actionid >= 90001 && actionid <= 90999;
        Log.d(TAG, "sendFeedbackMessage taskid=" + taskid + " messageid=" + messageid
                + " actionid=" + actionid + " result=" + ok);
        return ok;
    }
}
