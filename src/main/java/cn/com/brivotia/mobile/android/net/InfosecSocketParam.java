/*
 * Carries connection settings from InfosecSSL and InfosecSSLSocket into
 * InfosecSocketRequest.createSSLContext, which hands the object to native code. Timeouts are whole
 * seconds. Client credentials come either as file paths with a key password or as an alias and
 * PIN; InfosecSSL fills only one of the two, file paths first, while InfosecSSLSocket may fill
 * both.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Fields are kept under their names, so native code can read them by field name.
 */
@Keep
public class InfosecSocketParam {
    @Keep
    private String hostIP;
    @Keep
    private int hostPort;
    /**
     * Seconds; both callers default it to 30, matching connectTimeout.
     */
    @Keep
    private int responseTimeout;
    @Keep
    private int connectTimeout;
    /**
     * InfosecSSL passes its whole array, while InfosecSSLSocket always passes a single path.
     */
    @Keep
    private String[] caFile;
    @Keep
    private String signCert;
    @Keep
    private String signKey;
    /**
     * Second certificate and key pair; InfosecSSL sets it only when the sign pair is also set.
     */
    @Keep
    private String encCert;
    @Keep
    private String encKey;   //客户端SM证书
    /**
     * Password for the key files, used with the file-path credentials.
     */
    @Keep
    private String sslPasswd;
    /**
     * Alias and PIN form the other credential kind.
     */
    @Keep
    private String certAlias;
    @Keep
    private String certPIN;

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(@NonNull String hostIP) {
        this.hostIP = hostIP;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String[] getCaFile() {
        return caFile;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later edits to that array are seen here.
     */
    public void setCaFile(@NonNull String[] caFile) {
        this.caFile = caFile;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getSslPasswd() {
        return sslPasswd;
    }

    public void setSslPasswd(String sslPasswd) {
        this.sslPasswd = sslPasswd;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public String getCertPIN() {
        return certPIN;
    }

    public void setCertPIN(String certPIN) {
        this.certPIN = certPIN;
    }
}
