package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.util.Util;

import java.nio.ByteBuffer;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OtpJobsTest extends SdkTestSupport {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own
     * InfosecOTP.
     */
    private final InfosecOTP otp = new InfosecOTP();

    private String requestSeed() throws InterruptedException {
        // Returns only the result ID; the seed itself is compared through server.seed and the
        // generated codes.
        return await(l -> otp.requestSeed("o1", PIN, l)).getResultID();
    }

    /** RFC 6238 with HMAC-SHA1, six digits, 60-second steps. */
    private static String totp(byte[] seed, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        // The counter is whole minutes since the epoch as 8 big-endian bytes, e.g. millis
        // 1800000000000 gives counter 30000000.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 60000).array());
        // HMAC-SHA1 yields 20 bytes, and the low four bits of the last byte pick an offset from 0
        // to 15, so the four bytes read always fit.
        int o = h[19] & 0xf;
        // Masking the sign bit keeps the value non-negative before taking six decimal digits; %06d
        // pads, e.g. 4217 becomes "004217".
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
    }

    @Test
    public void requestSeedStoresTheServersSeed() throws Exception {
        // Before sign-up the request is refused with IE1001.
        assertEquals("IE1001", requestSeed());
        signUpOk(ALICE, ALICE_CODE);
        // Sign-up alone stores no seed; only the successful request that follows does.
        assertFalse(otp.checkSeedExist("o1"));
        assertEquals("000000", requestSeed());
        assertTrue(otp.checkSeedExist("o1"));
    }

    @Test
    public void updateSeedReplacesItAndNeedsASeedFirst() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        // With no seed yet, update is refused with RS0049 rather than creating one.
        assertEquals("RS0049", await(l -> otp.updateSeed("o1", PIN, l)).getResultID());
        assertEquals("000000", requestSeed());
        String before = otp.getOTP("o1", PIN, "GUOMI", 1800000000L, null, 8, 60);
        assertEquals("000000", await(l -> otp.updateSeed("o1", PIN, l)).getResultID());
        // The same time now gives a different code, so the update changed the stored seed.
        assertNotEquals(before, otp.getOTP("o1", PIN, "GUOMI", 1800000000L, null, 8, 60));
        // The expected value shows getOTP's time 1800000000 with step 60 as counter 1800000000 /
        // 60 = 30000000, over the server's updated seed.
        assertEquals(Util.genTimeOTP(server.seed(ALICE), 30000000L, null, 8),
                otp.getOTP("o1", PIN, "GUOMI", 1800000000L, null, 8, 60));
    }

    @Test
    public void statusIsAppliedBeforeASeedAndEffectiveAfter() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("未申请", await(otp::getStatus).getResultDesc());
        assertEquals("000000", requestSeed());
        assertEquals("已生效", await(otp::getStatus).getResultDesc());
    }

    @Test
    public void codesFollowTheStoredSeed() throws Exception {
        signUpOk(BOB, BOB_CODE);
        assertEquals("000000", requestSeed());
        byte[] seed = server.seed(BOB);
        long now = System.currentTimeMillis();
        String code = otp.genOTP("o1", PIN);
        // A minute boundary can fall between reading now and genOTP's own clock read, so the code
        // of either step is accepted.
        assertTrue(List.of(totp(seed, now), totp(seed, System.currentTimeMillis())).contains(code));
        assertEquals(Util.genTimeOTP(seed, 1800000000L / 60, "c1".getBytes(), 6),
                otp.getOTP("o1", PIN, "GUOMI", 1800000000L, "c1", 6, 60));
        // Zero time, zero digits, zero step, an algorithm other than "GUOMI" and a wrong PIN each
        // give null instead of a code.
        assertNull(otp.getOTP("o1", PIN, "GUOMI", 0, null, 6, 60));
        assertNull(otp.getOTP("o1", PIN, "GUOMI", 1800000000L, null, 0, 60));
        assertNull(otp.getOTP("o1", PIN, "GUOMI", 1800000000L, null, 6, 0));
        assertNull(otp.getOTP("o1", PIN, "HOTP", 1800000000L, null, 6, 60));
        assertNull(otp.getOTP("o1", "bad", "GUOMI", 1800000000L, null, 6, 60));
    }

    @Test
    public void pinSeedAndClear() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("000000", requestSeed());
        assertEquals(5, otp.verifyPIN("o1", "bad"));
        // The failed attempt just before does not stop the right PIN from verifying.
        assertEquals(10000, otp.verifyPIN("o1", PIN));
        assertFalse(otp.changePIN("o1", "bad", "654321"));
        assertTrue(otp.changePIN("o1", PIN, "654321"));
        assertEquals(10000, otp.verifyPIN("o1", "654321"));
        // Clearing the alias removes its seed, so checkSeedExist turns false again.
        assertTrue(otp.clearData("o1"));
        assertFalse(otp.checkSeedExist("o1"));
    }
}
