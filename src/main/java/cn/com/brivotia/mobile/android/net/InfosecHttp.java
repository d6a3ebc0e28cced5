/*
 * Sends form-style POST requests through one Volley queue and turns each JSON reply into a Result
 * passed to the caller's listener. execute adds the otptype and otpnum fields to the parameters,
 * wraps them in a CustomJsonObjectRequest and queues it. On success, a "resultcode" equal to
 * OPERATION_SUCCEED goes through the optional parser, any other code becomes a bare Result, and a
 * JSON or parser failure becomes JSON_EXCAPTION. Transport errors all become NETWORK_UNAVAILABLE
 * with a description chosen by error type. The queue is built once, so IMSSdk.mContext and
 * IMSSdk.PROTOCOL are read only when the singleton is first created.
 */
package cn.com.brivotia.mobile.android.net;

import android.content.Context;
import android.util.Log;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 此类作为HTTP工具类，单例，用于向服务器发起请求
 */
public class InfosecHttp {
	/**
	 * Created when the class is initialised, so the queue and its http/https choice are fixed
	 * before getInstance is first called.
	 */
	private static InfosecHttp ourInstance = new InfosecHttp();
	private RequestQueue requestQueue;

	private InfosecHttp() {
		requestQueue = getRequestQueue(IMSSdk.mContext);
	}

	/**
	 * 获取单例对象
	 */
	public static InfosecHttp getInstance() {
		// ourInstance is never cleared, so this branch only rebuilds the instance if it is null;
		// it is not synchronized.
		if (ourInstance == null) {
			ourInstance = new InfosecHttp();
		}

		return ourInstance;
	}

	/**
	 * 获取请求队列
	 * 
	 * @param context 上下文对象
	 */
	private static RequestQueue getRequestQueue(Context context) {
		RequestQueue requestQueue;

		// The constant comes first, so a null PROTOCOL takes the plain stack; the match is
		// case-sensitive, so "HTTPS" also takes the plain stack.
		if ("https".equals(IMSSdk.PROTOCOL)) {
			requestQueue = Volley.newRequestQueue(context, new MyHurlStack());
		} else {
			requestQueue = Volley.newRequestQueue(context);
		}

		return requestQueue;
	}

	/**
	 * 执行http请求
	 * 
	 * @param url 请求URL
	 * @param params 请求参数
	 * @param resultListener 请求结果回调监听器
	 * @param resultParser 请求结果解析器，用于解析服务器返回的响应数据
	 */
	public void execute(String url, Map<String, String> params,
						final Result.ResultListener resultListener,
						final Result.ResultParser resultParser) {
		// A null map is replaced by a new one; otherwise the caller's own map is written to and
		// gains the two OTP entries.
		params = setAuthToken(params);

		final CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Result result;

						try {
							// getString throws when "resultcode" is missing, and the catch below
							// reports that as a JSON failure.
							String resultCode = jsonObject.getString("resultcode");

							switch (resultCode) {
							case Result.OPERATION_SUCCEED:
								if (resultParser == null) {
									result = new Result(resultCode);
								} else {
									// An exception thrown by the parser is caught below as well
									// and reported as a JSON failure.
									result = resultParser.parseResult(jsonObject);
								}
								break;
							default:
								result = new Result(resultCode);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("TAG", "onResponse: " + jsonObject.toString());
							result = new Result(Result.JSON_EXCAPTION, "解析响应JSON数据失败");
						}

						resultListener.handleResult(result);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						volleyError.printStackTrace();
						Log.e("TAG", "onErrorResponse: " + volleyError.toString());
						String resultDesc = null;

						// Only these five error types get a description; any other VolleyError
						// leaves resultDesc null.
						if (volleyError instanceof ParseError) {
							resultDesc = "解析响应数据失败";
						} else if (volleyError instanceof AuthFailureError) {
							resultDesc = "请求认证失败";
						} else if (volleyError instanceof ServerError) {
							resultDesc = "服务器返回错误的响应";
						} else if (volleyError instanceof RedirectError) {
							resultDesc = "请求被重定向";
						} else if (volleyError instanceof TimeoutError) {
							resultDesc = "请求超时";
						}

						// The result code is the same whatever the cause; only the description
						// tells the cases apart.
						resultListener.handleResult(new Result(Result.NETWORK_UNAVAILABLE, resultDesc));
					}
				});
		requestQueue.add(jsonObjectRequest);
	}

	private Map<String, String> setAuthToken(Map<String, String> params) {
		if (params == null) {
			params = new HashMap<>(2);
		}

		String authToken = Util.getAuthToken();

		// Both puts replace any values the caller already had under these keys.
		params.put("otptype", "2");
		params.put("otpnum", authToken);

		return params;
	}

	/**
	 * 处理https请求，通过InfosecURLStreamHandler建立https连接
	 */
	private static class MyHurlStack extends HurlStack {
		@Override
		protected HttpURLConnection createConnection(URL url) {
			URLConnection connection = new InfosecURLStreamHandler().openConnection(url);

			// Only this connection type receives the trust certificate.
			if (connection instanceof InfosecHttpsURLConnection) {
				InfosecHttpsURLConnection infosecHttpsURLConnection = (InfosecHttpsURLConnection) connection;

				// 设置信任证书数据
				infosecHttpsURLConnection.setTrustCert(IMSSdk.HTTPS_CERT);
			}

			return (HttpURLConnection) connection;
		}
	}
}
