/*
 * Holds the settings for one call into InfosecHttpRequest's native methods: server URL, connect
 * and request timeouts, headers, POST body, trust certificate, client certificate material and
 * redirect and resume flags. InfosecHttpsURLConnection creates one per connection, fills it
 * through its own setters and passes it to every request it sends. Apart from addHeader, which
 * creates the header map lazily, the class only stores and returns values.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Http执行参数
 */
@Keep
public class InfosecHttpParam {
	/**
	 * The flag fields use 1 to enable and 0 to disable; unset, they stay at 0.
	 */
	@Keep
	private int autoRedictURL;//是否自动跳转

	private int autoResume;//是否自动续传

	/**
	 * InfosecHttpsURLConnection stores milliseconds here, defaulting to 30 * 1000 and changed by
	 * its setConnectTimeout.
	 */
	@Keep
	private int connectTimeout;//连接超时时间

	/**
	 * InfosecHttpsURLConnection.setTrustCert stores the certificate content itself here, not a
	 * file name.
	 */
	@Keep
	private String caFile;//证书

	@Keep
	private String filePath;//文件路径

	@Keep
	private HashMap<String, String> headers;//http header

	@Keep
	private String postField;//post内容

	/**
	 * Filled from InfosecHttpsURLConnection.setReadTimeout, also in milliseconds with a 30 * 1000
	 * default.
	 */
	@Keep
	private int requestTimeout;//请求超时时间

	@Keep
	private String serverURL;//服务器地址

	/**
	 * The four certificate and key fields and sslPasswd are set together by the five-argument
	 * setClientCert; only the sign pair is required there.
	 */
	@Keep
	private String signCert;
	@Keep
	private String signKey;
	@Keep
	private String encCert;
	@Keep
	private String encKey;
	@Keep
	private String sslPasswd;
	/**
	 * certAlias and certPIN are filled by the two-argument setClientCert and are kept next to any
	 * values from the other form.
	 */
	@Keep
	private String certAlias;
	@Keep
	private String certPIN;

	public int getAutoResume() {
		return autoResume;
	}

	/**
	 * 设置是否自动续传
	 *
	 * @param autoResume 1支持;0不支持
	 */
	public void setAutoResume(int autoResume) {
		this.autoResume = autoResume;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 设置连接超时时间
	 *
	 * @param connectTimeout 超时时间
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * 设置响应超时时间
	 *
	 * @param requestTimeout 超时时间
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public int getAutoRedictURL() {
		return autoRedictURL;
	}

	/**
	 * 设置是否自动跳转
	 *
	 * @param autoRedictURL 1支持;0不支持
	 */
	public void setAutoRedictURL(int autoRedictURL) {
		this.autoRedictURL = autoRedictURL;
	}

	public String getPostField() {
		return postField;
	}

	/**
	 * 设置post内容
	 *
	 * @param postField post内容
	 */
	public void setPostField(@NonNull String postField) {
		this.postField = postField;
	}

	public String getCaFile() {
		return caFile;
	}

	/**
	 * 设置信任证书
	 *
	 * @param caFile 信任证书
	 */
	public void setCaFile(@NonNull String caFile) {
		this.caFile = caFile;
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * 设置服务器地址
	 *
	 * @param serverURL 服务器地址
	 */
	public void setServerURL(@NonNull String serverURL) {
		this.serverURL = serverURL;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 设置文件路径
	 *
	 * @param filePath 文件路径
	 */
	public void setFilePath(@NonNull String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The live map is returned, so changes through it, such as removing If-Modified-Since, change
	 * the stored headers.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 设置headers
	 *
	 * @param headers http/https请求所需要输出的头部信息
	 */
	public void setHeaders(@NonNull HashMap<String, String> headers) {
		// The caller's map is stored, not copied, so later changes by either side and later
		// addHeader calls share one map.
		this.headers = headers;
	}

	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public String getEncCert() {
		return encCert;
	}

	public void setEncCert(String encCert) {
		this.encCert = encCert;
	}

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getSslPasswd() {
		return sslPasswd;
	}

	public void setSslPasswd(String sslPasswd) {
		this.sslPasswd = sslPasswd;
	}

	public String getCertAlias() {
		return certAlias;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	public String getCertPIN() {
		return certPIN;
	}

	public void setCertPIN(String certPIN) {
		this.certPIN = certPIN;
	}

	/**
	 * 添加http的header数据
	 * @param key data的key
	 * @param value data的value
	 */
	@Keep
	public void addHeader(@NonNull String key, @NonNull String value) {
		// Created on the first header; a repeated key replaces the earlier value, so each header
		// holds one value.
		if (this.headers == null) {
			this.headers = new HashMap<>();
		}

		headers.put(key, value);
	}
}
