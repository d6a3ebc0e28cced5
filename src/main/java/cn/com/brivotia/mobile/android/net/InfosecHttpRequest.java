/*
 * Runs GET, POST, download and upload through native methods that each take an InfosecHttpParam.
 * Apart from the -1 default of responseCode, nothing in Java assigns errNo, errMsg, header or
 * responseCode. Callers such as InfosecHttpsURLConnection read them after a call to get the
 * response header, status and error.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * 通过本地方法执行http请求
 */
@Keep
public class InfosecHttpRequest {
    private int errNo;
    private String errMsg;
    private String header;

    /**
     * Protected, so InfosecHttpsURLConnection in this package reads it directly after each
     * request.
     */
    protected int responseCode = -1;

    /**
     * 执行http的GET请求
     *
     * @param param GET请求参数
     * @return http响应数据
     */
    public String get(@NonNull InfosecHttpParam param) {
        return performGetNative(param);
    }

    /**
     * 执行http的POST请求
     *
     * @param param POST请求参数
     * @return http响应数据
     */
    public String post(@NonNull InfosecHttpParam param) {
        return performPostNative(param);
    }

    /**
     * 下载文件
     *
     * @param param file内容
     * @return 成功返回true, 失败返回false
     */
    public boolean downloadFile(@NonNull InfosecHttpParam param) {
        // Only a native result of 0 counts as success; any other value gives false.
        return performDownloadNative(param) == 0;
    }

    /**
     * 上传文件
     *
     * @param param file内容
     * @return 成功返回true, 失败返回false
     */
    public boolean uploadFile(@NonNull InfosecHttpParam param) {
        return performUploadNative(param) == 0;
    }

    /**
     * 获取http头部信息
     */
    public String getHeader() {
        return header;
    }

    /**
     * 获取失败错误码信息
     */
    public int getErrNo() {
        return errNo;
    }

    /**
     * 获取错误信息
     */
    public String getErrMsg() {
        return errMsg;
    }

    @Keep
    private native int performDownloadNative(InfosecHttpParam httpParam);

    @Keep
    private native String performGetNative(InfosecHttpParam httpParam);

    @Keep
    private native String performPostNative(InfosecHttpParam httpParam);

    @Keep
    private native int performUploadNative(InfosecHttpParam httpParam);
}
