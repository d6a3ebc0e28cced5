/*
 * Stand-in helper, shared by the native-library stand-in and the MAuthServer stand-in in stubs/:
 * the formats of ../shared/STANDINS.md done with Bouncy Castle and the JDK. Not part of the SDK.
 */
package cn.com.brivotia.mobile.android.stubs;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class Crypto {
    public static final Provider BC = new BouncyCastleProvider();
    public static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /**
     * Robolectric puts Conscrypt first, and its EC AlgorithmParameters throw on curves that the
     * JDK's TLS and SunEC ask about; the JDK's own serves them instead. Call before any JDK TLS.
     */
    public static void jdkEcParameters() {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            conscrypt.remove("AlgorithmParameters.EC");
        }
    }

    public static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Base64 (NO_WRAP or DEFAULT) or PEM text to bytes. */
    public static byte[] unb64(String text) {
        return Base64.decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
    }

    /** "...SM2" names an SM2 key, anything else RSA. */
    public static KeyPair keyPair(String alg, int bits) throws GeneralSecurityException {
        KeyPairGenerator generator;
        if (alg.endsWith("SM2")) {
            generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        } else {
            generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(bits, RANDOM);
        }
        return generator.generateKeyPair();
    }

    public static String algorithmOf(PublicKey key) {
        return key instanceof ECPublicKey ? "SM3withSM2" : "SHA256withRSA";
    }

    public static X500Name dn(String dn) {
        return new X500Name(dn.contains("=") ? dn : "CN=" + dn);
    }

    public static byte[] p10(String dn, String alg, KeyPair pair) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(dn(dn), pair.getPublic())
                .build(new JcaContentSignerBuilder(alg).setProvider(BC).build(pair.getPrivate())).getEncoded();
    }

    /** The P10's public key when its signature checks, else null. */
    public static PublicKey checkP10(byte[] der) {
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(der);
            boolean valid = request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(request.getSubjectPublicKeyInfo()));
            return valid ? publicKey(request.getSubjectPublicKeyInfo().getEncoded()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static PublicKey publicKey(byte[] spki) throws IOException {
        return new JcaPEMKeyConverter().setProvider(BC).getPublicKey(SubjectPublicKeyInfo.getInstance(spki));
    }

    public static PrivateKey privateKey(byte[] pkcs8) throws IOException {
        return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
    }

    public static X509Certificate cert(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** A p7b (certs-only CMS) or a single certificate, PEM or base64. */
    public static List<X509Certificate> certs(String text) throws GeneralSecurityException {
        byte[] der = unb64(text);
        List<X509Certificate> list = new ArrayList<>();
        try {
            Collection<X509CertificateHolder> holders = new CMSSignedData(der).getCertificates().getMatches(null);
            for (X509CertificateHolder holder : holders) {
                list.add(cert(holder.getEncoded()));
            }
        } catch (Exception notCms) {
            list.add(cert(der));
        }
        return list;
    }

    public static byte[] p7b(List<X509Certificate> chain) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new JcaCertStore(chain));
        return generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded();
    }

    public static X509Certificate issue(X500Name issuer, PrivateKey caKey, X500Name subject, PublicKey key,
                                        long days) throws Exception {
        long now = System.currentTimeMillis();
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey);
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, RANDOM), new Date(now - 60000), new Date(now + days * 86400000L), subject, key)
                .build(signer));
    }

    public static byte[] rawSign(PrivateKey key, String alg, byte[] plain) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(alg, BC);
        signature.initSign(key);
        signature.update(plain);
        return signature.sign();
    }

    public static boolean rawVerify(PublicKey key, byte[] plain, byte[] sig) {
        try {
            Signature signature = Signature.getInstance(algorithmOf(key), BC);
            signature.initVerify(key);
            signature.update(plain);
            return signature.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** RAW signature for type 0, else CMS SignedData (attached for 1, detached for 2) around it. */
    public static String sign(int type, X509Certificate cert, byte[] plain, byte[] signature) throws Exception {
        if (type == 0) {
            return b64(signature);
        }
        ContentSigner fixed = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmOf(cert.getPublicKey()));
            }

            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            public byte[] getSignature() {
                return signature;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(BC).build()).setDirectSignature(true).build(fixed, cert));
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        return b64(generator.generate(new CMSProcessableByteArray(plain), type == 1).getEncoded());
    }

    /** Checks a CMS signature; plain is null for an attached one. */
    public static boolean cmsVerify(String signed, byte[] plain) {
        try {
            CMSSignedData data = plain == null ? new CMSSignedData(unb64(signed))
                    : new CMSSignedData(new CMSProcessableByteArray(plain), unb64(signed));
            if (plain == null && data.getSignedContent() == null) {
                return false;
            }
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID())
                        .iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
                    return false;
                }
            }
            return !data.getSignerInfos().getSigners().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Encrypts a short secret to a key: SM2Engine C1C3C2, or RSA/ECB/PKCS1Padding. */
    public static byte[] encryptTo(PublicKey key, byte[] data) throws Exception {
        if (key instanceof ECPublicKey) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key), RANDOM));
            return engine.processBlock(data, 0, data.length);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] decryptWith(PrivateKey key, byte[] data) throws Exception {
        if ("RSA".equals(key.getAlgorithm())) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(key));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] symmetric(int mode, String transformation, byte[] key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        SecretKeySpec spec = new SecretKeySpec(key, transformation.split("/")[0]);
        if (iv == null) {
            cipher.init(mode, spec);
        } else {
            cipher.init(mode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** Envelope layout (the stand-in's own): alg, encrypted key, IV, ciphertext. */
    public static String seal(PublicKey to, String encAlg, byte[] plain) throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        byte[] encryptedKey = encryptTo(to, key);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(encAlg);
        out.writeShort(encryptedKey.length);
        out.write(encryptedKey);
        out.write(iv);
        out.write(symmetric(Cipher.ENCRYPT_MODE, encAlg + "/CBC/PKCS5Padding", key, iv, plain));
        return b64(bytes.toByteArray());
    }

    public static byte[] open(PrivateKey with, String envelope) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(unb64(envelope)));
        String encAlg = in.readUTF();
        byte[] encryptedKey = new byte[in.readUnsignedShort()];
        byte[] iv = new byte[16];
        in.readFully(encryptedKey);
        in.readFully(iv);
        byte[] key = decryptWith(with, encryptedKey);
        return symmetric(Cipher.DECRYPT_MODE, encAlg + "/CBC/PKCS5Padding", key, iv, in.readAllBytes());
    }
}
