package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 证书管理应用服务Sdk初始化接口
 */
@Keep
public class IMSSdk {
    //MAuthServer 应用名称
    public static String APP_NAME = "MAuthServer";
    //服务器地址
    public static String HOST;
    //请求协议(http 或 https)
    public static String PROTOCOL;

    public static Context mContext;
    //HTTPS信任证书(base64编码)
    public static String HTTPS_CERT;
    //协同标识
    public static boolean mJoint;
    //错误码
    @Keep
    public static int errCode;
    //错误信息
    @Keep
    public static String errMessage;

    static {
        System.loadLibrary("InfosecMSSL");
        System.loadLibrary("InfosecSMT");
    }

    /**
     * 初始化
     * @param host            应用服务器地址
     * @param joint           协同标识
     * @param base64HttpsTrustCert HTTPS证书信任文件 base64编码后字符串，为空时使用http
     */
    public static boolean initialization(@NonNull Context context, @NonNull String host, boolean joint, String base64HttpsTrustCert) {
        mContext = context;
        HOST = host;
        mJoint = joint;
        HTTPS_CERT = base64HttpsTrustCert;
        // TextUtils.isEmpty treats both null and "" as empty, so omitting the certificate selects
        // plain http and any non-empty string selects https.
        if (TextUtils.isEmpty(base64HttpsTrustCert)) {
            PROTOCOL = "http";
        } else {
            PROTOCOL = "https";
        }
        return initializationNative(mContext);
    }

    /**
     * 本地库初始化
     */
    @Keep
    private static native boolean initializationNative(Context context);


}
