package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class InfosecSocketRequest {

    /**
     *
     * SSLContext创建<br/><br/>
     *
     * @param mInfosecSocketParam
     *          SocketParam参数设置类
     *
     * @return InfosecSSL Socket句柄
     *
     */
    public long createSSLContext(@NonNull InfosecSocketParam mInfosecSocketParam) {
        // Returns a native session handle, or 0 on failure.
        return initSSLClientNative(mInfosecSocketParam);
    }

    /**
     *
     * SSL数据发送<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     * @param bytes
     *          需要发送数据
     *
     * @return 发送结果 (true 成功， false 失败)
     *
     */
    public boolean sendSSLData(long mSSLContext, byte[] bytes) {
        // The native call returns 0 on success.
        return sendSSLDataNative(mSSLContext, bytes) == 0;
    }

    /**
     *
     * SSL数据接收<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     *
     * @return 返回数据字节流
     *
     */
    public byte[] recvSSLData(long mSSLContext) {
        return recvSSLDataNative(mSSLContext);
    }

    /**
     *
     * SSL数据接收<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     * @param mLen
     *          接收数据长度
     *
     * @return 返回数据字节流
     *
     */
    public byte[] recvSSLData(long mSSLContext, long mLen) {
        // Receives up to mLen bytes, as the stream read relies on.
        return recvSSLDataWithSizeNative(mSSLContext, mLen);
    }

    /**
     *
     * SSL OutputStream通道方式写入数据，发送<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     * @param bytes
     *          需要发送数据
     *
     * @return 底层写入结果
     *
     */
    public int writeSSLData(long mSSLContext, byte[] bytes) {
        // The native result is returned unchanged; the output stream throws IOException when it is
        // not 0.
        return writeSSLDataNative(mSSLContext, bytes);
    }

    /**
     *
     * SSL InputStream通道方式读取数据，接收<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     * @param mLen
     *          接收数据最大长度
     *
     * @return 返回数据字节流
     *
     */
    public byte[] readSSLData(long mSSLContext, long mLen) {
        return readSSLDataNative(mSSLContext, mLen);
    }

    /**
     *
     * SSLContext资源释放<br/><br/>
     *
     * @param mSSLContext
     *          SSLContext上下文环境
     *
     * @return 释放结果 (true 成功， false 失败)
     *
     */
    public boolean closeSSLContext(long mSSLContext) {
        // A native result of 0 means the release succeeded.
        return releaseConnectNative(mSSLContext) == 0;
    }

    @Keep
    private native long initSSLClientNative(InfosecSocketParam infosecSocketParam);

    @Keep
    private native int sendSSLDataNative(long sslContext, byte[] sendBuf);

    @Keep
    private native byte[] recvSSLDataNative(long sslContext);

    @Keep
    private native byte[] recvSSLDataWithSizeNative(long sslContext, long nLen);

    @Keep
    private native int writeSSLDataNative(long sslContext, byte[] sendBuf);

    @Keep
    private native byte[] readSSLDataNative(long sslContext, long nLen);

    @Keep
    private native int releaseConnectNative(long sslContext);

}
