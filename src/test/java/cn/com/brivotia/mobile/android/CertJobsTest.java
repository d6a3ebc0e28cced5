package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.stubs.Crypto;
import cn.com.brivotia.mobile.android.user.UserManager;
import cn.com.brivotia.mobile.android.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

public class CertJobsTest extends SdkTestSupport {
    private final InfosecCert cert = new InfosecCert();

    private Result createP10(String dn, String pin, String alg, int len) throws InterruptedException {
        return await(l -> cert.createP10(dn, pin, alg, len, l));
    }

    private Result requestCert(String alias, String pin) throws InterruptedException {
        return await(l -> cert.requestCert(alias, pin, l));
    }

    @Test
    public void signUpStoresTheProfileAndAWrongCodeStoresNothing() throws Exception {
        assertEquals("RS0004", signUp(ALICE, "WRONG").getResultID());
        assertNull(pref("userName"));
        signUpOk(ALICE, ALICE_CODE);
        assertEquals(ALICE, pref("userName"));
        assertEquals("Alice", pref("realName"));
        assertEquals("SM3withSM2", pref("certAlgorithm"));
        assertEquals(256, PreferenceManager.getDefaultSharedPreferences(context).getInt("keyLength", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isCertUser", false));
    }

    @Test
    public void aLockedUserIsRefusedUntilTheRightUnlockCode() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("000000", await(UserManager::lockUser).getResultID());
        assertEquals("RS0090", await(cert::getStatus).getResultID());
        assertEquals("RS0009", await(l -> UserManager.unLockUser("WRONG", l)).getResultID());
        assertEquals("RS0090", await(cert::getStatus).getResultID());
        assertEquals("000000", await(l -> UserManager.unLockUser("UNLOCK-ALICE", l)).getResultID());
        assertEquals("000000", await(cert::getStatus).getResultID());
    }

    @Test
    public void createP10GivesASignedRequestForSm2AndRsa() throws Exception {
        for (Object[] c : new Object[][]{{"SM3withSM2", 256}, {"SHA256withRSA", 2048}}) {
            Result result = createP10("carol", PIN, (String) c[0], (Integer) c[1]);
            assertEquals("000000", result.getResultID());
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(result.getResultDesc(), 0));
            assertEquals(new X500Name("CN=carol"), p10.getSubject());
            assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Crypto.BC)
                    .build(p10.getSubjectPublicKeyInfo())));
        }
        assertEquals("IE1013", createP10("", PIN, "SM3withSM2", 256).getResultID());
        assertEquals("IE1013", createP10("carol", PIN, "SM3withSM2", 0).getResultID());
        assertEquals("IE1002", createP10("carol", PIN, "SM3withSM2", 2048).getResultID());
        assertEquals("IE1002", createP10("carol", PIN, "SHA256withRSA", 256).getResultID());
    }

    @Test
    public void requestCertImportsTheCertificateAndTheQueriesShowIt() throws Exception {
        assertEquals("IE1001", requestCert("a1", PIN).getResultID());
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("IE1013", requestCert("", PIN).getResultID());
        assertEquals("000000", requestCert("a1", PIN).getResultID());

        X509Certificate user = cert.getCert("a1");
        String subject = "CN=" + ALICE + "@" + Util.getIdentifier(context);
        assertEquals(subject, user.getSubjectDN().toString());
        assertEquals(subject, cert.getCertInfo("a1", 0));
        assertEquals("CN=MAuthServer Stand-in CA, O=stubs", cert.getCertInfo("a1", 1));
        assertEquals(user.getSerialNumber().toString(16), cert.getCertInfo("a1", 2));
        assertTrue(cert.getCertInfo("a1", 4).matches("\\d{14}"));
        assertNull(cert.getCertInfo("a1", 9));
        assertEquals(2, cert.getCertPath("a1").getCertificates().size());
        assertNull(cert.getCertPath("a2"));
        assertEquals(user, cert.getCerts()[0]);
        assertArrayEquals(new String[]{"a1"}, cert.getAlias());
        assertTrue(cert.checkCertExist("a1"));
        assertFalse(cert.checkCertExist("a2"));
        byte[] spki = user.getPublicKey().getEncoded();
        assertArrayEquals(spki, Base64.decode(cert.getPublicKey("a1"), 0));
        assertArrayEquals(spki, cert.getPublicKeyWithCert(Base64.encodeToString(user.getEncoded(), 0)));
    }

    @Test
    public void statusIsAppliedBeforeAndEffectiveAfterRequestCert() throws Exception {
        assertEquals("IE1001", await(cert::getStatus).getResultID());
        signUpOk(BOB, BOB_CODE);
        assertEquals("未申请", await(cert::getStatus).getResultDesc());
        assertEquals("000000", requestCert("b1", PIN).getResultID());
        assertEquals("已生效", await(cert::getStatus).getResultDesc());
    }

    @Test
    public void updateCertRenewsUnderTheSameAlias() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("000000", requestCert("a1", PIN).getResultID());
        X509Certificate old = cert.getCert("a1");
        assertEquals("IE1010", await(l -> cert.updateCert("a1", "000000", l)).getResultID());
        assertEquals("000000", await(l -> cert.updateCert("a1", PIN, l)).getResultID());
        X509Certificate renewed = cert.getCert("a1");
        assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
        assertEquals(old.getSubjectDN(), renewed.getSubjectDN());
        assertEquals(1, cert.getAlias().length);
    }

    @Test
    public void pinRulesExportDeleteAndClear() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("000000", requestCert("a1", PIN).getResultID());
        Result wrong = await(l -> cert.checkPIN("a1", "bad", l));
        assertEquals("IE1010", wrong.getResultID());
        assertEquals("5", wrong.getResultDesc());
        assertEquals("000000", await(l -> cert.checkPIN("a1", PIN, l)).getResultID());
        assertEquals("IE1012", await(l -> cert.changePIN("a1", "bad", "654321", l)).getResultID());
        assertEquals("000000", await(l -> cert.changePIN("a1", PIN, "654321", l)).getResultID());

        File dir = context.getFilesDir();
        assertFalse(cert.exportPFX("a1", PIN, dir.getPath()));
        assertTrue(cert.exportPFX("a1", "654321", dir.getPath()));
        KeyStore pfx = KeyStore.getInstance("PKCS12", Crypto.BC);
        pfx.load(new FileInputStream(new File(dir, "a1.pfx")), "654321".toCharArray());
        assertNotNull(pfx.getKey("a1", "654321".toCharArray()));
        assertEquals(2, pfx.getCertificateChain("a1").length);

        assertEquals("IE1010", await(l -> cert.deleteCert("a1", PIN, l)).getResultID());
        assertEquals("000000", await(l -> cert.deleteCert("a1", "654321", l)).getResultID());
        assertFalse(cert.checkCertExist("a1"));
        assertEquals(0, cert.getAlias().length);

        assertEquals("000000", requestCert("a2", PIN).getResultID());
        assertTrue(cert.clearData("a2"));
        assertFalse(cert.checkCertExist("a2"));
    }

    @Test
    public void theWrongPinLocksAfterSixTries() throws Exception {
        signUpOk(ALICE, ALICE_CODE);
        assertEquals("000000", requestCert("a1", PIN).getResultID());
        for (int left = 5; left >= 0; left--) {
            assertEquals(String.valueOf(left), await(l -> cert.checkPIN("a1", "bad", l)).getResultDesc());
        }
        assertEquals("0", await(l -> cert.checkPIN("a1", PIN, l)).getResultDesc());
        assertEquals("0", await(l -> cert.checkPIN("nobody", PIN, l)).getResultDesc());
    }

    @Test
    public void doubleCertificatesImportBothPairs() throws Exception {
        assertNull(cert.createDoubleCertP10("dave", PIN, "SM3withSM2", 1024));
        String[] made = cert.createDoubleCertP10("dave", PIN, "SM3withSM2", 256);
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(made[0], 0));
        X509Certificate sign = server.issue(p10.getSubject(), Crypto.publicKey(p10.getSubjectPublicKeyInfo().getEncoded()));
        KeyPair enc = Crypto.keyPair("SM2", 256);
        X509Certificate encCert = server.issue(p10.getSubject(), enc.getPublic());
        byte[] secret = new byte[16];
        Crypto.RANDOM.nextBytes(secret);
        String encodedSecret = Crypto.b64(Crypto.encryptTo(Crypto.publicKey(Base64.decode(made[1], 0)), secret));
        String encodedKey = Crypto.b64(Crypto.symmetric(Cipher.ENCRYPT_MODE, "SM4/ECB/PKCS5Padding", secret, null,
                enc.getPrivate().getEncoded()));
        assertFalse(cert.importDoubleCert(Crypto.b64(sign.getEncoded()), Crypto.b64(encCert.getEncoded()),
                encodedKey, Crypto.b64(new byte[32]), "d1", PIN));
        assertTrue(cert.importDoubleCert(Crypto.b64(sign.getEncoded()), Crypto.b64(encCert.getEncoded()),
                encodedKey, encodedSecret, "d1", PIN));
        assertEquals(sign, cert.getCert("d1"));
        InfosecSign envelopes = new InfosecSign();
        assertEquals("text", envelopes.openEnvelop("d1", PIN, envelopes.makeEnvelop(pem(encCert), "text", "SM4")));
    }
}
