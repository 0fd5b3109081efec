/*
 * Posts an encoded multimedia message to a message center over HTTP through a proxy. setMMSUrl and
 * setProxy write the center URL and proxy host into static fields. Those fields are shared by all
 * instances and must be set before sendMMS, which is itself static. sendMMS returns true only for
 * an HTTP 200 reply; other statuses and any exception give false.
 */
package com.landicorp.mms;

import com.landicorp.poslog.Log;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 彩信发送方
 */
class MMSSender {


    // 发送前需要调用初始化方法setMMSUrl()和setProxy()
    private static String mmsCenter;
    /**
     * The field is static, so the last setProxy call from any instance wins.
     */
    private static String MMS_PROXY;
    private static final String TAG = "landi_tag_mms";

    /**
     * The proxy is always contacted on this port, whatever the center URL says.
     */
    private static final int MMS_PORT = 80;
    private static final String HDR_KEY_ACCEPT = "Accept";
    private static final String HDR_KEY_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HDR_VALUE_ACCEPT =
            "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";

    /**
     * 通过代理以Http Post方式发送彩信
     *
     * @param bytes 彩信的二进制源码
     * @return true 成功，false 失败
     */
    public static boolean sendMMS(byte[] bytes) {
        Log.i(TAG, "进入sendMMS方法");
        // A null center stops the send before any connection. A null proxy is not checked here; it
        // fails when the HttpHost is built and is caught below as false.
        if (mmsCenter == null) {
            Log.i(TAG, "mmsCenter == null");
            return false;
        }

        boolean result = false;

        // 连接超时时间，单位毫秒
        int CONNECTION_TIMEOUT = 30 * 1000;

        try {
            HttpHost mmsProxy = new HttpHost(MMS_PROXY, MMS_PORT);
            HttpParams httpParams = new BasicHttpParams();
            // The proxy route and connection timeout go into the params the client is built with,
            // so the post to mmsCenter is sent via the proxy.
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, mmsProxy);
            // 设置连接超时时间
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    CONNECTION_TIMEOUT);

            // 通过代理创建HttpClient
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpPost httpPost = new HttpPost(mmsCenter);

            // 设置内容类型-编码方式
            ByteArrayEntity entity = new ByteArrayEntity(bytes);
            // Marks the body as an encoded MMS message for the center.
            entity.setContentType("application/vnd.wap.mms-message");
            httpPost.setEntity(entity);

            // add header
            httpPost.addHeader(HDR_KEY_ACCEPT, HDR_VALUE_ACCEPT);
            httpPost.addHeader(HDR_KEY_ACCEPT_LANGUAGE, "UTF-8");
            httpPost.addHeader("user-agent",
                    "Mozilla/5.0(Linux;U;Android 2.1-update1;zh-cn;ZTE-C_N600/"
                            + "ZTE-C_N600V1.0.0B02;240*320;CTC/2.0)AppleWebkit/530.17("
                            + "KHTML,like Gecko) Version/4.0 Mobile Safari/530.17");
            HttpParams params = httpClient.getParams();
            // This is applied to the client's own params after construction, alongside those
            // passed in.
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            Log.i(TAG, "准备执行发送");
            HttpResponse response = httpClient.execute(httpPost);
            Log.i(TAG, "开始发送");
            StatusLine status = response.getStatusLine();
            Log.i(TAG, "status: " + status.getStatusCode());
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                Log.d(TAG, "!200 服务器连接失败 HTTP error: "
                        + status.getStatusCode() + "\r\n" + status.getReasonPhrase());
            } else {
                result = true;
            }
        } catch (Exception e) {
            // Exceptions such as connect timeouts or unresolvable hosts are printed and reported
            // as false rather than thrown to the caller.
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 设置彩信中心地址
     *
     * @param mmsCtr 彩信中心地址
     */
    public void setMMSUrl(String mmsCtr) {
        Log.i(TAG, "setMmsCenter:" + mmsCtr);
        mmsCenter = mmsCtr;
    }

    /**
     * 设置代理地址
     *
     * @param proxy 代理地址
     */
    public void setProxy(String proxy) {
        Log.i(TAG, "setProxy:" + proxy);
        MMS_PROXY = proxy;
    }

}
