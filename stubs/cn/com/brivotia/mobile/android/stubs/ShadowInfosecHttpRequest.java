/*
 * Stand-in for InfosecHttpRequest's native methods (vendor library InfosecMSSL): HTTP(S) through
 * the JDK's HttpURLConnection, setting the request object's fields as the native code did, as
 * ../shared/STANDINS.md fixes it.
 */
package cn.com.brivotia.mobile.android.stubs;

import cn.com.brivotia.mobile.android.net.InfosecHttpParam;
import cn.com.brivotia.mobile.android.net.InfosecHttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(InfosecHttpRequest.class)
public class ShadowInfosecHttpRequest {
    @RealObject
    private InfosecHttpRequest request;

    /** Sends the request; the answer's body, or null with errNo/errMsg set on failure. */
    private byte[] perform(InfosecHttpParam p, String method, byte[] body, File target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(p.getServerURL()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                String[] ca = p.getCaFile() == null ? null : new String[]{p.getCaFile()};
                ((HttpsURLConnection) connection).setSSLSocketFactory(ShadowInfosecSocketRequest.context(ca,
                        p.getSignCert(), p.getSignKey(), p.getSslPasswd(), p.getCertAlias(), p.getCertPIN())
                        .getSocketFactory());
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(p.getConnectTimeout());
            connection.setReadTimeout(p.getRequestTimeout());
            connection.setInstanceFollowRedirects(p.getAutoRedictURL() == 1);
            if (p.getHeaders() != null) {
                for (Map.Entry<String, String> h : p.getHeaders().entrySet()) {
                    connection.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            boolean resume = target != null && p.getAutoResume() == 1 && target.exists();
            if (resume) {
                connection.setRequestProperty("Range", "bytes=" + target.length() + "-");
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            StringBuilder header = new StringBuilder(connection.getHeaderField(0)).append("\r\n");
            for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                header.append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i))
                        .append("\r\n");
            }
            byte[] answer;
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                answer = in == null ? new byte[0] : in.readAllBytes();
            }
            if (target != null && code / 100 == 2) {
                try (OutputStream out = new FileOutputStream(target, resume && code == 206)) {
                    out.write(answer);
                }
            }
            ReflectionHelpers.setField(request, "responseCode", code);
            ReflectionHelpers.setField(request, "header", header.toString());
            ReflectionHelpers.setField(request, "errNo", 0);
            ReflectionHelpers.setField(request, "errMsg", null);
            return answer;
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** Marks the request failed, as the native code did: no answer or header, errNo -1 and errMsg. */
    private void failed(Exception e) {
        ReflectionHelpers.setField(request, "responseCode", -1);
        ReflectionHelpers.setField(request, "header", null);
        ReflectionHelpers.setField(request, "errNo", -1);
        ReflectionHelpers.setField(request, "errMsg", e.toString());
    }

    private static String string(byte[] body) {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private int status() {
        int code = ReflectionHelpers.getField(request, "responseCode");
        return code / 100 == 2 ? 0 : code == -1 ? -1 : code;
    }

    @Implementation
    protected String performGetNative(InfosecHttpParam httpParam) {
        return string(perform(httpParam, "GET", null, null));
    }

    @Implementation
    protected String performPostNative(InfosecHttpParam httpParam) {
        String field = httpParam.getPostField();
        return string(perform(httpParam, "POST", field == null ? new byte[0] : field.getBytes(StandardCharsets.UTF_8),
                null));
    }

    @Implementation
    protected int performDownloadNative(InfosecHttpParam httpParam) {
        perform(httpParam, "GET", null, new File(httpParam.getFilePath()));
        return status();
    }

    @Implementation
    protected int performUploadNative(InfosecHttpParam httpParam) {
        try {
            perform(httpParam, "POST", Files.readAllBytes(new File(httpParam.getFilePath()).toPath()), null);
        } catch (IOException e) {
            failed(e);
        }
        return status();
    }
}
