/*
 * Stand-in for the MAuthServer application server, as ../shared/STANDINS.md fixes it: a
 * com.sun.net.httpserver server on 127.0.0.1 and a free port (plain HTTP, or HTTPS with a fresh
 * self-signed certificate) answering the SDK's form-encoded POSTs with JSON. Users come from
 * stubs/users.properties; the rest is in memory. Its CA has an SM2 key made at start.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.util.Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

public final class MAuthServer {
    /** The key Util.getAuthToken() computes its token with. */
    private static final byte[] TOKEN_KEY = "AUTH_TOKEN_SEED_PLACEHOLDER".getBytes();
    private static final String OK = "000000";

    static final class User {
        String code, realName, mobile, algorithm, keyLength, isCert, isToken, unlockCode;
        boolean locked;
        int certState = 1;
        int tokenState = 0;
        byte[] seed;
        X509Certificate cert;
        BigInteger d2;
        org.bouncycastle.math.ec.ECPoint jointKey;
    }

    private final Map<String, User> users = new HashMap<>();
    private final HttpServer server;
    private final X500Name caName = new X500Name("O=stubs, CN=MAuthServer Stand-in CA");
    private final KeyPair caKey;
    private final X509Certificate caCert;
    private String tlsCert;
    private SSLContext sslContext;
    final Joint joint = new Joint();

    private MAuthServer(boolean https) throws Exception {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/users.properties"),
                StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            String[] f = properties.getProperty(name).split("\\|");
            User u = new User();
            u.code = f[0];
            u.realName = f[1];
            u.mobile = f[2];
            u.algorithm = f[3];
            u.keyLength = f[4];
            u.isCert = f[5];
            u.isToken = f[6];
            u.unlockCode = f[7];
            users.put(name, u);
        }
        caKey = Crypto.keyPair("SM2", 256);
        caCert = Crypto.issue(caName, caKey.getPrivate(), caName, caKey.getPublic(), 3650);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/MAuthServer/", this::serve);
        server.start();
    }

    public static MAuthServer start(boolean https) throws Exception {
        return new MAuthServer(https);
    }

    public void stop() {
        server.stop(0);
    }

    /** "127.0.0.1:port", as callers pass it to IMSSdk.initialization. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Base64 DER of the HTTPS certificate; null for plain HTTP. */
    public String tlsCert() {
        return tlsCert;
    }

    /** The HTTPS server's TLS context; null for plain HTTP. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public X509Certificate caCert() {
        return caCert;
    }

    public byte[] seed(String userName) {
        return users.get(userName).seed;
    }

    /** A one-year SM3withSM2 certificate from the CA. */
    public X509Certificate issue(X500Name subject, PublicKey key) throws Exception {
        return Crypto.issue(caName, caKey.getPrivate(), subject, key, 365);
    }

    private SSLContext tlsContext() throws Exception {
        Crypto.jdkEcParameters();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=localhost");
        GeneralNames names = new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")});
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, pair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, names)
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(Crypto.BC).build(pair.getPrivate())));
        tlsCert = Crypto.b64(cert.getEncoded());
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", pair.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keyStore, new char[0]);
        // A client certificate, when one is sent, is taken as it comes: TLS does not authenticate users here.
        X509ExtendedTrustManager anyClient = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        sslContext = SSLContext.getInstance("TLS", "SunJSSE");
        sslContext.init(factory.getKeyManagers(), new TrustManager[]{anyClient}, null);
        return sslContext;
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath().substring("/MAuthServer/".length());
        JSONObject answer = new JSONObject();
        try {
            String code;
            synchronized (this) {
                code = handle(path, form, answer);
            }
            answer.put("resultcode", code);
        } catch (Exception e) {
            e.printStackTrace();
            answer = new JSONObject(Map.of("resultcode", "999999"));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean tokenValid(String otp) {
        long minute = System.currentTimeMillis() / 1000 / 60;
        return otp != null && (otp.equals(Util.genTimeOTP(TOKEN_KEY, minute, null, 8))
                || otp.equals(Util.genTimeOTP(TOKEN_KEY, minute - 1, null, 8)));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String handle(String path, Map<String, String> f, JSONObject out) throws Exception {
        if (!tokenValid(f.get("otpnum"))) {
            return "RS0016";
        }
        String name = f.get("username");
        User u = name == null ? null : users.get(name);
        if (name != null && u == null) {
            return "RS0006";
        }
        if (u != null && u.locked && !path.equals("user/unlockUser.action")) {
            return "RS0090";
        }
        if (u == null && !path.startsWith("sign/")) {
            return "RS0007";
        }
        switch (path) {
            case "user/getUserInfo.action":
                if (empty(f.get("tattedcode")) || !f.get("tattedcode").equals(u.code)) {
                    return "RS0004";
                }
                out.put("mobile", u.mobile).put("realname", u.realName).put("iscert", u.isCert)
                        .put("istoken", u.isToken).put("algorithm", u.algorithm).put("keylength", Integer.parseInt(u.keyLength));
                return f.containsKey("sm2pubkey") ? newSeed(u, f, out) : OK;
            case "user/lockUser.action":
                u.locked = true;
                return OK;
            case "user/unlockUser.action":
                if (empty(f.get("locktrade"))) {
                    return "RS0008";
                }
                if (!f.get("locktrade").equals(u.unlockCode)) {
                    return "RS0009";
                }
                u.locked = false;
                return OK;
            case "cert/updateCert.action":
                if (u.certState != 3) {
                    return "RS0042";
                }
                // fall through: a renewal is issued as a request is
            case "cert/requestCert.action":
                if (empty(f.get("p10"))) {
                    return "RS0021";
                }
                byte[] der = Crypto.unb64(f.get("p10"));
                PublicKey key = Crypto.checkP10(der);
                if (key == null) {
                    return "RS0034";
                }
                u.cert = issue(new PKCS10CertificationRequest(der).getSubject(), key);
                u.certState = 3;
                out.put("p7b", Crypto.b64(Crypto.p7b(List.of(u.cert, caCert))));
                return OK;
            case "cert/getCertState.action":
                out.put("certstate", u.certState);
                return OK;
            case "qrcode/loginByQRCode.action":
                return u.cert != null && !empty(f.get("signeddata")) && !empty(f.get("random"))
                        && Crypto.rawVerify(u.cert.getPublicKey(), f.get("random").getBytes(StandardCharsets.UTF_8),
                        Crypto.unb64(f.get("signeddata"))) ? OK : "RS0038";
            case "sign/rawVerify.action":
                return rawVerify(f) ? OK : "RS9999";
            case "sign/detachedVerify.action":
                return !empty(f.get("plaintext")) && !empty(f.get("signedtext"))
                        && Crypto.cmsVerify(f.get("signedtext"), f.get("plaintext").getBytes(StandardCharsets.UTF_8))
                        ? OK : "RS0051";
            case "sign/attachedVerify.action":
                return !empty(f.get("signedtext")) && Crypto.cmsVerify(f.get("signedtext"), null) ? OK : "RS9999";
            case "otp/updateOptKey.action":
                if (u.tokenState != 2) {
                    return "RS0049";
                }
                // fall through: an update sends a new seed as a request does
            case "otp/getOptKey.action":
                return empty(f.get("sm2pubkey")) ? "RS0045" : newSeed(u, f, out);
            case "otp/getTokenState.action":
                out.put("tokenstate", u.tokenState);
                return OK;
            case "user/genenrateKey.do":
                return joint.generateKey(u, f, out);
            case "user/getSignedVal.do":
                return joint.signedValue(u, f, out);
            default:
                return "RS0101";
        }
    }

    private static boolean rawVerify(Map<String, String> f) {
        try {
            PublicKey key = Crypto.certs(f.get("cert")).get(0).getPublicKey();
            return Crypto.rawVerify(key, f.get("plaintext").getBytes(StandardCharsets.UTF_8),
                    Crypto.unb64(f.get("signedtext")));
        } catch (Exception e) {
            return false;
        }
    }

    /** A new 32-byte seed, sent encrypted to sm2pubkey; the token takes effect (state 2). */
    private static String newSeed(User u, Map<String, String> f, JSONObject out) throws Exception {
        byte[] seed = new byte[32];
        Crypto.RANDOM.nextBytes(seed);
        out.put("seed", Crypto.b64(Crypto.encryptTo(Crypto.publicKey(Crypto.unb64(f.get("sm2pubkey"))), seed)));
        u.seed = seed;
        u.tokenState = 2;
        return OK;
    }

    /** The server's half of joint signing (STANDINS.md, joint section). */
    final class Joint {
        /** d2 drawn when asked or when the user has none; answers d2^-1·G. */
        String generateKey(User u, Map<String, String> f, JSONObject out) throws Exception {
            if ("1".equals(f.get("isnew")) || u.d2 == null) {
                u.d2 = JointMath.random();
            }
            out.put("publickey", JointMath.hex(JointMath.G.multiply(u.d2.modInverse(JointMath.N))));
            return OK;
        }

        String signedValue(User u, Map<String, String> f, JSONObject out) throws Exception {
            long step = System.currentTimeMillis() / 1000 / 60;
            String num = f.get("num");
            if (u.seed == null || num == null || !(num.equals(Util.genTimeOTP(u.seed, step, null, 6))
                    || num.equals(Util.genTimeOTP(u.seed, step - 1, null, 6)))) {
                return "RS0016";
            }
            if (u.d2 == null) {
                return "RS0046";
            }
            byte[] message;
            if ("1".equals(f.get("isP10"))) {
                u.jointKey = JointMath.point(f.get("p1")).multiply(u.d2.modInverse(JointMath.N))
                        .subtract(JointMath.G).normalize();
                message = JointMath.requestInfo(f.get("m"), u.jointKey);
            } else if (u.jointKey == null) {
                return "RS0046";
            } else {
                message = Crypto.unb64(f.get("m"));
            }
            BigInteger e = JointMath.e(u.jointKey, message);
            BigInteger k2 = JointMath.random();
            BigInteger k3 = JointMath.random();
            org.bouncycastle.math.ec.ECPoint r2 = JointMath.point(f.get("r1")).multiply(k3)
                    .add(JointMath.G.multiply(k2)).normalize();
            BigInteger r = e.add(r2.getAffineXCoord().toBigInteger()).mod(JointMath.N);
            BigInteger s2 = u.d2.multiply(k3).mod(JointMath.N);
            BigInteger s3 = u.d2.multiply(r.add(k2)).mod(JointMath.N);
            BigInteger n = JointMath.number(f.get("pk"));
            BigInteger n2 = n.multiply(n);
            BigInteger c3 = JointMath.number(f.get("ck")).modPow(s2, n2).multiply(JointMath.encrypt(n, s3)).mod(n2);
            out.put("e", JointMath.hex(e)).put("r2", JointMath.hex(r2)).put("ck", JointMath.hex(c3))
                    .put("session", f.get("session"));
            return OK;
        }
    }
}
