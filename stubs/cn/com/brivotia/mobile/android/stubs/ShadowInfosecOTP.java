/*
 * Stand-in for InfosecOTP's native methods (vendor library InfosecSMT): the OTP key pair, the
 * seed and the codes, kept in the native store as ../shared/STANDINS.md fixes them.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecOTP.class)
public class ShadowInfosecOTP {

    private static NativeStore.Slot slot(String alias) {
        return NativeStore.get().otps.get(alias);
    }

    /** The first call for an alias makes its SM2 pair under PIN; later calls check the PIN. */
    @Implementation
    protected String getPubKeyNative(String alias, String PIN) throws Exception {
        NativeStore.Slot slot = slot(alias);
        if (slot == null) {
            KeyPair pair = Crypto.keyPair("SM2", 256);
            slot = new NativeStore.Slot();
            slot.key = pair.getPrivate().getEncoded();
            slot.chain.add(pair.getPublic().getEncoded());
            slot.pin = PIN;
            NativeStore.get().otps.put(alias, slot);
            NativeStore.save();
        } else if (NativeStore.check(slot, PIN) != NativeStore.PIN_OK) {
            return null;
        }
        return Crypto.b64(slot.chain.get(0));
    }

    @Implementation
    protected boolean writeSeedNative(String alias, String seed) {
        NativeStore.Slot slot = slot(alias);
        try {
            slot.seed = Crypto.decryptWith(slot.privateKey(), Crypto.unb64(seed));
            NativeStore.save();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected String getOTPNative(String alias, String PIN, String algorithm, long time, String challenge, int digit,
                                  int step) throws Exception {
        NativeStore.Slot slot = slot(alias);
        if (NativeStore.check(slot, PIN) != NativeStore.PIN_OK || slot.seed == null) {
            return null;
        }
        if ("GUOMI".equals(algorithm)) {
            byte[] q = challenge == null ? null : challenge.getBytes(StandardCharsets.UTF_8);
            return Util.genTimeOTP(slot.seed, time / step, q, digit);
        }
        if (!"OATH".equals(algorithm)) {
            return null;
        }
        // RFC 6238 TOTP, HMAC-SHA1, time in milliseconds
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(slot.seed, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 1000 / step).array());
        int offset = h[h.length - 1] & 0xf;
        int binary = ByteBuffer.wrap(h, offset, 4).getInt() & 0x7fffffff;
        String code = String.valueOf(binary % (long) Math.pow(10, digit));
        return "0".repeat(digit - code.length()) + code;
    }

    @Implementation
    protected int verifyPINNative(String alias, String PIN) {
        return NativeStore.check(slot(alias), PIN);
    }

    @Implementation
    protected boolean changePINNative(String alias, String oldPIN, String newPIN) {
        return NativeStore.changePIN(slot(alias), oldPIN, newPIN);
    }

    @Implementation
    protected boolean checkSeedNative(String alias) {
        return slot(alias) != null && slot(alias).seed != null;
    }

    @Implementation
    protected boolean clearDataNative(String alias) {
        boolean removed = NativeStore.get().otps.remove(alias) != null;
        NativeStore.save();
        return removed;
    }
}
