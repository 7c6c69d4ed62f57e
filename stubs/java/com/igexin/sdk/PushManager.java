// Stand-in for the push SDK (not on Maven Central): starts the push service, keeps a per-install
// client id in SharedPreferences and checks alias, tag and feedback calls locally. It hands the
// registered GTIntentService the client id, the online state, command results and the push
// server's messages by starting it with each.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import java.io.Serializable;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "GTStandIn";
    private static final String PREFS = "gt_standin";
    private static final String KEY_CLIENT_ID = "client_id";
    /** This install's push app id; the stand-in has no push account. */
    private static final String APP_ID = "standin";

    private static PushManager instance;

    private Context context;
    private Class<?> intentServiceClass;
    private long lastTagSuccess = -1;
    private int messages;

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
        connected();
    }

    public void registerPushIntentService(Context context, Class<?> serviceClass) {
        this.intentServiceClass = serviceClass;
        Log.d(TAG, "registerPushIntentService "
                + (serviceClass == null ? null : serviceClass.getName()));
        connected();
    }

    /** Once initialized and registered, the service gets the client id and the online state. */
    private void connected() {
        deliver(new Intent().putExtra(GTIntentService.EXTRA_CLIENT_ID, getClientid(context))
                .putExtra(GTIntentService.EXTRA_ONLINE, true));
    }

    /** Starts the registered service with one event; nothing before initialize and register. */
    private void deliver(Intent event) {
        if (context != null && intentServiceClass != null) {
            context.startService(event.setClass(context, intentServiceClass));
        }
    }

    private void deliver(Serializable message) {
        deliver(new Intent().putExtra(GTIntentService.EXTRA_MESSAGE, message));
    }

    /** A pass-through message from the push server to this install. */
    public void receiveMessage(byte[] payload) {
        messages++;
        deliver(new GTTransmitMessage(APP_ID, "task-" + messages, "msg-" + messages, payload,
                context == null ? null : context.getPackageName(), getClientid(context)));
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
        deliver(new SetTagCmdMessage(sn, String.valueOf(result)));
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
        deliver(new FeedbackCmdMessage(APP_ID, taskid, String.valueOf(actionid), ok ? "success" : "failed",
                System.currentTimeMillis(), getClientid(context)));
        return ok;
    }
}
