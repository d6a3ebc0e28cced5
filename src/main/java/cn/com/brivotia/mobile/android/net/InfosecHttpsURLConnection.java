/*
 * An HttpURLConnection that opens no socket itself: headers, timeouts, method, body and
 * certificates are collected in one InfosecHttpParam, and the first getInputStream call sends GET
 * or POST through InfosecHttpRequest's native methods. The response header text and body are kept
 * as strings. The header getters split that text into CRLF lines and name/value pairs again on
 * each call, and each getInputStream call builds a new stream from the kept body. After a request,
 * getInputStream always leaves connected true, so request-property and certificate setters must be
 * called before reading input or they throw IllegalStateException. Bytes written to
 * getOutputStream are read only when getInputStream sends the request.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * 实现Https的HttpURLConnection子类
 * <pre>
 * 通过InfosecHttpRequest的本地方法实现https通信。
 * 主要分为三个部分：
 *     1. 许可提交https请求时候的头部信息添加，设置信任证书和客户证书信息
 *     2. 通过类似InputStream和OutputStream的getter功能获取到请求相关
 *        的响应头及响应体信息
 *     3. 设置http/https的连接和请求超时时间
 * </pre>
 *
 */

@Keep
public class InfosecHttpsURLConnection extends HttpURLConnection implements InfosecSSLOption {
    /**
     * The lookup is case-sensitive, so setRequestMethod accepts exactly "GET" or "POST" and
     * rejects "get".
     */
    private static final Set<String> METHODS = new LinkedHashSet<>(Arrays.asList("GET", "POST"));
    private static final Pattern CRLF = Pattern.compile("\r\n");

    private static final Pattern SEMICOLON = Pattern.compile(";");
    private static final Pattern COLON_SPACE = Pattern.compile(":\\s*");

    /**
     * Raw CRLF-separated header block from the last request, null until one returns; it also marks
     * that a response is cached.
     */
    private String responseHeader;
    private String responseBody;
    private InfosecHttpRequest httpRequest;
    private InfosecHttpParam httpParam;
    private ByteArrayInputStream inputStream;
    private ByteArrayOutputStream outputStream;

    /**
     * 构造函数，输入URI请求连接
     *
     * @param url 输入的请求连接
     */
    InfosecHttpsURLConnection(@NonNull URL url) {
        super(url);
        httpRequest = new InfosecHttpRequest();
        httpParam = new InfosecHttpParam();
        // Thirty seconds in milliseconds for both limits until setConnectTimeout or setReadTimeout
        // replaces them.
        httpParam.setConnectTimeout(30 * 1000);
        httpParam.setRequestTimeout(30 * 1000);
        // The whole URL, query included, becomes the server address; later only getPermission
        // reads the URL again.
        httpParam.setServerURL(url.toString());
    }

    /**
     * 实现方法{@link HttpURLConnection#connect()}
     */
    @Override
    public void connect() {
        // Only the flag changes; no network work happens here, so calling connect early just locks
        // the request setters.
        if (connected) {
            return;
        }

        connected = true;
    }

    /**
     * 实现方法{@link HttpURLConnection#disconnect()}
     */
    @Override
    public void disconnect() {
        // The cached response stays, so a later getInputStream still serves it without a new
        // request.
        connected = false;
    }

    /**
     * 实现方法{@link HttpURLConnection#getErrorStream()}
     *
     * @return 获取请求后错误信息Stream
     */
    @Override
    public InputStream getErrorStream() {
        // Built from the last errNo and errMsg; before any request these are 0 and null, giving
        // "0:null".
        String errorString = httpRequest.getErrNo() + ":" + httpRequest.getErrMsg();

        return new ByteArrayInputStream(errorString.getBytes());
    }

    /**
     * 实现方法{@link HttpURLConnection#getHeaderField(int)}
     *
     * @param pos header行的位置
     * @return 返回{@link String}
     */
    @Override
    public String getHeaderField(int pos) {
        String headerString;

        if (TextUtils.isEmpty(responseHeader)) {
            headerString = null;
        } else {
            // Header lines split on CRLF; index 0 is normally the status line, given whole. For a
            // header line the value is given, and past the last line null.
            String[] headerList = TextUtils.split(responseHeader, CRLF);

            // A negative index, an index past the last line, or a blank line gives null.
            if (pos < 0 || pos >= headerList.length || TextUtils.isEmpty(headerList[pos])) {
                headerString = null;
            } else {
                // The split limit of 2 keeps later colons: "Host: a:8080" gives "a:8080".
                String[] headers = COLON_SPACE.split(headerList[pos], 2);
                headerString = headers[headers.length - 1];
            }
        }

        return headerString;
    }

