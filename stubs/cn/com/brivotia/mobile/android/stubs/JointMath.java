/*
 * Stand-in helper for joint (two-party) SM2 signing, shared by the native-library stand-in and
 * the MAuthServer stand-in: sm2p256v1 arithmetic, the SM2 e value and Paillier, as the joint
 * section of ../shared/STANDINS.md fixes them. Not part of the SDK.
 */
package cn.com.brivotia.mobile.android.stubs;

import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public final class JointMath {
    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final BigInteger N = SM2.getN();
    static final ECPoint G = SM2.getG();

    private JointMath() {
    }

    /** Drawn from [1, n-1]. */
    static BigInteger random() {
        BigInteger k;
        do {
            k = new BigInteger(N.bitLength(), Crypto.RANDOM);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    static String hex(BigInteger v) {
        return v.toString(16);
    }

    static BigInteger number(String hex) {
        return new BigInteger(hex, 16);
    }

    static String hex(ECPoint p) {
        return Hex.toHexString(p.normalize().getEncoded(false));
    }

    static ECPoint point(String hex) {
        return SM2.getCurve().decodePoint(Hex.decode(hex));
    }

    static ECPoint point(PublicKey key) {
        return SM2.getCurve().decodePoint(
                SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
    }

    /** e = SM3(Z(P) || message), Z with the default ID. */
    static BigInteger e(ECPoint p, byte[] message) {
        SM3Digest digest = new SM3Digest();
        byte[] id = "1234567812345678".getBytes();
        digest.update((byte) (id.length * 8 >> 8));
        digest.update((byte) (id.length * 8));
        digest.update(id, 0, id.length);
        ECPoint q = p.normalize();
        for (byte[] part : new byte[][]{SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
                G.getAffineXCoord().getEncoded(), G.getAffineYCoord().getEncoded(),
                q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()}) {
            digest.update(part, 0, part.length);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(message, 0, message.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return new BigInteger(1, hash);
    }

    static SubjectPublicKeyInfo publicKeyInfo(ECPoint p) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), p.normalize().getEncoded(false));
    }

    /** DER of the CertificationRequestInfo for subject dn and key P, no attributes. */
    static byte[] requestInfo(String dn, ECPoint p) throws Exception {
        return new CertificationRequestInfo(Crypto.dn(dn), publicKeyInfo(p), null).getEncoded();
    }

    static byte[] der(BigInteger r, BigInteger s) throws Exception {
        return new DERSequence(new ASN1Integer[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
    }

    /** Paillier with g = N+1: (1 + mN) r^N mod N². */
    static BigInteger encrypt(BigInteger n, BigInteger m) {
        BigInteger n2 = n.multiply(n);
        BigInteger r = new BigInteger(n.bitLength() - 1, Crypto.RANDOM).add(BigInteger.ONE);
        return BigInteger.ONE.add(m.multiply(n)).multiply(r.modPow(n, n2)).mod(n2);
    }

    static BigInteger decrypt(BigInteger lambda, BigInteger n, BigInteger c) {
        BigInteger l = c.modPow(lambda, n.multiply(n)).subtract(BigInteger.ONE).divide(n);
        return l.multiply(lambda.modInverse(n)).mod(n);
    }
}
