/*
 * Holds one outgoing multimedia message and encodes it into bytes. The constructor keeps the
 * recipient and subject and starts an empty PduBody. Each addPart call appends one UTF-8 part
 * whose data URI is the given path and whose content type is guessed from the path's extension.
 * getMMSBytes wraps subject, recipient and body in a SendReq and encodes it with PduComposer, so
 * parts must be added before it is called.
 */
package com.landicorp.mms;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.landicorp.poslog.Log;

class MMSInfo {


    private static final String TAG = "landi_tag_mms";
    private Context context;
    private String receiveNum;//收信人号码
    private String theme;//信息主题
    private PduBody pduBody;//彩信内容
    /**
     * Part names are numbered from 1 and the count grows with each addPart, so the first part is
     * named 附件1 and the second 附件2.
     */
    private int partCount = 1;

    public MMSInfo(final Context context,final String recvNum, final String title){
        this.context = context;
        this.receiveNum = recvNum;
        this.theme = title;
        this.pduBody = new PduBody();
    }

    public void addPart(String uri){
        PduPart part = new PduPart();
        // 设置Charset，Content-Type
        part.setCharset(CharacterSets.UTF_8);
        // The name is encoded with the platform default charset, not the UTF-8 charset set on the
        // part.
        part.setName(("附件" + (partCount++)).getBytes());
        // 设置part的type
        setContentType(part, uri);
        part.setDataUri(Uri.parse(uri));

        pduBody.addPart(part);

    }

    private void setContentType(PduPart part, String uri){
        // 根据文件后缀名获得类型
        String type = getTypeFromUri(uri);
        Log.i(TAG,"type:"+type);
        // Matching is exact and case-sensitive, so ".JPG" or ".png" fall through to the final
        // branch.
        if(type.equals(".gif")){
            Log.i(TAG, "setContentType: image/gif");
            part.setContentType("image/gif".getBytes());
        }
        else if(type.equals(".jpg")
                ||type.equals(".jpeg")){
            Log.i(TAG, "setContentType: image/jpeg");
            part.setContentType("image/jpeg".getBytes());
        }
        else if(type.equals(".bmp")){
            Log.i(TAG, "setContentType: image/bmp");
            part.setContentType("image/bmp".getBytes());
        }
        else if(type.equals(".wav")){
            Log.i(TAG, "setContentType: audio/x-wav");
            part.setContentType("audio/x-wav".getBytes());
        }
        else if(type.equals(".wma")){
            Log.i(TAG, "setContentType: audio/x-ms-wma");
            part.setContentType("audio/x-ms-wma".getBytes());
        }
        else if(type.equals(".mp3")){
            Log.i(TAG, "setContentType: audio/x-mpeg");
            part.setContentType("audio/x-mpeg".getBytes());
        }
        else if(type.equals(".wmv")){
            Log.i(TAG, "setContentType: video/x-ms-wmv");
            part.setContentType("video/x-ms-wmv".getBytes());
        }
        else if(type.equals(".3gp")){
            Log.i(TAG, "setContentType: video/3gpp");
            part.setContentType("video/3gpp".getBytes());
        }
        else if(type.equals(".avi")){
            Log.i(TAG, "setContentType: video/x-msvideo");
            part.setContentType("video/x-msvideo".getBytes());
        }
        else{
            //图像资源默认为image/jpeg
            Log.i(TAG, "no suite type;setContentType: image/jpeg");
            // Any unlisted or missing extension, including the empty string from getTypeFromUri,
            // is labelled image/jpeg.
            part.setContentType("image/jpeg".getBytes());
        }
    }

    /**
     * 由附件的路径得到附件的后缀名
     *
     * @param uri 附件路径
     * @return 含"."的后缀名，无后缀时为空串
     */
    private String getTypeFromUri(String uri) {
        // The last dot anywhere in the string is used. For "/data/v1.2/file" the result is
        // ".2/file", which then gets the image/jpeg default.
        int index = uri.lastIndexOf(".");
        if (index < 0) {
            return "";
        }
        String type = uri.substring(index, uri.length());
        return type;
    }

    /**
     * 返回彩信字节流
     *
     * @return 生成的彩信字节流
     */
    public byte[] getMMSBytes() {
        // A new SendReq is built on each call around the same PduBody, so parts added later show
        // up in later encodings.
        PduComposer pduComposer = new PduComposer(context, initSendReq());
        byte[] bytes = pduComposer.make();
        return bytes;
    }

    /**
     * 设置SendReq实例的相关属性值
     *
     * @return 设置后的SendReq实例
     */
    private SendReq initSendReq() {
        SendReq request = new SendReq();

        // Subject
        EncodedStringValue[] subject = EncodedStringValue.extract(this.theme);
        // A null or empty extraction leaves the subject unset; otherwise only the first value is
        // used.
        if ((subject != null) && (subject.length > 0)) {
            request.setSubject(subject[0]);
        }

        // To(手机号码)
        EncodedStringValue[] to = EncodedStringValue.extract(this.receiveNum);
        // Only one recipient is added even if the number string yields several values, and none is
        // added if extraction yields nothing.
        if ((to != null) && (to.length > 0)) {
            request.addTo(to[0]);
        }

        request.setBody(pduBody);

        return request;
    }

}