    /**
     * 实现方法{@link HttpURLConnection#getHeaderFieldKey(int)}
     *
     * @param pos header行的位置
     * @return 返回header名称
     */
    @Override
    public String getHeaderFieldKey(int pos) {
        String headerKeyString;

        if (TextUtils.isEmpty(responseHeader)) {
            headerKeyString = null;
        } else {
            String[] headerList = TextUtils.split(responseHeader, CRLF);
            // A line with no ':' yields the whole line as the key; past the last line the key is null.
            if (pos < 0 || pos >= headerList.length || TextUtils.isEmpty(headerList[pos])) {
                headerKeyString = null;
            } else {
                // This split has no limit, but only the first piece is used: "Host: a:8080" gives
                // "Host".
                headerKeyString = TextUtils.split(headerList[pos], COLON_SPACE)[0];
            }
        }

        return headerKeyString;
    }

    /**
     * 实现方法{@link HttpURLConnection#getHeaderField(String)}
     *
     * @param key 根据key获取header值
     * @return 返回{@link String}
     */
    @Override
    public String getHeaderField(@NonNull String key) {
        String headerString = null;
        // Parsing is redone on each call. A header repeated in the response gives all its values.
        Map<String, List<String>> headerFields = getHeaderFields();

        if (headerFields == null || headerFields.size() <= 0) {
            return headerString;
        }

        // Keys are the header names exactly as received, so the lookup is case-sensitive and
        // "content-type" does not find "Content-Type".
        List<String> headerValue = headerFields.get(key);

        if (headerValue == null || headerValue.size() <= 0) {
            return headerString;
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Values are joined again with ';' and the last one dropped, so the list ["text/html", "
        // charset=UTF-8"] gives back "text/html; charset=UTF-8".
        for (String tmpValue : headerValue) {
            stringBuilder.append(tmpValue.concat(";"));
        }

        headerString = stringBuilder.toString();

        if (headerString.endsWith(";")) {
            headerString = headerString.substring(0, headerString.length() - 1);
        }

        return headerString;
    }

    /**
     * 实现方法{@link HttpURLConnection#getHeaderFields()}
     *
     * @return 获取完整响应头信息Map
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headers;
        if (TextUtils.isEmpty(responseHeader)) {
            headers = null;
        } else {
            headers = null;

            String[] headerLines = TextUtils.split(responseHeader, CRLF);

            if (headerLines == null || headerLines.length <= 0) {
                return headers;
            }

            headers = new LinkedHashMap<>();

            for (String line : headerLines) {
                // Blank lines and status lines starting with "HTTP/" are skipped, so only
                // name/value lines become entries.
                if (!TextUtils.isEmpty(line) && !line.startsWith("HTTP/")) {
                    // The line splits at its first ':' and the spaces after it; a line with no
                    // ':' has an empty value.
                    String[] headerData = COLON_SPACE.split(line, 2);
                    String key = headerData[0];
                    // "text/html; charset=UTF-8" gives two values, the second keeping its leading
                    // space; an empty value gives an empty array and so an empty list.
                    String[] value = TextUtils.split(headerData.length > 1 ? headerData[1] : "", SEMICOLON);
                    // A repeated header adds its values to those of the earlier lines.
                    List<String> values = headers.containsKey(key) ? headers.get(key)
                            : new ArrayList<String>(value.length);
                    values.addAll(Arrays.asList(value));

                    headers.put(key, values);
                }
            }
        }

        return headers;
    }

    /**
     * 实现方法{@link HttpURLConnection#getRequestProperties()}
     *
     * @return 获取请求的所有Request headers
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Unlike the other getters, this returns null rather than an empty map when no headers are
        // set.
        if (connected) {
            throw new IllegalStateException("Cannot access request header fields after connection is set");
        }

        HashMap<String, String> headers = httpParam.getHeaders();
        HashMap<String, List<String>> needHeaders;

        if (headers == null || headers.size() <= 0) {
            needHeaders = null;
        } else {
            needHeaders = new HashMap<>(headers.size());
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();

                // Each list holds one value, because InfosecHttpParam keeps one value per header
                // name.
                List<String> list = new ArrayList<>();
                list.add(entry.getValue());
                needHeaders.put(entry.getKey(), list);
            }
        }

        return needHeaders;
    }

    /**
     * 实现方法{@link HttpURLConnection#getInputStream()}
     *
     * @return 获取请求后返回的httpBody的InputStream流
     */
    @Override
    public InputStream getInputStream() throws IOException {
        InputStream inputStream;
        // A cached response, even one with an empty body, is served again without a new request;
        // only when nothing came back is the request sent again.
        if (!TextUtils.isEmpty(responseBody) || !TextUtils.isEmpty(responseHeader)) {
            // A response with a header but a null body gives an empty stream.
            this.inputStream = new ByteArrayInputStream(responseBody == null ? new byte[0]
                    : responseBody.getBytes());

            inputStream = this.inputStream;
        } else {
            // doInput is checked only when a request is about to be sent, not when cached data is
            // served.
            if (!doInput) {
                throw new ProtocolException("This protocol does not support input");
            }

            String postField;
            if (outputStream == null) {
                postField = null;
            } else {
                // The buffer is decoded with the platform default charset; an empty buffer leaves
                // any earlier post field in httpParam.
                postField = outputStream.toString();
            }

            if (!TextUtils.isEmpty(postField)) {
                httpParam.setPostField(postField);
            }

            responseBody = null;

            // The method is compared ignoring case and defaults to GET from HttpURLConnection; any
            // other value sends nothing and leaves the body null.
            if ("GET".equalsIgnoreCase(method)) {
                responseBody = httpRequest.get(httpParam);
            } else if ("POST".equalsIgnoreCase(method)) {
                responseBody = httpRequest.post(httpParam);
            }

            // The header and status are read from the InfosecHttpRequest after the native call;
            // the status goes into the inherited responseCode field.
            responseHeader = httpRequest.getHeader();
            responseCode = httpRequest.responseCode;
            // Whatever came back, connect() below sets the flag again, so after any request the
            // connection is marked connected and the request setters throw.
            if (TextUtils.isEmpty(responseHeader) && TextUtils.isEmpty(responseBody)) {
                disconnect();
            }
            connect();

            // A null or empty body gives an empty stream rather than null.
            if (!TextUtils.isEmpty(responseBody)) {
                this.inputStream = new ByteArrayInputStream(responseBody.getBytes());

                inputStream = this.inputStream;
            } else {
                this.inputStream = new ByteArrayInputStream(new byte[0]);

                inputStream = this.inputStream;
            }
        }

        return inputStream;
    }

    /**
     * 实现方法{@link HttpURLConnection#getOutputStream()}
     *
     * @return 获取待请求的OutputStream通道
     */
    @Override
    public OutputStream getOutputStream() {
        // Each call replaces the buffer, so only bytes written to the most recent stream are sent;
        // doOutput is not checked.
        outputStream = new ByteArrayOutputStream();

        return outputStream;
    }

    /**
     * 实现方法{@link HttpURLConnection#getPermission()}
     *
     * @return 获取到socket permission
     */
    @Override
    public Permission getPermission() throws IOException {
        // The superclass result is not used; the permission covers host and port, for example
        // "h:443" for an https URL with no port.
        super.getPermission();

        URL url = getURL();
        String host = url.getHost();
        int port = url.getPort() != -1 ? url.getPort() : getDefaultPort(url.getProtocol());

        return new SocketPermission(host + ":" + port, "connect, resolve");
    }

    /**
     * 实现方法{@link HttpURLConnection#getRequestProperty(String)}
     *
     * @return 返回给定key所代表的请求头部header信息
     */
    @Override
    public String getRequestProperty(@NonNull String key) {
        if (connected) {
            throw new IllegalStateException("Cannot access request header fields after connection is set");
        }

        HashMap<String, String> headers = httpParam.getHeaders();

        return headers == null ? null : headers.get(key);
    }

    /**
     * 实现方法{@link HttpURLConnection#setRequestProperty(String, String)}
     *
     * @param key 请求头部header信息的key信息
     * @param value 请求头部header信息的key对应的值
     */
    @Override
    public void setRequestProperty(@NonNull String key, @NonNull String value) {
        if (connected) {
            throw new IllegalStateException("Cannot add request property after connection is made");
        }

        httpParam.addHeader(key, value);
    }

    /**
     * 实现方法{@link HttpURLConnection#addRequestProperty(String, String)}
     *
     * @param key 请求头部header信息的key信息
     * @param value 请求头部header信息的key对应的值
     */
    @Override
    public void addRequestProperty(@NonNull String key, @NonNull String value) {
        setRequestProperty(key, value);
    }

    /**
     * 实现方法{@link HttpURLConnection#setConnectTimeout(int)}
     *
     * @param timeoutMillis 设置连接超时时间
     */
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        httpParam.setConnectTimeout(timeoutMillis);
    }

    /**
     * 实现方法{@link HttpURLConnection#getConnectTimeout()}
     *
     * @return 获取到连接超时时间
     */
    @Override
    public int getConnectTimeout() {
        return httpParam.getConnectTimeout();
    }

    /**
     * 实现方法{@link HttpURLConnection#setReadTimeout(int)}
     *
     * @param timeoutMillis 设置读取超时时间
     */
    @Override
    public void setReadTimeout(int timeoutMillis) {
        httpParam.setRequestTimeout(timeoutMillis);
    }

    /**
     * 实现方法{@link HttpURLConnection#getReadTimeout()}
     *
     * @return 获取到读取超时时间
     */
    @Override
    public int getReadTimeout() {
        return httpParam.getRequestTimeout();
    }

    private int getDefaultPort(@NonNull String protocol) {
        // Any protocol other than exactly "http" maps to 443.
        return TextUtils.equals("http", protocol) ? 80 : 443;
    }

    /**
     * 实现方法{@link HttpURLConnection#usingProxy()}
     *
     * @return 返回是否使用代理模式的
     */
    @Override
    public boolean usingProxy() {
        return false;
    }

    /**
     * 实现方法{@link HttpURLConnection#setIfModifiedSince(long)}
     *
     * @param ifmodifiedsince 设置成指定Since
     */
    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        // The superclass stores the value in ifModifiedSince and throws IllegalStateException once
        // connected.
        super.setIfModifiedSince(ifmodifiedsince);

        if (ifModifiedSince != 0) {
            // The pattern is fixed to GMT with "'GMT'" as literal text; an HTTP date is English,
            // so the day and month names use Locale.US.
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

            dateFormat.setLenient(false);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // addHeader replaces any earlier If-Modified-Since value, including one set through
            // setRequestProperty.
            httpParam.addHeader("If-Modified-Since", dateFormat.format(new Date(ifModifiedSince)));
        } else if (httpParam.getHeaders() != null) {
            httpParam.getHeaders().remove("If-Modified-Since");
        }
    }

