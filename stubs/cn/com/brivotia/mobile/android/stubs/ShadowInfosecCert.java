/*
 * Stand-in for InfosecCert's native methods (vendor library InfosecMSSL): keys, P10s and
 * certificates in the native store, as ../shared/STANDINS.md fixes them.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecCert.class)
public class ShadowInfosecCert {

    private static NativeStore store() {
        return NativeStore.get();
    }

    @Implementation
    protected String createP10Native(String DN, String PIN, String sigAlgorithm, int keyLength) throws Exception {
        KeyPair pair = Crypto.keyPair(sigAlgorithm, keyLength);
        store().addPending(pair, PIN, sigAlgorithm);
        return Crypto.b64(Crypto.p10(DN, sigAlgorithm, pair));
    }

    @Implementation
    protected String[] createP10DoubleNative(String DN, String PIN, String sigAlgorithm, int keyLength)
            throws Exception {
        String p10 = createP10Native(DN, PIN, sigAlgorithm, keyLength);
        KeyPair temporary = Crypto.keyPair(sigAlgorithm, keyLength);
        store().addPending(temporary, PIN, sigAlgorithm);
        return new String[]{p10, Crypto.b64(temporary.getPublic().getEncoded())};
    }

    /** The pending key pair whose public key is the certificate's. */
    private static NativeStore.Pending pendingOf(X509Certificate cert) {
        for (NativeStore.Pending p : store().pending) {
            if (Arrays.equals(p.publicKey, cert.getPublicKey().getEncoded())) {
                return p;
            }
        }
        return null;
    }

    static void put(String alias, byte[] key, String pin, X509Certificate user, List<X509Certificate> chain)
            throws Exception {
        NativeStore.Slot slot = new NativeStore.Slot();
        slot.key = key;
        slot.pin = pin;
        slot.chain.add(user.getEncoded());
        for (X509Certificate c : chain) {
            if (c != user) {
                slot.chain.add(c.getEncoded());
            }
        }
        store().certs.put(alias, slot);
        NativeStore.save();
    }

    @Implementation
    protected boolean importCertNative(String b64Cert, String keyStoreSn) {
        try {
            List<X509Certificate> chain = Crypto.certs(b64Cert);
            for (X509Certificate cert : chain) {
                NativeStore.Pending p = pendingOf(cert);
                if (p != null) {
                    store().pending.remove(p);
                    put(keyStoreSn, p.key, p.pin, cert, chain);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Implementation
    protected boolean importDoubleCertNative(String signCert, String encCert, String encodedPriKey,
                                             String encodedSecretKey, String keyStoreSn, String PIN) {
        try {
            X509Certificate sign = Crypto.certs(signCert).get(0);
            NativeStore.Pending signing = pendingOf(sign);
            byte[] secret = null;
            for (NativeStore.Pending temporary : store().pending) {
                try {
                    secret = Crypto.decryptWith(Crypto.privateKey(temporary.key), Crypto.unb64(encodedSecretKey));
                    store().pending.remove(temporary);
                    break;
                } catch (Exception wrongKey) {
                    secret = null;
                }
            }
            if (signing == null || secret == null) {
                return false;
            }
            store().pending.remove(signing);
            byte[] encKey = Crypto.symmetric(Cipher.DECRYPT_MODE, "SM4/ECB/PKCS5Padding", secret, null,
                    Crypto.unb64(encodedPriKey));
            put(keyStoreSn, signing.key, PIN, sign, List.of(sign));
            NativeStore.Slot slot = store().certs.get(keyStoreSn);
            slot.encKey = encKey;
            slot.encCert = Crypto.certs(encCert).get(0).getEncoded();
            NativeStore.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** d1 drawn and kept with PIN under the session; returns P1 = d1^-1·G. */
    @Implementation
    protected String genP10PubKeyNative(String PIN, int keyLen, int keyType, String sessionId) {
        String[] session = store().sessions.get(sessionId);
        BigInteger d1 = JointMath.random();
        session[1] = JointMath.hex(d1);
        session[2] = PIN;
        NativeStore.save();
        return JointMath.hex(JointMath.G.multiply(d1.modInverse(JointMath.N)));
    }

    /** Stores chain and d1 when the certificate's key is d1^-1·serverPubKey − G. */
    @Implementation
    protected boolean importHomoCertNative(String base64Cert, String keyStoreSn, String PIN, String clientPublicKey,
                                           String serverPublicKey) throws Exception {
        List<X509Certificate> chain = Crypto.certs(base64Cert);
        for (NativeStore.Pending p : store().pending) {
            if (Arrays.equals(p.publicKey, Hex.decode(clientPublicKey))) {
                ECPoint expected = JointMath.point(serverPublicKey)
                        .multiply(new BigInteger(1, p.key).modInverse(JointMath.N)).subtract(JointMath.G);
                for (X509Certificate cert : chain) {
                    if (expected.equals(JointMath.point(cert.getPublicKey()))) {
                        store().pending.remove(p);
                        put(keyStoreSn, p.key, PIN, cert, chain);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Implementation
    protected String[] getCertNative(String keyStoreSn, int type) {
        NativeStore.Slot slot = store().certs.get(keyStoreSn);
        if (slot == null) {
            return null;
        }
        List<byte[]> certs = type == 0 ? slot.chain.subList(0, 1) : slot.chain;
        String[] out = new String[certs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Crypto.b64(certs.get(i));
        }
        return out;
    }

    @Implementation
    protected String[] getCertsNative() {
        List<String> out = new ArrayList<>();
        for (NativeStore.Slot slot : store().certs.values()) {
            out.add(Crypto.b64(slot.chain.get(0)));
        }
        return out.toArray(new String[0]);
    }

    @Implementation
    protected String[] getAliasNative() {
        return store().certs.keySet().toArray(new String[0]);
    }

    @Implementation
    protected boolean checkCertExistNative(String keystoreSn) {
        return store().certs.containsKey(keystoreSn);
    }

    @Implementation
    protected String getPublicKeyNative(String alias) throws Exception {
        NativeStore.Slot slot = store().certs.get(alias);
        return slot == null ? null : Crypto.b64(slot.cert().getPublicKey().getEncoded());
    }

    @Implementation
    protected byte[] getPublicKeyWithCertNative(String base64Cert) throws Exception {
        return Crypto.certs(base64Cert).get(0).getPublicKey().getEncoded();
    }

    @Implementation
    protected String getCertInfoNative(String keyStoreSn, int infoType) throws Exception {
        NativeStore.Slot slot = store().certs.get(keyStoreSn);
        if (slot == null) {
            return null;
        }
        X509Certificate cert = slot.cert();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        switch (infoType) {
            case 0:
                return cert.getSubjectDN().toString();
            case 1:
                return cert.getIssuerDN().toString();
            case 2:
                return cert.getSerialNumber().toString(16);
            case 3:
                return format.format(cert.getNotBefore());
            case 4:
                return format.format(cert.getNotAfter());
            default:
                return null;
        }
    }

    @Implementation
    protected int checkPINNative(String keyStoreSn, String PIN) {
        return NativeStore.check(store().certs.get(keyStoreSn), PIN);
    }

    @Implementation
    protected boolean changePINNative(String alias, String oldPIN, String newPIN) {
        return NativeStore.changePIN(store().certs.get(alias), oldPIN, newPIN);
    }

    @Implementation
    protected byte[] exportPFXNative(String keyStoreSn, String PIN) throws Exception {
        NativeStore.Slot slot = store().certs.get(keyStoreSn);
        if (NativeStore.check(slot, PIN) != NativeStore.PIN_OK) {
            return null;
        }
        List<Certificate> chain = new ArrayList<>();
        for (byte[] der : slot.chain) {
            chain.add(Crypto.cert(der));
        }
        PrivateKey key = slot.privateKey();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12", Crypto.BC);
        pkcs12.load(null, null);
        pkcs12.setKeyEntry(keyStoreSn, key, PIN.toCharArray(), chain.toArray(new Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs12.store(out, PIN.toCharArray());
        return out.toByteArray();
    }

    @Implementation
    protected boolean deleteCertNative(String keystoreSn) {
        boolean removed = store().certs.remove(keystoreSn) != null;
        NativeStore.save();
        return removed;
    }

    @Implementation
    protected boolean clearDataNative(String keyStoreSn) {
        return deleteCertNative(keyStoreSn);
    }
}
