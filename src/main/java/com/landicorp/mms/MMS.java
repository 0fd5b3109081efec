/*
 * Sends a multimedia message over the mobile MMS data feature, and also sends plain text SMS.
 * sendMMS first picks the message center, proxy and expected APN name from the SIM's IMSI prefix.
 * It then switches Wi-Fi off and asks for the MMS network feature. If that feature is still
 * starting, it waits on a ConditionVariable that the inner receiver opens once a matching
 * connection reports CONNECTED. After the route to the proxy is requested, MMSInfo builds the
 * encoded message and MMSSender posts it. On every path, sendMMS then removes any receiver
 * registered during the wait and releases the network feature.
 */
package com.landicorp.mms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class MMS {
    private static final String TAG = "landi_tag_andcomlib_MMS";
    private static final String SMS_SEND_ACTION = "SMS_SEND_ACTION";
    private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

    /**
     * This is the wait in milliseconds for the receiver to report CONNECTED in connectNetwork.
     */
    private static final int TIMEOUT = 30000;//连接超时时间
    /**
     * These addresses are public and static, so other code can replace them before initMMS copies
     * them into the instance fields.
     */
    public static String mmscUrl_ct ="http://mmsc.vnet.mobi";//电信mms中心地址
    public static String mmsProxy_ct ="10.0.0.200";//wap
    public static String mmscUrl_cm ="http://mmsc.monternet.com";//移动mms中心地址
    public static String mmsProxy_cm ="10.0.0.172";//wap
    public static String mmscUrl_uni ="http://mmsc.myuni.com.cn";//联通mms中心地址
    public static String mmsProxy_uni ="10.0.0.172";//wap


    Context context;
    /**
     * initMMS sets these from the IMSI. When no prefix matches, they keep their earlier values,
     * which are null before the first match.
     */
    String mmsCenter;
    String mmsProxy;
    /**
     * This is the APN name the receiver compares with NetworkInfo extra info, to tell the MMS
     * connection apart from other connectivity broadcasts.
     */
    String mmsSimType;
    ConnectivityManager connectivityManager;
    /**
     * The receiver opens it on CONNECTED and connectNetwork blocks on it. It is closed again after
     * a successful wait, so the next send waits afresh.
     */
    ConditionVariable conditionVariable;

    /**
     * It is non-null only between registration in connectNetwork and the unregister step in
     * sendMMS.
     */
    ConnectivityBroadcastReceiver mReceiver;

    public MMS(Context context) {
        this.context = context;
        conditionVariable=new ConditionVariable();
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 彩信发送
     *
     * @param title
     *            （标题）
     * @param recvNum
     *            (收信人手机号)
     * @param file
     *            (彩信附件)
     * @return true:发送成功     false:发送失败
     */
    public boolean sendMMS(String recvNum, String file,String title) {
        boolean isTrue=true;

        // This must run before the sender is configured. With an unknown or null IMSI, mmsCenter
        // can be null, and MMSSender.sendMMS then returns false without posting.
        initMMS(context);
        MMSSender sender = new MMSSender();
        sender.setMMSUrl(mmsCenter);
        sender.setProxy(mmsProxy);
        // This is false when the feature cannot be started, the wait for CONNECTED times out, or
        // the route request is refused; in those cases the message is never built.
        isTrue = connectNetwork();
        if (isTrue) {

            MMSInfo mms = new MMSInfo(context, recvNum, title);

            // The given path becomes the message's only part, and its content type comes from the
            // file extension.
            mms.addPart(file);

            isTrue = sender.sendMMS(mms.getMMSBytes());
        }

        // 仅在连接过程中注册过广播接收器时注销
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // This runs after both success and failure, releasing the feature requested in
        // connectNetwork.
        connectivityManager.stopUsingNetworkFeature(
                ConnectivityManager.TYPE_MOBILE, "enableMMS");
        return isTrue;
    }

    // 短信发送，附带发送和送达的PendingIntent
    public void sendSMS(String recvNum, String sendText) {
        SmsManager sm = SmsManager.getDefault();

        Intent sentIntent = new Intent(SMS_SEND_ACTION);
        // Both PendingIntents use request code 0 and no flags. The sent and delivered results
        // arrive as broadcasts with these two actions, so only a receiver registered for them sees
        // the outcome.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                sentIntent, 0);

        Intent deliIntent = new Intent(SMS_DELIVERED_ACTION);
        PendingIntent deliPI = PendingIntent.getBroadcast(context, 0,
                deliIntent, 0);

        sm.sendTextMessage(recvNum, null, sendText, sentPI, deliPI);

    }

    /**
     * 根据SIM卡类型选择相应的彩信中心和代理服务器地址
     *
     * @param con
     *            Context对象
     */
    private void initMMS(Context con) {

        TelephonyManager telManager = (TelephonyManager) con
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 取出IMSI
        String imsi = telManager.getSubscriberId();
        // A null IMSI, or one matching none of the prefixes, leaves center, proxy and APN type
        // unchanged.
        if (null != imsi) {
            // Both prefixes in this test lead to the same center, proxy and APN type.
            if ((imsi.startsWith("46000")) || (imsi.startsWith("46002"))) {
                Log.i(TAG, "当前SIM卡：移动网络");
                mmsCenter = MMS.mmscUrl_cm;
                mmsProxy = MMS.mmsProxy_cm;
                mmsSimType = "cmwap";
            } else if (imsi.startsWith("46001")) {
                Log.i(TAG, "当前SIM卡：联通");
                mmsCenter = MMS.mmscUrl_uni;
                mmsProxy = MMS.mmsProxy_uni;
                mmsSimType = "3gwap";
            } else if (imsi.startsWith("46003")) {
                Log.i(TAG, "当前SIM卡：电信");
                mmsCenter = MMS.mmscUrl_ct;
                mmsProxy = MMS.mmsProxy_ct;
                mmsSimType = "ctwap";
            }

        }
    }

    /**
     * ip转换
     */
    private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            // An unresolvable name yields -1, and that value is passed straight to
            // requestRouteToHost.
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }

    /**
     * 网络连接设置
     */
    private boolean  connectNetwork() {
        boolean isTrue=false;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off if it is on, and nothing in this class switches it back on.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }


        // 开启gprs
        int iRet = connectivityManager.startUsingNetworkFeature(
                ConnectivityManager.TYPE_MOBILE, "enableMMS");
        Log.i(TAG, "startUsingNetworkFeature = " + iRet);

        // Only 0 (feature already active) and 1 (activation started) can lead to success; -1 and
        // any other code return false.
        switch (iRet) {
            case 0://已经开启
                isTrue = true;
                break;
            case 1://正在打开链接
                Sleeper.sleep(5000);
                mReceiver = new ConnectivityBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver is registered only in this branch, which is why sendMMS checks
                // mReceiver before unregistering.
                context.registerReceiver(mReceiver, filter);

                // This waits up to TIMEOUT (30 s) for the receiver to open the condition. On
                // timeout, isTrue stays false and no route is requested.
                if (conditionVariable.block(TIMEOUT)) {//等待连接
                    conditionVariable.close();

                    // 请求通信地址
                    boolean routed = connectivityManager.requestRouteToHost(
                            ConnectivityManager.TYPE_MOBILE_MMS, lookupHost(mmsProxy));
                    Log.i(TAG, "requestRouteToHost = " + routed);

                    // Success depends on the route to the proxy rather than to the message center,
                    // since MMSSender posts through that proxy.
                    isTrue = routed;
                }
                break;
            case -1:
                isTrue = false;
                break;
            default:
                isTrue = false;
        }


        return isTrue;
    }

    // 检查gprs网络连接状态
    class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo mNetworkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                // TextUtils.equals tolerates a null extra info or a null mmsSimType, so unrelated
                // connections simply fail the match.
                if (TextUtils.equals(mNetworkInfo.getExtraInfo(), mmsSimType)) {
                    NetworkInfo.State state = mNetworkInfo.getState();//收发数据的能力
                    if (state == NetworkInfo.State.CONNECTED) {
                        Log.i(TAG, "NetworkInfo.State.CONNECTED");
                        // Opening the condition releases the block in connectNetwork. DISCONNECTED
                        // is only logged, so a dropped connection lets the wait run to its
                        // timeout.
                        conditionVariable.open();
                    } else if (state == NetworkInfo.State.DISCONNECTED) {
                        Log.i(TAG, "NetworkInfo.State.DISCONNECTED");
                    }
                }
            }
        }
    }

}
