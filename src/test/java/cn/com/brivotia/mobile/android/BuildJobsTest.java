package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;

public class BuildJobsTest extends SdkTestSupport {

    @Test
    public void initializationSetsHostJointAndProtocol() {
        assertTrue(IMSSdk.initialization(context, "127.0.0.1:1", true, null));
        assertEquals("127.0.0.1:1", IMSSdk.HOST);
        assertTrue(IMSSdk.mJoint);
        assertEquals("http", IMSSdk.PROTOCOL);
        IMSSdk.initialization(context, "127.0.0.1:2", false, "MIIB");
        assertEquals("https", IMSSdk.PROTOCOL);
        assertFalse(IMSSdk.mJoint);
    }

    @Test
    public void identifierIsStableAndOtpIsSm3OfTheDigitsAsked() {
        assertEquals(Util.getIdentifier(context), Util.getIdentifier(context));
        // SM3(K || C as 8 bytes || Q, padded to 16 bytes), eight 32-bit words summed mod 2^32, mod 10^digits
        byte[] key = {1, 2, 3};
        byte[] input = Hex.decode("010203" + "00000000000003e8" + "abcd" + "000000000000");
        SM3Digest sm3 = new SM3Digest();
        sm3.update(input, 0, input.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        long sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += new BigInteger(1, java.util.Arrays.copyOfRange(hash, 4 * i, 4 * i + 4)).longValue();
        }
        String expected = String.format("%07d", (sum & 0xffffffffL) % 10000000L);
        assertEquals(expected, Util.genTimeOTP(key, 1000, new byte[]{(byte) 0xab, (byte) 0xcd}, 7));
        assertTrue(Util.getAuthToken().matches("\\d{8}"));
    }

    /** A server that answers the posted form back as JSON; "raw" is sent as the whole body. */
    private static HttpServer echoServer() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            JSONObject json = new JSONObject();
            String raw = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                String value = URLDecoder.decode(kv[1], "UTF-8");
                raw = kv[0].equals("raw") ? value : raw;
                try {
                    json.put(kv[0], value);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            byte[] body = (raw != null ? raw : json.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        echo.start();
        return echo;
    }

    private static Result post(String url, Map<String, String> fields, JSONObject[] parsed) throws Exception {
        return await(listener -> InfosecHttp.getInstance().execute(url, new HashMap<>(fields), listener,
                (Result.ResultParser<JSONObject, Exception>) json -> {
                    parsed[0] = json;
                    return new Result("000000", "parsed");
                }));
    }

    @Test
    public void executePostsFieldsWithTokenAndMapsTheAnswer() throws Exception {
        HttpServer echo = echoServer();
        String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/x";
        JSONObject[] parsed = new JSONObject[1];
        try {
            Result ok = post(url, Map.of("resultcode", "000000", "name", "张三"), parsed);
            assertEquals("parsed", ok.getResultDesc());
            assertEquals("张三", parsed[0].getString("name"));
            assertEquals("2", parsed[0].getString("otptype"));
            assertEquals(Util.getAuthToken(), parsed[0].getString("otpnum"));

            parsed[0] = null;
            assertEquals("RS0004", post(url, Map.of("resultcode", "RS0004"), parsed).getResultID());
            assertNull(parsed[0]);
            assertEquals("IE1008", post(url, Map.of("a", "b"), parsed).getResultID());
            Result notJson = post(url, Map.of("raw", "<html>"), parsed);
            assertEquals("IE1009", notJson.getResultID());
            assertEquals("解析响应数据失败", notJson.getResultDesc());
        } finally {
            echo.stop(0);
        }
        assertEquals("IE1009", post(url, Map.of("resultcode", "000000"), parsed).getResultID());
    }
}
