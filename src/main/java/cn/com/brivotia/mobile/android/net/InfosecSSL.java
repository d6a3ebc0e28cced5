package cn.com.brivotia.mobile.android.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * SSL协议通信接口类<br/><br/>
 *
 * 使用SSL协议连接服务需要设置以下项目:<br/>
 * 1)	服务器地址 {@link #setHost(String, int)}<br/>
 * 2)	可选，连接超时时间 {@link #setTimeOut(int)}<br/>
 * 3)	服务器验证证书 {@link #setCACert(String[])}<br/>
 * 4)	客户端证书设置，此处有两选择(a or b)<br/>
 * 	a)	文件方式客户端证书 {@link #setRSAClientCert(String,String,String)}、 {@link #setSMClientCert(String, String, String, String, String)}<br/>
 * 	b)	本地客户端证书 {@link #setLocalClientCert(String, String)}<br/>
 * 5)	可选，执行HTTPS请求 {@link #execute(String, Map)}、 {@link #execute(String, String)}<br/>
 * 6)	可选，创建会话通道  {@link #sslConnect()}<br/>
 * 6.1)	 写入数据  {@link #sslWrite(byte[])}<br/>
 * 6.2)	 读取数据  {@link #sslRead()}、 {@link #sslRead(int)}<br/>
 * 6.3)	 释放通道 {@link #releaseConnection()}<br/>
 *
 */
@Deprecated
public class InfosecSSL {
    private String hostIP;   // 服务器IP(必选项)
    private int hostPORT;   //服务器端口(必选项)
    private int connectTimeout = 30;   //连接超时时间
    private int readTimeout = 30;   //读超时时间
    private String[] trustCACerts;   //信任CA证书(必选项)

    private String signCert, signKey, encCert, encKey;   //客户端证书
    private String keyPassword; //客户端证书秘钥的密码

    private String alias, PIN;   //本地客户端证书参数
    /**
     * Native handle; 0 means no session exists.
     */
    private long mSSLContext; //SSL会话句柄
    private InfosecSocketRequest mInfosecSocketRequest;

    /**
     * 设置参与HTTPS认证的CA证书<br/>
     * @param cacerts
     *          必选项，CA证书文件路径
     * @return boolean
     */
    @Deprecated
    public boolean setCACert(@NonNull String[] cacerts) {
        this.trustCACerts = cacerts;

        return true;
    }

    /**
     * 设置RSA客户端证书参数<br/>
     * @param path
     *          客户端证书存储路径 （pem格式路径）
     * @param keypath
     *          客户端证书秘钥存储路径 （pem格式路径）
     * @param keyPwd
     *          客户端证书秘钥存储密码
     * @return boolean
     */
    public boolean setRSAClientCert(@NonNull String path, @NonNull String keypath, @NonNull String keyPwd) {
        this.signCert = path;
        this.signKey = keypath;
        this.keyPassword = keyPwd;

        return true;
    }

    /**
     * 设置SM客户端证书参数<br/>
     * @param encCert
     *          客户端加密证书存储路径 （pem格式路径）
     * @param encKey
     *          客户端加密证书秘钥存储路径 （pem格式路径）
     * @param signCert
     *          客户端签名证书存储路径 （pem格式路径）
     * @param signKey
     *          客户端签名证书秘钥存储路径 （pem格式路径）
     * @param keyPwd
     *          客户端证书秘钥存储密码
     * @return boolean
     */
    public boolean setSMClientCert(@NonNull String encCert,@NonNull String encKey,
                                   @NonNull String signCert,@NonNull String signKey,
                                   @NonNull String keyPwd) {
        this.signCert = signCert;
        this.signKey = signKey;
        this.encCert = encCert;
        this.encKey = encKey;
        this.keyPassword = keyPwd;

        return true;
    }

    /**
     * 设置本地客户端证书参数<br/>
     * @param alias
     *          本地客户端证书的别名索引
     * @param PIN
     *          本地客户端证书的PIN码
     *
     * @return boolean
     */
    public boolean setLocalClientCert(@NonNull String alias, @NonNull String PIN) {
        this.alias = alias;
        this.PIN = PIN;

        return true;
    }

    /**
     * 设置服务器网络节点<br/>
     *
     * @param IP
     *         服务器IP地址
     * @param PORT
     *         服务器端口号
     * @return
     *         true
     */
    public boolean setHost(@NonNull String IP, int PORT) {
        this.hostIP = IP;
        this.hostPORT = PORT;

        return true;
    }

    /**
     * 设置连接超时时间(可选)<br/>
     *
     * @param timeOutSeconds
     *         连接超时时间(秒)
     */
    public boolean setTimeOut(int timeOutSeconds) {
        // One value sets both the connect timeout and the read timeout, in seconds.
        this.connectTimeout = timeOutSeconds;
        this.readTimeout = timeOutSeconds;

        return true;
    }

    /**
     * InfosecSSL协议执行请求<br/>
     *
     * @param endPoint
     *         请求路径
     * @param params
     *         请求字段
     * @return
     *         服务端返回数据
     */
    public String execute(@NonNull final String endPoint, Map<String, String> params) {
        String mRet=null;
        // Fields are joined as key=value pairs separated by '&', in the map's iteration order;
        // keys and values are not URL-encoded, so a value containing '&' or '=' changes the field
        // layout. A null value is written as the text "null".
        String mFields = "";
        if(params != null && params.size() > 0) {
            Iterator<String> iterator = params.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                mFields = mFields.concat(key).concat("=").concat(String.valueOf(params.get(key))).concat("&");
            }
            // The loop always leaves one trailing '&'; dropping it turns {a=1, b=2} into "a=1&b=2"
            // rather than "a=1&b=2&".
            if(mFields.endsWith("&")) {
                mFields = mFields.substring(0, mFields.lastIndexOf("&"));
            }
            mRet=execute(endPoint, mFields);
        }else{
            //请求参数设置为null
            mRet=execute(endPoint,(String)null);
        }
        return mRet;
    }

    /**
     * InfosecSSL协议执行请求<br/>
     *
     * @param endPoint
     *         请求路径
     * @param field
     *         请求字段
     * @return
     *         服务端返回数据
     */
    public String execute(@NonNull final String endPoint, final String field){
        String mRet=null;
        InfosecHttpParam mhttpParam = new InfosecHttpParam();
        String serverURL = "https://".concat(hostIP).concat(":").concat(String.valueOf(hostPORT))
                .concat(endPoint.startsWith(File.separator)?"":File.separator).concat(endPoint);
        mhttpParam.setServerURL(serverURL);
        // Timeouts are stored in seconds; this request parameter takes milliseconds, so 30 becomes
        // 30000.
        mhttpParam.setRequestTimeout(readTimeout * 1000);
        mhttpParam.setConnectTimeout(connectTimeout * 1000);
        // Only the first CA path is passed here, while sslConnect passes the whole array.
        // setCACert must have been called with at least one entry, or this line throws.
        mhttpParam.setCaFile(this.trustCACerts[0]);
        // File-based client certificates take precedence over the local alias/PIN pair. The SM
        // encryption pair is added only when both its parts are set, and the key password goes
        // with either file-based form.
        if(!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signKey)) {
            mhttpParam.setSignCert(this.signCert);
            mhttpParam.setSignKey(this.signKey);
            if(!TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encKey)) {
                mhttpParam.setEncCert(this.encCert);
                mhttpParam.setEncKey(this.encKey);
            }
            mhttpParam.setSslPasswd(keyPassword);
        } else if(!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(PIN)) {
            mhttpParam.setCertAlias(alias);
            mhttpParam.setCertPIN(PIN);
        }
        InfosecHttpRequest mInfosecHttpRequest=new InfosecHttpRequest();
        // An empty or null field selects GET, and any other field selects POST with the field as
        // the body.
        if(TextUtils.isEmpty(field)) {
            mRet=mInfosecHttpRequest.get(mhttpParam);
        }else{
            mhttpParam.setPostField(field);
            mRet=mInfosecHttpRequest.post(mhttpParam);
        }
        return mRet;
    }

    /**
     * InfosecSSL会话建立<br/>
     *
     * @return boolean
     */
    public boolean sslConnect() {
        InfosecSocketParam mSocketParam = new InfosecSocketParam();
        mSocketParam.setHostPort(this.hostPORT);
        mSocketParam.setHostIP(this.hostIP);
        mSocketParam.setConnectTimeout(this.connectTimeout);
        mSocketParam.setResponseTimeout(this.readTimeout);
        mSocketParam.setCaFile(this.trustCACerts);
        if(!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signKey)) {
            mSocketParam.setSignCert(this.signCert);
            mSocketParam.setSignKey(this.signKey);
            if(!TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encKey)) {
                mSocketParam.setEncCert(this.encCert);
                mSocketParam.setEncKey(this.encKey);
            }
            mSocketParam.setSslPasswd(keyPassword);
        } else if(!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(PIN)) {
            mSocketParam.setCertAlias(alias);
            mSocketParam.setCertPIN(PIN);
        }
        mInfosecSocketRequest=new InfosecSocketRequest();
        // A handle of 0 means the native context could not be created. sslWrite, sslRead and
        // releaseConnection all rely on this handle, so they must not be called before sslConnect.
        mSSLContext = mInfosecSocketRequest.createSSLContext(mSocketParam);
        return mSSLContext!=0;
    }

    /**
     * InfosecSSL会话写入数据<br/>
     *
     * @param bytes
     *         数据
     */
    public boolean sslWrite(byte[] bytes){
        return mSSLContext != 0 && mInfosecSocketRequest.sendSSLData(mSSLContext,bytes);
    }

    /**
     * InfosecSSL会话读取数据<br/>
     *
     */
    public byte[] sslRead(){
        return mSSLContext == 0 ? null : mInfosecSocketRequest.recvSSLData(mSSLContext);
    }

    /**
     * InfosecSSL会话读取数据<br/>
     *
     * @param mlen
     *         读取数据长度
     */
    public byte[] sslRead(int mlen){
        return mSSLContext == 0 ? null : mInfosecSocketRequest.recvSSLData(mSSLContext, mlen);
    }

    /**
     * 强制释放创建的InfosecSSL会话<br/>
     *
     */
    public void releaseConnection(){
        // The result of the release is discarded. The handle is cleared afterwards, so a second
        // release does nothing and a later read or write does not pass the released handle.
        if (mSSLContext != 0) {
            mInfosecSocketRequest.closeSSLContext(mSSLContext);
            mSSLContext = 0;
        }
    }

}
