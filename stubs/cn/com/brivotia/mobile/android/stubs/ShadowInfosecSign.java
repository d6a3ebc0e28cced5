/*
 * Stand-in for InfosecSign's native methods (vendor library InfosecMSSL): signatures and
 * envelopes with the keys in the native store, as ../shared/STANDINS.md fixes them.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.sign.InfosecSign;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecSign.class)
public class ShadowInfosecSign {

    @Implementation
    protected String signNative(byte[] plain, String alias, String password, String random, int type)
            throws Exception {
        NativeStore.Slot slot = NativeStore.get().certs.get(alias);
        if (NativeStore.check(slot, password) != NativeStore.PIN_OK) {
            return null;
        }
        X509Certificate cert = slot.cert();
        byte[] signature = Crypto.rawSign(slot.privateKey(), Crypto.algorithmOf(cert.getPublicKey()), plain);
        return Crypto.sign(type, cert, plain, signature);
    }

    @Implementation
    protected String makeEnvelopeNative(String cert, String enc_alg, byte[] plain) throws Exception {
        return Crypto.seal(Crypto.certs(cert).get(0).getPublicKey(), enc_alg, plain);
    }

    /** Opens with the alias's encryption key when it has one, else its signing key. */
    @Implementation
    protected byte[] openEnvelopeNative(String password, String alias, String envelope) throws Exception {
        NativeStore.Slot slot = NativeStore.get().certs.get(alias);
        if (NativeStore.check(slot, password) != NativeStore.PIN_OK) {
            return null;
        }
        PrivateKey key = slot.encKey != null ? Crypto.privateKey(slot.encKey) : slot.privateKey();
        return Crypto.open(key, envelope);
    }
}
