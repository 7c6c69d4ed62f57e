/*
 * Hosts the Unity player and adds device services around it. On a fresh install, onCreate shows a
 * one-time explanation dialog, and the SDKs start only from its button. Later launches start them
 * at once through InitMySDK. Its runtime permission requests come back in
 * onRequestPermissionsResult, keyed by request code, with a retry flag for push setup. The other
 * public methods cover asset audio on one shared MediaPlayer that follows the activity lifecycle,
 * voice recording and playback whose completion is polled through static flags, push alias and
 * tags, network and permission checks, asset and file reads, APK install and restart. Overrides
 * such as login and buy log their name to Unity and then delegate to the superclass.
 */
package com.jallevel.XProject;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galranex.recorder.GaussRecorderTool;
import com.galranex.recorder.Listener2SpeexDecode;
import com.galranex.recorder.Listener2SpeexEncode;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.tencent.bugly.crashreport.CrashReport;

import info.fenterel.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static recording methods touch only static state, so they work without an instance. Instance
 * gives static callers a reference to the running activity.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Tag for the log lines written when a permission check finds the permission already held.
     */
    protected static final String LOG_TAG = "HSH";
    /**
     * Key in the private "myActivityName" preferences. Its absence marks the first launch.
     */
    private static final String KEY_FIRSTINTOAPP = "firstintoapp";
    /**
     * Code 1 is sent by doCheckPermissionRecordAudio. The switch in onRequestPermissionsResult has
     * no case for it, so its result reaches only the superclass and the push retry check.
     */
    private static final int REQUEST_PERMISSION_RECORD_AUDIO_CODE = 1; //录音
    private static final int REQUEST_PERMISSION_XGPUSH_CODE = 2; //信鸽推送
    private static final int REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW_CODE = 3; //悬浮窗

    /**
     * Codes 11 to 14 are the cases onRequestPermissionsResult switches on. Only 11 and 14 lead to
     * an SDK being initialised.
     */
    private static final int REQUESTCODE_PERMISSION_APPSFLYER = 11; //AppsFlyer sdk 权限
    private static final int REQUESTCODE_PERMISSION_SUPERNOVA = 12; //supernova sdk 权限
    private static final int REQUESTCODE_PERMISSION_SUPERNOVA_NOTNECESSARY = 13; //supernova sdk 权限
    private static final int REQUESTCODE_PERMISSION_GT = 14; //个推 sdk 权限

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed. A newer activity's reference therefore survives an older one being torn down.
     */
    public static MainActivity Instance ;
    /**
     * Equal to this. installApk starts the system installer through it.
     */
    private Context mContext = null ;
    /**
     * Created in onCreate because onResume, onPause and onDestroy call it unconditionally.
     * playMedia resets and reuses this same player for every clip.
     */
    MediaPlayer mediaPlayer;

    /**
     * Unity view size measured once, at the first window focus. Zero means not yet measured.
     * onConfigurationChanged writes these values back so the view keeps that size.
     */
    private int displayMetrics_width = 0 ;
    private int displayMetrics_height = 0;
    /**
     * Service class started by startNotificationService and also handed to the push SDK's
     * initialize call in InitGT.
     */
    private Class mUnityPushService = UnityNotificationService.class;
    /**
     * Set to false when a playback or recording starts and to true by the codec callback. Callers
     * poll them through playFinished and recordFinished.
     */
    public static boolean mPlayFinished = false;
    public static boolean mRecordFinished = false;
    private int pushId = 0;
    /**
     * Fetched lazily by isWifiOn or getWifiRssi, whichever runs first, and then shared by both.
     */
    private WifiManager mWifi;
    // Push setup's permission request was cancelled because another request was still pending.
    private boolean mRetryGT = false;


    /**
     * Maps the SDK type code from getSDKType to a channel key. Codes 23 and 25 both map to the
     * same key, so the map has 17 entries but 16 distinct values.
     */
    private static Map<Integer,String> IDMaps = new HashMap<Integer,String>()
    {
        {
            put(1,"tqzm_360");
            put(3,"tqzm_oppo");
            put(5,"tqzm_ali");
            put(7,"tqzm_vivo");
            put(9,"tqzm_bd");
            put(11,"tqzm_hw");
            put(13,"tqzm_jinli");
            put(15,"tqzm_coolpad");
            put(17,"tqzm_lenovo");
            put(19,"tqzm_mz");
            put(21,"tqzm_mi");
            put(23,"tqzm_yyb");
            put(25,"tqzm_yyb");
            put(56,"tqzm_cmge");
            put(55,"tqzm_kuaifa");
            put(59,"tqzm_youliang");
            put(45,"tqzm_leshi");

        }
    };

    //渠道显示名
    private static Map<String,String> channelNames = new HashMap<String,String>()
    {
        {
            // Keyed by the 16 distinct IDMaps values, one display name each.
            put("tqzm_360","奇虎360");
            put("tqzm_oppo","OPPO");
            put("tqzm_ali","阿里UC");
            put("tqzm_vivo","VIVO");
            put("tqzm_bd","百度");
            put("tqzm_hw","华为");
            put("tqzm_jinli","金立");
            put("tqzm_coolpad","酷派");
            put("tqzm_lenovo","联想");
            put("tqzm_mz","魅族");
            put("tqzm_mi","小米");
            put("tqzm_yyb","应用宝");
            put("tqzm_cmge","中手游");
            put("tqzm_kuaifa","快发");
            put("tqzm_youliang","有量");
            put("tqzm_leshi","乐视");
        }
    };

    public static  String SubmitTypeCheckBalanceOnPay = "balanceOnPay_ret";

    public static  String SubmitTypeEnterGameServer = "enterGameServer_ret";
    public static  String SubmitTypeLevelup = "levelup_ret";
    public static  String SubmitTypeRegister = "register_ret";

    /**
     * submitExtendData compares the incoming sub-type with SubmitTypeLogin. A match makes it store
     * the account fields before forwarding.
     */
    public static  String SubmitTypeLogin = "login_ret";
    public static  String SubmitTypeUserCenter = "usercenter_rect";

    public static  String SubmitTypeURLToPHP = "url_to_php";



    //服务器返回
    public  static String key_order_roleId = "roleId";

    /**
     * openKF reads the role name from its JSON argument under this key.
     */
    public  static String key_order_roleName = "roleName";
    public  static String key_order_level = "level";
    public  static String key_order_serverName  = "serverName";
    public  static String key_order_serverId =  "serverId";
    public  static String key_order_guildName = "guildName";
    public  static String key_order_balance  = "balance";
    public  static String key_order_vip = "vip";
    public  static String key_order_productId = "productId";
    public  static String key_order_productName ="productName" ;
    public static String key_order_productUnit = "productUnit";
    public static String key_order_price = "price";
    public static String key_order_orderTime ="orderTime" ;
    public static String key_order_createRoleTime = "createRoleTime";

    /**
     * Filled by saveAccountID from the login payload. Both stay empty until a login sub-type
     * arrives with a valid JSON payload.
     */
    public String AccountID = "";
    public String Account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance and mContext are set before UserPermissionManager runs, since SDK startup and
        // later calls from Unity may reach the activity through them.
        Instance = this;
        mContext = this;
        mediaPlayer = new MediaPlayer();
        UserPermissionManager();
    }

    private void UserPermissionManager() {
        // commit writes the flag synchronously before the dialog appears. The next launch
        // therefore goes straight to InitMySDK, even if this one never reached the dialog's
        // button.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("myActivityName",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A missing value defaults to true, so a fresh install counts as the first launch.
        Boolean isFirst = preferences.getBoolean(KEY_FIRSTINTOAPP, true);
        if (isFirst)
        {
            //第一次
            editor.putBoolean(KEY_FIRSTINTOAPP, false);
            editor.commit();
            // On the first launch SDK startup waits for the dialog. Its positive button is the
            // only path to InitMySDK here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionDialog();
                }
            });

        } else
        {
            //不是第一次
            InitMySDK();
        }
    }
    /**
     * Title, button text and the two message parts are looked up by resource id. The message parts
     * are joined with a blank line. No negative button is added, so the positive button is the
     * only way to start the SDKs from this dialog.
     */
    private void PermissionDialog() {
        //定制Dialog的标题、提示语和确定按钮的文字
        String title = getResources().getString(R.id.action_bar_spinner);
        String buttonText = getResources().getString(R.id.action_bar_activity_content);
        String message = getResources().getString(R.id.action_menu_divider) + "\n\n" + getResources().getString(R.id.action_menu_presenter);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InitMySDK();
                    }
                })
                .create().show();
    }
    private void UserPermissionPopup() {
        LayoutInflater layoutInflater  = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(com.syd.zhanshen.jxzy.google.R.layout.popup_process, null);

        //让弹框内容可获取焦点，以便接收Back键
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);

        // Sized to wrap its content and centred on the decor view by showAtLocation below.
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The window must be focusable for key events to reach popupView's listener. With outside
        // touches disabled, Back is the only way shown here to close it.
        popupWindow.setFocusable(true);
        //点击外部区域无效，
        popupWindow.setOutsideTouchable(false);
        //back键可消失
        popupView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Back, so the activity does not also handle the key.
                // Every other key returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    @TargetApi(Build.VERSION_CODES.M)
    public void OnCreateAppsFlyer()
    {
        // Before Android M, permissions are granted at install, so InitAppsFlyer runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            InitAppsFlyer();
            return;
        }
        // 检查该权限是否已经获取
        int i = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
        if (i == PackageManager.PERMISSION_GRANTED) {
            InitAppsFlyer();
            return;
        }
        else
        {
            // 如果没有授予该权限，就去提示用户请求
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUESTCODE_PERMISSION_APPSFLYER);
        }

    }
    @TargetApi(Build.VERSION_CODES.M)
    public void OnCreateSuperNova()
    {
        // Before M this method does nothing, not even the checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        // i counts how many of the four checked permissions are held. Anything less than all four
        // triggers the request.
        int i = 0;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            i++;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            i++;
        }
        if (Settings.canDrawOverlays(this)) {
            i++;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            i++;
        }

        if (i < 4)
        {
            // The requested set is not the counted set. Overlay access can only be granted from a
            // settings screen, so it is not in the array, while GET_ACCOUNTS is requested but not
            // counted. Results for code 12 are ignored by the handler.
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.GET_ACCOUNTS},
                    REQUESTCODE_PERMISSION_SUPERNOVA);
        }

    }
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUESTCODE_PERMISSION_APPSFLYER: {
                // grantResults follows the order of the request array, which here holds only
                // READ_PHONE_STATE.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    InitAppsFlyer();
                }
                break;
            }
            case REQUESTCODE_PERMISSION_SUPERNOVA: {
                break;
            }
            case REQUESTCODE_PERMISSION_SUPERNOVA_NOTNECESSARY: {
                break;
            }
            case REQUESTCODE_PERMISSION_GT: {
                // Index 0 is READ_PHONE_STATE and index 1 is WRITE_EXTERNAL_STORAGE, as ordered in
                // onCreate_GT. A partial grant neither initialises push nor sets a retry.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    InitGT();
                } else if (grantResults.length == 0) {
                    mRetryGT = true;
                }
                break;
            }
        }
        // Push setup asks again once the request that was pending has been answered.
        if (mRetryGT && grantResults.length > 0) {
            // Cleared before calling onCreate_GT, so a fresh cancellation from that call can set
            // it again.
            mRetryGT = false;
            onCreate_GT();
        }
    }

    /**
     * Each step checks its own permissions. Android cancels a request made while another is
     * pending (empty results at once), so push setup asks again when that one is answered. The
     * crash reporter and the notification service start whatever the outcome of those
     * requests.
     */
    private void InitMySDK() {
        // Order matters here. Each step that requests permissions can cancel the next step's
        // request, which is why the push step has a retry path.
        OnCreateAppsFlyer();
        OnCreateSuperNova();

        onCreate_GT();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Runs without waiting for any permission result.
        startNotificationService();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The width guard keeps the first measurement. Later focus changes, for example after
        // rotation, do not overwrite it. Example: a player spanning left 0 to right 1920 stores a
        // width of 1920.
        if(displayMetrics_width == 0 && mUnityPlayer != null){
            displayMetrics_width = mUnityPlayer.getRight() - mUnityPlayer.getLeft();
            displayMetrics_height = mUnityPlayer.getBottom() - mUnityPlayer.getTop();
        }
    }

    protected void InitSDK() {

    }
    @Override
    protected int getAppIcon() {
        return super.getAppIcon();
    }


    // 继续播放歌曲
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause, so playback of the shared player follows the activity's foreground
        // state.
        mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy. After this, the player cannot be used again.
        mediaPlayer.release();
        if (Instance == this) Instance = null; // a destroyed activity is not alive for push and launch
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // must store the new intent unless getIntent() will
        // return the old one
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // 保持Unity视图的原有尺寸
        mUnityPlayer.getView().getLayoutParams().width = displayMetrics_width;
        mUnityPlayer.getView().getLayoutParams().height = displayMetrics_height;
        super.onConfigurationChanged(newConfig);
    }


    public void playMedia(String name)
    {
        // Clips are asset files named without their extension. For example, "bgm" becomes
        // "bgm.mp3".
        name = name + ".mp3";
        try
        {
            if (mediaPlayer != null)
            {
                // reset returns the player to its idle state, so a new data source can be set even
                // after a clip played or stopped.
                mediaPlayer.reset();
            }

            AssetManager am = getAssets();
            AssetFileDescriptor afd;
            afd = am.openFd(name);
            // The offset and length select this asset's bytes inside the descriptor.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            mediaPlayer.prepare();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Runs after the try block, so start is attempted even when opening or preparing failed.
        mediaPlayer.start();

    }
    public void stopMedia()
    {
        // After stop, the player must be prepared again before it can play. playMedia's reset and
        // prepare do this.
        mediaPlayer.stop();
    }
    public void pauseMedia(){mediaPlayer.pause();}

    //启动消息推送服务
    private void startNotificationService() {
        // Starts mUnityPushService, the same class that InitGT passes to the push SDK.
        Intent service = new Intent(this, mUnityPushService);
        startService(service);
    }

    private void setNotificationCallback() {

    }

    public void registerPush(String account)
    {
        // The account string becomes the push alias, so messages can target this user.
        bindAlias_GT(account);
    }

    private void onCreate_XG() {

    }
    private void onCreate_GT() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            InitGT();
            return;
        }
        // Counts as above. Both storage and phone-state must be held for push setup to run here;
        // otherwise it runs later from the permission result.
        int i = 0;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            i++;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            i++;
        }
        // Both permissions are requested even if one is already held, because the result handler
        // needs both results granted.
        if (i < 2)
        {
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUESTCODE_PERMISSION_GT);
        }
        else
        {
            InitGT();
        }

    }
    private void InitGT()
    {
        // 注册push服务
        PushManager.getInstance().initialize(this.getApplicationContext(), mUnityPushService);
        // 注册接收消息的service
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), UnityGTIntentService.class);
    }

    private void onResume_XG() {

    }

    private void bindAlias_XG(String account) {
    }

    private void bindAlias_GT(String account) {
        Context context = getApplicationContext();
        PushManager.getInstance().bindAlias(context, account);
    }
    private void setTag_GT(String tagName)
    {
        // 对标签进行格式转换
        Log.d("GT_PUSH", "setTag input tags = " + tagName);
        // Tags are separated by ";". For example, "vip;level10" gives two tags. Trailing empty
        // parts are dropped by split, but an empty input still yields one tag with an empty name.
        String[] tags =  tagName.split(";");
        Tag[] tagParam = new Tag[tags.length];
        for (int i = 0; i < tags.length; i++){
            Tag t = new Tag();
            t.setName(tags[i]);
            tagParam[i] = t;
        }

        // The current time in milliseconds, as a string, is passed as the call's sequence number.
        // The result code is only turned into a log message. Codes other than 0, 20001, 20002 and
        // 20006 keep the generic failure text.
        int result = PushManager.getInstance().setTag(this.getApplicationContext(), tagParam, String.valueOf(System.currentTimeMillis()));
        String responseString = "设置标签失败, 未知异常";
        switch (result) {
            case 0:
                responseString = "接口调用成功";
                break;
            case 20001:
                responseString = "接口调用失败, tag数量过大, 最大不能超过200个";
                break;
            case 20002:
                responseString = "接口调用失败, 频率过快, 两次间隔应大于1s";
                break;
            case 20006:
                responseString = "接口调用失败, tag 为空";
                break;
            default:
                break;
        }

        Log.d("GT_PUSH", "setTag result = " + responseString);

    }
    private String getToken_GT()
    {
        // Returns the client id the push SDK assigned to this device.
        return PushManager.getInstance().getClientid(this);
    }


    public int getPushID()
    {
        return pushId;
    }
    public void setPushTag(String tagName)
    {
        // Logs the request and then sets the tags through setTag_GT.
        Log.d( "TPush", "setPushTag：" + tagName);
        setTag_GT(tagName);
    }

    public void deletePushTag(String tagName)
    {
        // Only logs the request.
        Log.d( "TPush", "deletePushTag：" + tagName);
    }

    public boolean isWifiOn()
    {
        // Reports whether the Wi-Fi radio is enabled, not whether it is connected.
        if (mWifi == null)
        {
            mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        return mWifi.isWifiEnabled();
    }

    private int getWifiRssi()
    {
        if (mWifi == null)
        {
            mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        // A return of 0 means Wi-Fi is off. Otherwise the value is the connection's RSSI in dBm,
        // usually negative, for example -60.
        if (!mWifi.isWifiEnabled())
        {
            return 0;
        }
        WifiInfo info = mWifi.getConnectionInfo();
        return info.getRssi();
    }

    public int getNetworkRssi()
    {
        // Returns the Wi-Fi RSSI when Wi-Fi is enabled. Every other path ends at the final return
        // of 0.
        if (isWifiOn())
        {
            return getWifiRssi();
        } else
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null && !activeNetInfo.isConnected())
            {
            }

        }
        return 0;
    }

    /**
     * 调用系统安装器安装新apk文件
     *
     * @param FullFileName 新版本路径包含文件名
     */
    public void installApk(String FullFileName) {
        File f = new File(FullFileName);
        // A missing file returns silently, with no intent started.
        if (!f.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is set because the installer is started through mContext. The process is killed
        // right after starting it, so code after a successful call never runs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.parse("file://" + f.toString()), type);
        mContext.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static byte[] getBytes(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists())
            throw new FileNotFoundException(filePath);

        // The buffer is pre-sized to the file length, and reads copy up to 1024 bytes at a time
        // until -1. For example, a 2500-byte file takes at least three reads. A read error is
        // printed and rethrown.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];
            int len = 0;
            while (-1 != (len = in.read(buffer, 0, bufSize)))
                bos.write(buffer, 0, len);
            return bos.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            // Close errors are only printed, so they never replace the returned bytes or the
            // rethrown read error.
            try
            {
                if (in != null)
                {
                    in.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    //开始录音
    public static void startRecording(String path)
    {
        // Cleared before starting, so a true left from the previous recording is not read as this
        // one finishing. The encoder callback sets it when the file has been written.
        mRecordFinished = false;
        GaussRecorderTool.startRecording(path, new Listener2SpeexEncode()
        {

            @Override
            public void fileWriteOver()
            {
                mRecordFinished = true;
            }
        });
    }

    //停止录音
    public static void stopRecording()
    {
        GaussRecorderTool.stopRecording();
    }

    public static void cancelRecording()
    {
        GaussRecorderTool.cancelRecording();
    }

    //播放录音
    public static void playRecording(String path)
    {
        // Cleared before starting. The decoder callback sets it when decoding ends, and
        // playFinished reports it.
        mPlayFinished = false;
        GaussRecorderTool.playRecording(path, new Listener2SpeexDecode()
        {

            @Override
            public void fileDecodeOver()
            {
                mPlayFinished = true;
            }
        });
    }

    //完成播放录音
    public static void stopPlayRecording()
    {
        GaussRecorderTool.stopPlayRecording();
    }

    //获取当前录音的音量
    public static double getVolume()
    {
        // Reads the current recording volume straight from the recorder.
        return GaussRecorderTool.getVolume();
    }

    public static boolean recordFinished()
    {
        return mRecordFinished;
    }

    public static boolean playFinished()
    {
        return mPlayFinished;
    }

    @Override
    public void exitSDK() {
        // This override and the ones below log their name to Unity, then leave the work to the
        // superclass.
        Unity3DCallback.logToUnity("exitSDK");
        super.exitSDK();
    }

    @Override
    public boolean isLogin() {
        Unity3DCallback.logToUnity("isLogin");
        return super.isLogin();
    }

    @Override
    public void login(int callbackID)
    {
        Unity3DCallback.logToUnity("login");
        super.login(callbackID);
    }

    @Override
    public int getSDKType()
    {
        Unity3DCallback.logToUnity("getSDKType");
        return super.getSDKType();
    }

    @Override
    public boolean getIsShowServerList()
    {
        Unity3DCallback.logToUnity("getIsShowServerList");
        return super.getIsShowServerList();
    }

    public String getDeviceID()
    {
        Method method;
        String iid  = "";
        try {
            // super.getClass() still returns the runtime class, so getMethod finds a public
            // getReyunDeviceID declared anywhere in the hierarchy. Any lookup or invocation
            // failure leaves the result as "". A null return from the method is passed through as
            // null.
            method = super.getClass().getMethod("getReyunDeviceID");
            iid = (String) method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iid;
    }
    public String getDeviceId_2()
    {
        // getDeviceId requires READ_PHONE_STATE, which the AppsFlyer, SuperNova and push setup
        // steps request.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }



    @Override
    public boolean applicationQuit() {
        Unity3DCallback.logToUnity("applicationQuit");
        return super.applicationQuit();
    }

    @Override
    public void buy(String payInfo)
    {
        Unity3DCallback.logToUnity("buy");
        super.buy(payInfo);
    }

    @Override
    public void submitExtendData(String subType, String strExUrlParam)
    {
        // The "openkf_ret" and "closekf_ret" sub-types are handled here and never forwarded. A
        // login sub-type stores the account fields and is then forwarded, and any other sub-type
        // is forwarded unchanged.
        if(subType.equals("openkf_ret"))
        {
            openKF(strExUrlParam);
        }
        else  if(subType.equals("closekf_ret"))
        {
            closeKF();
        }
        else
        {
            if(subType.equals(SubmitTypeLogin))
            {
                saveAccountID(strExUrlParam);
            }
            super.submitExtendData(subType, strExUrlParam);
        }
    }

    public static String makePayOrderId(int callbackId) {
        // Builds "callbackId_timestamp_suffix". Java concatenates left to right, so the 1 is
        // appended as text. For example, a random value of 0.42 yields "_14200", not a sum.
        String sid = "" + callbackId;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS",
                Locale.US);
        String currentTime = df.format(new Date());
        sid += "_" + currentTime;
        sid += "_" + 1 + (int) (Math.random() * 10000);
        return sid;
    }

    public static String createPayExInfo(String roleName,String zoneName,String productName,String productId)
    {
        // The product id is stored under the key "sdk". A JSONException is only printed, and
        // whatever keys were already added are returned.
        JSONObject j = new JSONObject();
        try {
            j.put("role",roleName);
            j.put("server",zoneName);
            j.put("item",productName);
            j.put("sdk",productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return j.toString();
    }
    public boolean containsInAssets(String dirinassets, String itemname)
    {

        List<String> assetContent;
        try {
            // Lists a single asset directory level and matches the exact name. Any failure, such
            // as a missing directory, returns false.
            String [] list = getAssets().list(dirinassets);
            assetContent = Arrays.asList(list);
            return assetContent.contains(itemname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] getFromAssets(String fileName) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            // The buffer size comes from available(), and it is filled by a single read call. Any
            // exception returns null.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public boolean isMainProcess()
    {
        boolean isMain = false;
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Matches only the entry whose pid equals ours and whose process name equals the package
        // name. A secondary process named with a suffix returns false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos)
        {
            if (info.pid == myPid && mainProcessName.equals(info.processName))
            {
                isMain = true;
                break;
            }
        }
        return isMain;
    }

    public boolean check_permission_SYSTEM_ALERT_WINDOW()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        // Returns true only if the permission is already held. Otherwise it opens the settings
        // screen that grants it and returns false at once.
        return doCheckPermissionSYSTEM_ALERT_WINDOW();
    }
    // 显示在其他应用的上层
    @TargetApi(Build.VERSION_CODES.M)
    public boolean doCheckPermissionSYSTEM_ALERT_WINDOW()
    {
        // 检查该权限是否已经获取
        // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
        // A special permission: held when overlays are allowed, asked for on the settings screen.
        if (!Settings.canDrawOverlays(this))
        {
            // 如果没有授予该权限，就去提示用户请求
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        else
        {
            Log.i(LOG_TAG, "REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW is granted");
            return true;
        }
        return false;
    }
    //录音
    public boolean checkPermissionRecordAudio()
    {
        // Before M, true. On M and later, true only if RECORD_AUDIO is already held. Otherwise the
        // request is started and false is returned at once, so the caller has to check again
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return doCheckPermissionRecordAudio();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean doCheckPermissionRecordAudio()
    {
        // 检查该权限是否已经获取
        int i = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
        if (i != PackageManager.PERMISSION_GRANTED)
        {
            // 如果没有授予该权限，就去提示用户请求,REQUEST_PERMISSION_RECORD_AUDIO_CODE就是权限对应的code
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO_CODE);
        }
        else
        {
            Log.i(LOG_TAG, "REQUEST_PERMISSION_RECORD_AUDIO_CODE is granted");
            return true;
        }
        return false;
    }

    public void queryUpdate()
    {
        // Looks up the update SDK by class name at run time, so it runs only when those classes
        // are present. Any reflection failure is logged and ignored.
        Log.d("MainActivity", "==>lebian sdk queryUpdate");
        runOnUiThread(new Runnable() {
            public void run() {
                // 回调不做任何处理
                InvocationHandler handler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method,
                                         Object[] args) throws Throwable {
                        return null;
                    }
                };
                try {
                    Class callback = Class.forName("com.excelliance.lbsdk.IQueryUpdateCallback");
                    Object obj = Proxy.newProxyInstance(MainActivity.this.getClassLoader(), new Class[] {callback}, handler);
                    Class sdkClass = Class.forName("com.excelliance.lbsdk.LebianSdk");
                    Method method = sdkClass.getDeclaredMethod("queryUpdate", new Class[] {Context.class, callback, String.class});
                    // Method.invoke ignores its receiver for a static method. The final argument
                    // passes null for the String parameter.
                    method.invoke(sdkClass, MainActivity.this, obj, null);
                } catch(Exception e) {
                    Log.d("MainActivity", "==>no lebian sdk, e = " + e.toString());
                }
            }
        });
    }

    public void openKF(String strExUrlParam)
    {
        // Does anything only when the current SDK type has an IDMaps entry. A malformed JSON
        // argument is logged under SDK_TAG.
        int sdkType = getSDKType();
        if(IDMaps.containsKey(sdkType))
        {
            try
            {

                JSONObject jsObj = new JSONObject(strExUrlParam);
                String name = jsObj.optString(MainActivity.key_order_roleName);
            }
            catch (Exception e)
            {
                String str = e.toString();
                Log.e("SDK_TAG", str);
            }

        }
    }
    public void closeKF()
    {
    }


    private void saveAccountID(String strExUrlParam)
    {

        Log.e("SDK_TAG", strExUrlParam);
        // An empty payload is logged and skipped, leaving both fields as they were.
        if (strExUrlParam.isEmpty())
        {
            Log.e("SDK_TAG", "submitExtendData data is empty");
            return;
        }
        try
        {
            Log.d("SDK_TAG", "submitExtendData data is " + strExUrlParam);
            JSONObject data = new JSONObject(strExUrlParam);

            // getString throws when a key is missing. If "accountId" is present but "account" is
            // not, AccountID is updated while Account keeps its old value.
            this.AccountID = data.getString("accountId");
            this.Account = data.getString("account");

            Log.e("SDK_TAG", "saveAccountID = " + this.AccountID);
            Log.e("SDK_TAG", "saveAccount = " + this.Account);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void restart()
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent is wrapped as immutable so the alarm can start it after this process
        // is gone.
        PendingIntent restartIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm is set before the process is killed, so the relaunch fires one second later,
        // at the current time plus 1000 ms.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用


        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getPackageName();
        // Kills the package's background processes before ending this one. Nothing after
        // killProcess is expected to run.
        am.killBackgroundProcesses(packageName);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }

    public void initkfSDK()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Performs the SDK type lookup and the IDMaps membership check on the UI thread.
                int sdkType = getSDKType();
                IDMaps.containsKey(sdkType);
            }
        });
    }
}
