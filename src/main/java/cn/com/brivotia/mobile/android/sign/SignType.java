/*
 * Signing modes whose integer values (raw 0, attach 1, detach 2) are passed to the native signer.
 */
package cn.com.brivotia.mobile.android.sign;

/**
 * 签名类型<br>
 */

public enum SignType {
    /**
     * 原文签名<br>
     */
    RAW(0X0),
    /**
     * Detach签名<br>
     */
    DETACH(0X2),
    /**
     * Attach签名<br>
     */
    ATTACH(0X1);

    int value;

    SignType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
