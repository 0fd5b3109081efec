/*
 * Mutable bean for the host's online reply, split into the authorisation response code, the issuer
 * authentication data and two issuer script groups. Each part is kept as raw bytes under the EMV
 * tag in its comment.
 */
package com.landicorp.mpos.reader.model;

/**
 * 联机响应数据, 交给读卡器做联机结果处理
 */
public class MPosPBOCOnlineData {
    private byte[] authorizationRespCode; //8A 授权响应码
    private byte[] issuerAuthentication; //91 发卡行认证数据
    /**
     * The 71 and 72 scripts are kept in separate fields so each can be passed on for its own point
     * in processing.
     */
    private byte[] script71; //71 发卡行脚本(第二次GAC前)
    private byte[] script72; //72 发卡行脚本(第二次GAC后)

    public byte[] getAuthorizationRespCode() {
        return authorizationRespCode;
    }

    public void setAuthorizationRespCode(byte[] authorizationRespCode) {
        this.authorizationRespCode = authorizationRespCode;
    }

    public byte[] getIssuerAuthentication() {
        return issuerAuthentication;
    }

    public void setIssuerAuthentication(byte[] issuerAuthentication) {
        this.issuerAuthentication = issuerAuthentication;
    }

    public byte[] getScript71() {
        return script71;
    }

    public void setScript71(byte[] script71) {
        this.script71 = script71;
    }

    public byte[] getScript72() {
        return script72;
    }

    public void setScript72(byte[] script72) {
        this.script72 = script72;
    }
}
