package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.stubs.Crypto;
import cn.com.brivotia.mobile.android.util.Util;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.Test;

public class JointJobsTest extends SdkTestSupport {
    private final InfosecCert cert = new InfosecCert();
    private final InfosecSign sign = new InfosecSign();

    @Override
    protected boolean joint() {
        return true;
    }

    @Test
    public void signUpStoresTheServersSeed() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals(Util.genTimeOTP(server.seed(ALICE), 30000000L, null, 6),
                new InfosecOTP().getOTP(ALICE, ALICE, "GUOMI", 1800000000L, null, 6, 60));
    }

    @Test
    public void createP10IsMadeTogetherAndItsSignatureChecks() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        Result result = await(l -> cert.createP10("alice@joint", PIN, "SM3withSM2", 256, l));
        assertEquals("000000", result.getResultID());
        JSONObject json = new JSONObject(result.getResultDesc());
        assertNotNull(json.getString("clientPubKey"));
        assertNotNull(json.getString("serverPubKey"));
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(json.getString("P10"), 0));
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Crypto.BC)
                .build(p10.getSubjectPublicKeyInfo())));
    }

    @Test
    public void jointSignaturesVerifyAtTheServer() throws Exception {
        enrol(ALICE, ALICE_CODE, "j1");
        assertNotNull(cert.getCert("j1"));
        String pem = pem(cert.getCert("j1"));
        Result raw = await(l -> sign.rawSign("合同 7", "j1", PIN, l));
        assertEquals("000000", await(l -> sign.verifyRawSign(raw.getResultDesc(), "合同 7", pem, l)).getResultID());
        Result attached = await(l -> sign.attachSign("合同 7", "j1", PIN, l));
        assertEquals("000000", await(l -> sign.verifyAttachSign(attached.getResultDesc(), l)).getResultID());
        Result detached = await(l -> sign.detachSign("合同 7", "j1", PIN, l));
        assertEquals("000000", await(l -> sign.verifyDetachSign(detached.getResultDesc(), "合同 7", l)).getResultID());
        assertEquals("IE1007", await(l -> sign.rawSign("合同 7", "j1", "bad", l)).getResultID());
    }

    @Test
    public void onlySm2IsAcceptedAndAWrongOtpIsRS0016() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertThrows(UnsupportedOperationException.class,
                () -> cert.createP10("alice@joint", PIN, "SHA256withRSA", 2048, r -> { }));
        assertThrows(UnsupportedOperationException.class,
                () -> cert.createP10("alice@joint", PIN, "SHA256withECDSA", 256, r -> { }));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 600000);
        assertEquals("RS0016", await(l -> cert.createP10("alice@joint", PIN, "SM3withSM2", 256, l)).getResultID());
    }
}
