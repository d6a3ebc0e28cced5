package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import org.junit.Test;

public class SignJobsTest extends SdkTestSupport {
    /**
     * A new instance per test, like the server and SDK state set up in the base class.
     */
    private final InfosecSign sign = new InfosecSign();

    private String code(java.util.function.Consumer<Result.ResultListener> call) throws InterruptedException {
        return await(call).getResultID();
    }

    private String signed(String how, String text, String alias, String pin) throws InterruptedException {
        Result result = await(l -> {
            switch (how) {
                case "raw":
                    sign.rawSign(text, alias, pin, l);
                    break;
                case "attach":
                    sign.attachSign(text, alias, pin, l);
                    break;
                // Any name other than raw or attach, including "detach", produces a detached
                // signature.
                default:
                    sign.detachSign(text, alias, pin, l);
            }
        });
        // On success the signature text comes back in the description, so the string holds either
        // a signature or an error ID, and callers compare against whichever they expect.
        return "000000".equals(result.getResultID()) ? result.getResultDesc() : result.getResultID();
    }

    @Test
    public void signaturesOfSm2AndRsaUsersVerifyAtTheServer() throws Exception {
        enrol(ALICE, ALICE_CODE, "a1");
        enrol(BOB, BOB_CODE, "b1");
        // Both aliases run the same checks, holding the two users' certificates to one behaviour.
        for (String alias : new String[]{"a1", "b1"}) {
            // The certificate comes from the SDK's local store and goes to the server as PEM.
            String pem = pem(new InfosecCert().getCert(alias));
            String raw = signed("raw", "付款 100", alias, PIN);
            assertEquals("000000", code(l -> sign.verifyRawSign(raw, "付款 100", pem, l)));
            // The same raw signature over a different amount fails with RS9999.
            assertEquals("RS9999", code(l -> sign.verifyRawSign(raw, "付款 900", pem, l)));

            String attached = signed("attach", "付款 100", alias, PIN);
            assertEquals("000000", code(l -> sign.verifyAttachSign(attached, l)));
            byte[] der = Base64.decode(attached, Base64.DEFAULT);
            // Flipping the lowest bit of the third-to-last DER byte alters the signed data without
            // changing its length.
            der[der.length - 3] ^= 1;
            String changed = Base64.encodeToString(der, Base64.NO_WRAP);
            assertEquals("RS9999", code(l -> sign.verifyAttachSign(changed, l)));

            String detached = signed("detach", "付款 100", alias, PIN);
            assertEquals("000000", code(l -> sign.verifyDetachSign(detached, "付款 100", l)));
            // A detached signature checked against other text fails with RS0051, a different code
            // from the raw mismatch.
            assertEquals("RS0051", code(l -> sign.verifyDetachSign(detached, "付款 900", l)));
        }
    }

    @Test
    public void signingRefusesEmptyInputAndAWrongPassword() throws Exception {
        enrol(ALICE, ALICE_CODE, "a1");
        for (String how : new String[]{"raw", "attach", "detach"}) {
            // Empty text, alias or PIN give IE1013 in all three modes, while a non-empty wrong PIN
            // gives IE1007.
            assertEquals("IE1013", signed(how, "", "a1", PIN));
            assertEquals("IE1013", signed(how, "text", "", PIN));
            assertEquals("IE1013", signed(how, "text", "a1", ""));
            assertEquals("IE1007", signed(how, "text", "a1", "bad"));
        }
    }

    @Test
    public void qrLoginSignsTheRandomAndLogsIn() throws Exception {
        enrol(BOB, BOB_CODE, "b1");
        // A code of three "|"-separated fields logs in, while two fields or an empty code give
        // IE1006.
        assertEquals("000000", code(l -> sign.qrLogin("pay|8f3a91|20261212", "b1", PIN, l)));
        assertEquals("IE1006", code(l -> sign.qrLogin("pay|8f3a91", "b1", PIN, l)));
        assertEquals("IE1006", code(l -> sign.qrLogin("", "b1", PIN, l)));
        assertEquals("IE1007", code(l -> sign.qrLogin("pay|8f3a91|20261212", "b1", "bad", l)));
    }

    @Test
    public void envelopesOpenForSm2AndRsaCertificates() throws Exception {
        enrol(ALICE, ALICE_CODE, "a1");
        enrol(BOB, BOB_CODE, "b1");
        for (String alias : new String[]{"a1", "b1"}) {
            // makeEnvelop needs only the certificate's PEM, while openEnvelop needs the alias and
            // PIN of the private key.
            String envelope = sign.makeEnvelop(pem(new InfosecCert().getCert(alias)), "机密 text", "SM4");
            assertEquals("机密 text", sign.openEnvelop(alias, PIN, envelope));
        }
        // AES is checked only with b1's certificate.
        String aes = sign.makeEnvelop(pem(new InfosecCert().getCert("b1")), "text", "AES");
        assertEquals("text", sign.openEnvelop("b1", PIN, aes));
    }
}