    /** ++++++++++++++++++ 设定相关参数 START ++++++++++++++++++ **/

    /**
     * 实现方法{@link HttpURLConnection#setRequestMethod(String)}
     *
     * @param method 设置Request Method请求方法
     */
    @Override
    public void setRequestMethod(@NonNull String method) throws ProtocolException {
        // Only GET and POST pass, so the inherited method field never holds any other value set
        // here.
        if (!METHODS.contains(method)) {
            throw new ProtocolException("Expected one of " + METHODS + " but was " + method);
        }

        this.method = method;
    }

    /**
     * 实现方法{@link InfosecSSLOption#setTrustCert(String)}
     *
     * @param trustCertContent 设置需要信任证书
     */
    @Override
    public void setTrustCert(@NonNull String trustCertContent) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }

        // The certificate content is kept in httpParam and used only when getInputStream next
        // sends a request.
        httpParam.setCaFile(trustCertContent);
    }

    /**
     * 实现方法{@link InfosecSSLOption#getTrustCert()}
     *
     * @return 返回信任证书的内容
     */
    @Override
    public String getTrustCert() {
        return httpParam.getCaFile();
    }

    /**
     * 实现方法{@link InfosecSSLOption#setClientCert(String, String, String, String, String)}
     *
     * @param signCertContent 设置签名证书
     * @param signKeyContent 设置签名证书对应的私钥
     * @param encCertContent 设置加密证书
     * @param encKeyContent 设置加密证书对应的私钥
     * @param keyPassword 设置私钥密码
     */
    @Override
    public void setClientCert(@NonNull String signCertContent, @NonNull String signKeyContent,
                              String encCertContent, String encKeyContent, String keyPassword) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }

        // Only the sign pair is checked; the encryption certificate and key may be null or empty
        // and are stored as given.
        if (TextUtils.isEmpty(signCertContent) || TextUtils.isEmpty(signKeyContent)) {
            throw new IllegalArgumentException("signCert is empty");
        }

        httpParam.setSignCert(signCertContent);
        httpParam.setSignKey(signKeyContent);

        httpParam.setEncCert(encCertContent);
        httpParam.setEncKey(encKeyContent);

        // 可以为空
        httpParam.setSslPasswd(keyPassword);
    }

    /**
     * 实现方法{@link InfosecSSLOption#setClientCert(String, String)}
     *
     * @param certAlias 客户端证书的别名
     * @param certPIN 客户端证书的访问PIN码
     */
    @Override
    public void setClientCert(@NonNull String certAlias, @NonNull String certPIN) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }

        // Both values must be non-empty; they are kept alongside any certificate set by the
        // five-argument form, and neither form clears the other.
        if (TextUtils.isEmpty(certAlias) || TextUtils.isEmpty(certPIN)) {
            throw new IllegalArgumentException("certAlias or certPIN is empty");
        }

        httpParam.setCertAlias(certAlias);
        httpParam.setCertPIN(certPIN);
    }
}
