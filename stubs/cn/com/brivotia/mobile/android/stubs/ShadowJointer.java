/*
 * Stand-in for Jointer's native methods (vendor library InfosecSMT): the client's half of joint
 * SM2 signing and P10 making, as the joint section of ../shared/STANDINS.md fixes it.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.Jointer;

import java.math.BigInteger;
import java.util.UUID;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Jointer.class)
public class ShadowJointer {

    /** Paillier {λ, N}, N the product of two bits/2-bit primes. */
    @Implementation
    protected String[] GenHomoKeyPairNative(int bitNum) {
        BigInteger p = BigInteger.probablePrime(bitNum / 2, Crypto.RANDOM);
        BigInteger q = BigInteger.probablePrime(bitNum / 2, Crypto.RANDOM);
        BigInteger p1 = p.subtract(BigInteger.ONE);
        BigInteger q1 = q.subtract(BigInteger.ONE);
        BigInteger lambda = p1.multiply(q1).divide(p1.gcd(q1));
        return new String[]{JointMath.hex(lambda), JointMath.hex(p.multiply(q))};
    }

    /** {k1·G, Enc_N(k1), session}. */
    @Implementation
    protected String[] CSignInitNative(String pk) {
        BigInteger k1 = JointMath.random();
        String session = UUID.randomUUID().toString();
        NativeStore.get().sessions.put(session, new String[]{JointMath.hex(k1), null, null});
        NativeStore.save();
        return new String[]{JointMath.hex(JointMath.G.multiply(k1)),
                JointMath.hex(JointMath.encrypt(JointMath.number(pk), k1)), session};
    }

    /** r = (e + x(R)) mod n, s = (d1·Dec(C3) − r) mod n. */
    private static BigInteger[] signature(BigInteger d1, String sk, String pk, String e, String R2, String C3) {
        BigInteger t = JointMath.decrypt(JointMath.number(sk), JointMath.number(pk), JointMath.number(C3))
                .mod(JointMath.N);
        BigInteger r = JointMath.number(e).add(JointMath.point(R2).normalize().getAffineXCoord().toBigInteger())
                .mod(JointMath.N);
        return new BigInteger[]{r, d1.multiply(t).subtract(r).mod(JointMath.N)};
    }

    @Implementation
    protected String CSignFinalNative(String PIN, String alias, String sk, String pk, String e, String R2, String C3,
                                      String sessionID, byte[] plain, int type) throws Exception {
        NativeStore.Slot slot = NativeStore.get().certs.get(alias);
        if (NativeStore.check(slot, PIN) != NativeStore.PIN_OK) {
            return null;
        }
        BigInteger[] rs = signature(new BigInteger(1, slot.key), sk, pk, e, R2, C3);
        return Crypto.sign(type, slot.cert(), plain, JointMath.der(rs[0], rs[1]));
    }

    /** Recovers P from the signature, checks e over the request, and keeps d1 pending under P1. */
    @Implementation
    protected String CGenFinalP10WithDNNative(String dn, String PIN, String sk, String pk, String e, String R2,
                                              String C3, String sessionID) throws Exception {
        String[] session = NativeStore.get().sessions.remove(sessionID);
        if (session == null || session[1] == null || !session[2].equals(PIN)) {
            return null;
        }
        BigInteger d1 = JointMath.number(session[1]);
        BigInteger[] rs = signature(d1, sk, pk, e, R2, C3);
        ECPoint p = JointMath.point(R2).subtract(JointMath.G.multiply(rs[1]))
                .multiply(rs[1].add(rs[0]).modInverse(JointMath.N)).normalize();
        byte[] info = JointMath.requestInfo(dn, p);
        if (!JointMath.e(p, info).equals(JointMath.number(e))) {
            return null;
        }
        NativeStore.Pending pending = new NativeStore.Pending();
        pending.key = d1.toByteArray();
        pending.publicKey = Hex.decode(JointMath.hex(JointMath.G.multiply(d1.modInverse(JointMath.N))));
        pending.pin = PIN;
        pending.alg = "SM3withSM2";
        NativeStore.get().pending.add(pending);
        NativeStore.save();
        return Crypto.b64(new CertificationRequest(CertificationRequestInfo.getInstance(info),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
                new DERBitString(JointMath.der(rs[0], rs[1]))).getEncoded());
    }
}
