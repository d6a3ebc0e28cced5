package cn.com.brivotia.mobile.android.util;

/**
 * 十六进制编码工具类
 */
public class Hex {
    /**
     * 字节数组转十六进制字符串(大写)
     */
    public static String byte2Hex(byte[] bytes) {
        return org.bouncycastle.util.encoders.Hex.toHexString(bytes).toUpperCase();
    }

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] hex2Byte(String hex) {
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
