/*
 * Stand-in for the vendor's native libraries (InfosecMSSL, InfosecSMT): the key and certificate
 * store they keep on the device, as ../shared/STANDINS.md fixes it. One file under the Context's
 * files directory, read by IMSSdk.initializationNative; empty before that call.
 */
package cn.com.brivotia.mobile.android.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeStore implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int PIN_OK = 10000;
    private static final int TRIES = 6;

    /** What one alias holds: keys as PKCS#8, certificates as DER, PIN and tries left. */
    public static final class Slot implements Serializable {
        private static final long serialVersionUID = 1L;
        public byte[] key;
        public byte[] encKey;
        public byte[] encCert;
        public final List<byte[]> chain = new ArrayList<>();
        public String pin;
        public int tries = TRIES;
        public byte[] seed;

        public PrivateKey privateKey() throws Exception {
            return Crypto.privateKey(key);
        }

        public X509Certificate cert() throws Exception {
            return Crypto.cert(chain.get(0));
        }
    }

    /** A key pair made for a P10 (or a joint session's share), not yet imported. */
    public static final class Pending implements Serializable {
        private static final long serialVersionUID = 1L;
        public byte[] key;
        public byte[] publicKey;
        public String pin;
        public String alg;
    }

    public final Map<String, Slot> certs = new LinkedHashMap<>();
    public final Map<String, Slot> otps = new LinkedHashMap<>();
    public final List<Pending> pending = new ArrayList<>();
    /** Joint signing sessions: id to {k1, d1, PIN}, as hex and text. */
    public final Map<String, String[]> sessions = new LinkedHashMap<>();

    private static NativeStore current = new NativeStore();
    private static File file;

    public static synchronized NativeStore get() {
        return current;
    }

    public static synchronized void load(File dir) {
        file = new File(dir, "infosec_store.ser");
        current = new NativeStore();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                current = (NativeStore) in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void save() {
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(current);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 10000 for the right PIN (tries reset), else the tries left; 0 for no slot or a locked one. */
    public static int check(Slot slot, String pin) {
        if (slot == null || slot.tries == 0) {
            return 0;
        }
        if (!slot.pin.equals(pin)) {
            slot.tries--;
            save();
            return slot.tries;
        }
        slot.tries = TRIES;
        save();
        return PIN_OK;
    }

    public static boolean changePIN(Slot slot, String oldPIN, String newPIN) {
        if (check(slot, oldPIN) != PIN_OK) {
            return false;
        }
        slot.pin = newPIN;
        save();
        return true;
    }

    public Pending addPending(KeyPair pair, String pin, String alg) {
        Pending p = new Pending();
        p.key = pair.getPrivate().getEncoded();
        p.publicKey = pair.getPublic().getEncoded();
        p.pin = pin;
        p.alg = alg;
        pending.add(p);
        save();
        return p;
    }
}
