package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.net.InfosecHttpParam;
import cn.com.brivotia.mobile.android.net.InfosecHttpRequest;
import cn.com.brivotia.mobile.android.net.InfosecSSL;
import cn.com.brivotia.mobile.android.net.InfosecSSLSocket;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.stubs.Crypto;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpsJobsTest extends SdkTestSupport {
    private HttpsServer echo;
    private String lastBody;
    private String lastIfModifiedSince;
    private int emptyAnswers;
    private String caPath;

    @Override
    protected boolean https() {
        return true;
    }

    /** An HTTPS server that asks for a client certificate and answers what it was sent. */
    @Before
    public void startEcho() throws Exception {
        echo = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        echo.createContext("/", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastIfModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            String client;
            try {
                client = ((java.security.cert.X509Certificate) ((HttpsExchange) exchange).getSSLSession()
                        .getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (Exception none) {
                client = "none";
            }
            byte[] body = (exchange.getRequestMethod() + " " + lastBody + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + client).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Reply", "yes");
            exchange.getResponseHeaders().add("Multi", "a=1");
            exchange.getResponseHeaders().add("Multi", "b=2");
            if (exchange.getRequestURI().getPath().equals("/empty")) {
                emptyAnswers++;
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        echo.start();
        caPath = write("ca.pem", pem(Crypto.cert(Crypto.unb64(server.tlsCert()))));
    }

    @After
    public void stopEcho() {
        echo.stop(0);
    }

    private String write(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String echoUrl() {
        return "https://127.0.0.1:" + echo.getAddress().getPort() + "/echo";
    }

    @Test
    public void signUpAndRequestCertGoOverHttpsAndAnUnknownCertificateFails() throws Exception {
        enrol(ALICE, ALICE_CODE, "a1");
        assertTrue(new InfosecCert().checkCertExist("a1"));
        IMSSdk.initialization(context, server.host(), false, Crypto.b64(server.caCert().getEncoded()));
        freshHttp();
        assertEquals("IE1009", signUp(ALICE, ALICE_CODE).getResultID());
    }

    @Test
    public void urlConnectionGetsAndPosts() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(null, echoUrl(), new InfosecURLStreamHandler())
                .openConnection();
        ((cn.com.brivotia.mobile.android.net.InfosecSSLOption) get).setTrustCert(server.tlsCert());
        get.setRequestProperty("X-Test", "t1");
        get.setIfModifiedSince(1700000000000L);
        assertEquals("t1", get.getRequestProperty("X-Test"));
        assertEquals(200, get.getResponseCode());
        assertEquals("yes", get.getHeaderField("Reply"));
        assertEquals("GET  t1 none", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", lastIfModifiedSince);
        List<String> fields = new ArrayList<>();
        for (int i = 0; get.getHeaderField(i) != null; i++) {
            fields.add(get.getHeaderField(i));
        }
        assertTrue(fields.toString(), fields.get(0).startsWith("HTTP/1.1 200") && fields.contains("yes"));
        assertEquals(List.of("a=1", "b=2"), get.getHeaderFields().get("Multi"));

        HttpURLConnection post = (HttpURLConnection) new URL(null, echoUrl(), new InfosecURLStreamHandler())
                .openConnection();
        ((cn.com.brivotia.mobile.android.net.InfosecSSLOption) post).setTrustCert(server.tlsCert());
        post.setRequestMethod("POST");
        post.getOutputStream().write("a=1".getBytes());
        assertEquals("POST a=1 null none", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertThrows(ProtocolException.class, () -> post.setRequestMethod("PUT"));

        HttpURLConnection empty = (HttpURLConnection) new URL(null, echoUrl().replace("echo", "empty"),
                new InfosecURLStreamHandler()).openConnection();
        ((cn.com.brivotia.mobile.android.net.InfosecSSLOption) empty).setTrustCert(server.tlsCert());
        empty.setRequestMethod("POST");
        empty.getOutputStream().write("a=1".getBytes());
        assertEquals(204, empty.getResponseCode());
        assertEquals(-1, empty.getInputStream().read());
        assertEquals(1, emptyAnswers);
    }

    private static String readAll(InfosecSSL ssl) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part = ssl.sslRead(); part != null; part = ssl.sslRead()) {
            all.writeBytes(part);
        }
        return all.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void infosecSslExecutesAndCarriesClientCertificates() throws Exception {
        InfosecSSL ssl = new InfosecSSL();
        ssl.setHost("127.0.0.1", echo.getAddress().getPort());
        ssl.setCACert(new String[]{caPath});
        assertEquals("POST a=1 null none", ssl.execute("/echo", Map.of("a", "1")));
        assertEquals("GET  null none", ssl.execute("/echo", (Map<String, String>) null));
        Map<String, String> withNull = new HashMap<>();
        withNull.put("a", null);
        assertEquals("POST a=null null none", ssl.execute("/echo", withNull));

        assertTrue(ssl.sslConnect());
        assertTrue(ssl.sslWrite("GET /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes()));
        String answer = readAll(ssl);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("GET  null none"));
        ssl.releaseConnection();

        KeyPair pair = Crypto.keyPair("RSA", 2048);
        String certPath = write("client.pem", pem(server.issue(new X500Name("CN=files"), pair.getPublic())));
        String keyPath = write("client.key", "-----BEGIN PRIVATE KEY-----\n"
                + Crypto.b64(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        ssl.setRSAClientCert(certPath, keyPath, "");
        assertEquals("GET  null CN=files", ssl.execute("/echo", (Map<String, String>) null));

        enrol(BOB, BOB_CODE, "b1");
        InfosecSSL local = new InfosecSSL();
        local.setHost("127.0.0.1", echo.getAddress().getPort());
        local.setCACert(new String[]{caPath});
        local.setLocalClientCert("b1", PIN);
        assertTrue(local.execute("/echo", (Map<String, String>) null).contains("CN=bob@"));
    }

    @Test
    public void sslSocketWritesAndReadsThroughItsStreams() throws Exception {
        InfosecSSLSocket socket = new InfosecSSLSocket("127.0.0.1", echo.getAddress().getPort());
        socket.setTrustCert(caPath);
        assertThrows(IllegalStateException.class, socket::getInputStream);
        assertTrue(socket.connect());
        socket.getOutputStream().write("GET /echo HTTP/1.1\r\nHost: x\r\nX-Test: s\r\nConnection: close\r\n\r\n".getBytes());
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        for (int n = in.read(buffer, 0, 64); n > 0; n = in.read(buffer, 0, 64)) {
            all.write(buffer, 0, n);
        }
        assertTrue(all.toString().endsWith("GET  s none"));
        assertEquals(-1, in.read());
        OutputStream out = socket.getOutputStream();
        socket.close();
        assertFalse(socket.isConnected());
        assertThrows(IOException.class, () -> out.write(1));
        socket.close();
        assertFalse(socket.isConnected());
    }

    @Test
    public void filesDownloadAndUpload() throws Exception {
        InfosecHttpRequest request = new InfosecHttpRequest();
        InfosecHttpParam param = new InfosecHttpParam();
        param.setServerURL(echoUrl());
        param.setCaFile(server.tlsCert());
        param.addHeader("X-Test", "d");
        File target = new File(context.getFilesDir(), "down.txt");
        param.setFilePath(target.getPath());
        assertTrue(request.downloadFile(param));
        assertEquals("GET  d none", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, request.getErrNo());
        assertTrue(request.getHeader().startsWith("HTTP/1.1 200"));

        param.setFilePath(write("up.txt", "upload 内容"));
        assertTrue(request.uploadFile(param));
        assertEquals("upload 内容", lastBody);
        param.setFilePath(new File(context.getFilesDir(), "missing.txt").getPath());
        assertFalse(request.uploadFile(param));
        assertNotEquals(0, request.getErrNo());

        param.setServerURL("https://127.0.0.1:1/none");
        assertFalse(request.downloadFile(param));
        assertNotEquals(0, request.getErrNo());
        assertNull(request.post(param));
    }
}
