package cn.com.brivotia.mobile.android.util;

/**
 * SM3摘要
 */
public class SM3Digest {
    private final org.bouncycastle.crypto.digests.SM3Digest digest = new org.bouncycastle.crypto.digests.SM3Digest();

    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    /**
     * 输出32字节摘要到out
     */
    public void digest(byte[] out) {
        digest.doFinal(out, 0);
    }
}
