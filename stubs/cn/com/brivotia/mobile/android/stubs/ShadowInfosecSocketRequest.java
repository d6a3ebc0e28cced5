/*
 * Stand-in for InfosecSocketRequest's native methods (vendor library InfosecMSSL): SSL sessions
 * over the JDK's TLS, as ../shared/STANDINS.md fixes them. The JDK's TLS carries RSA and EC keys;
 * GM-TLS (SM2 suites with a separate encryption pair) is in no served package.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.net.InfosecSocketParam;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(cn.com.brivotia.mobile.android.net.InfosecSocketRequest.class)
public class ShadowInfosecSocketRequest {
    private static final Map<Long, SSLSocket> SOCKETS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    /** A file's text when the value names a file, else the value itself (PEM or base64). */
    private static String text(String value) throws Exception {
        File file = new File(value);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : value;
    }

    private static PrivateKey key(String value, String password) throws Exception {
        String pem = text(value);
        if (!pem.contains("-----BEGIN")) {
            return Crypto.privateKey(Crypto.unb64(pem));
        }
        Object parsed = new PEMParser(new StringReader(pem)).readObject();
        if (parsed instanceof PKCS8EncryptedPrivateKeyInfo) {
            parsed = ((PKCS8EncryptedPrivateKeyInfo) parsed).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(Crypto.BC).build(password.toCharArray()));
        } else if (parsed instanceof PEMKeyPair) {
            parsed = ((PEMKeyPair) parsed).getPrivateKeyInfo();
        }
        return Crypto.privateKey(((PrivateKeyInfo) parsed).getEncoded());
    }

    /**
     * TLS over the JDK: trust from caFiles (paths or certificate text), a client certificate from
     * signCert/signKey (PEM path or text) or from certAlias/certPIN in the native store.
     */
    static SSLContext context(String[] caFiles, String signCert, String signKey, String password, String certAlias,
                              String certPIN) throws Exception {
        Crypto.jdkEcParameters();
        KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
        trust.load(null, null);
        for (int i = 0; caFiles != null && i < caFiles.length; i++) {
            trust.setCertificateEntry("ca" + i, Crypto.certs(text(caFiles[i])).get(0));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        KeyManagerFactory keyManagers = null;
        PrivateKey key = null;
        List<X509Certificate> chain = new ArrayList<>();
        if (signCert != null && signKey != null) {
            key = key(signKey, password);
            chain.addAll(Crypto.certs(text(signCert)));
        } else if (certAlias != null) {
            NativeStore.Slot slot = NativeStore.get().certs.get(certAlias);
            if (NativeStore.check(slot, certPIN) != NativeStore.PIN_OK) {
                throw new IllegalArgumentException("certPIN");
            }
            key = slot.privateKey();
            for (byte[] der : slot.chain) {
                chain.add(Crypto.cert(der));
            }
        }
        if (key != null) {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            keys.load(null, null);
            keys.setKeyEntry("client", key, new char[0], chain.toArray(new Certificate[0]));
            keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, new char[0]);
        }
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers == null ? null : keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    @Implementation
    protected long initSSLClientNative(InfosecSocketParam p) {
        try {
            SSLSocket socket = (SSLSocket) context(p.getCaFile(), p.getSignCert(), p.getSignKey(), p.getSslPasswd(),
                    p.getCertAlias(), p.getCertPIN()).getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(p.getHostIP(), p.getHostPort()), p.getConnectTimeout() * 1000);
            socket.setSoTimeout(p.getResponseTimeout() * 1000);
            socket.startHandshake();
            long handle = HANDLES.incrementAndGet();
            SOCKETS.put(handle, socket);
            return handle;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Implementation
    protected int sendSSLDataNative(long sslContext, byte[] sendBuf) {
        try {
            SSLSocket socket = SOCKETS.get(sslContext);
            socket.getOutputStream().write(sendBuf);
            socket.getOutputStream().flush();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int writeSSLDataNative(long sslContext, byte[] sendBuf) {
        return sendSSLDataNative(sslContext, sendBuf);
    }

    /** One read of at most nLen bytes; null at the end. */
    @Implementation
    protected byte[] recvSSLDataWithSizeNative(long sslContext, long nLen) {
        try {
            byte[] buffer = new byte[(int) nLen];
            int n = SOCKETS.get(sslContext).getInputStream().read(buffer);
            return n < 0 ? null : Arrays.copyOf(buffer, n);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] recvSSLDataNative(long sslContext) {
        return recvSSLDataWithSizeNative(sslContext, 16384);
    }

    @Implementation
    protected byte[] readSSLDataNative(long sslContext, long nLen) {
        return recvSSLDataWithSizeNative(sslContext, nLen);
    }

    @Implementation
    protected int releaseConnectNative(long sslContext) {
        try {
            SOCKETS.remove(sslContext).close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
