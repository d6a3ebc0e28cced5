/*
 * Wraps a native one-time-password store, keyed by an alias and guarded by a PIN, and adds three
 * server calls on top of it. Each server call reads the saved "userName" from default shared
 * preferences. If none is saved, it reports NOT_SIGNUP_YET at once. Otherwise it sends the user
 * name and device identifier through the InfosecHttp singleton, to an action URL built from the
 * IMSSdk fields. Its anonymous parser then turns the JSON reply into a Result. The seed calls also
 * send the native public key and store the returned seed through writeSeed before the result is
 * reported. The other public methods are thin pass-throughs to the private native methods.
 */
package cn.com.brivotia.mobile.android.otp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Keep 混淆keep注解，保证动态链接库函数与java层中的native接口名映射一致
 */
@Keep
public class InfosecOTP {

	/**
	 * Asks the server for a new seed and stores it locally under the alias, and the listener
	 * receives the outcome. The PIN is used only to obtain the public key from the native layer,
	 * because the request parameters hold only the user name, the key and the device identifier.
	 */
	public void requestSeed(@NonNull final String alias, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
		final String userName = sharedPreferences.getString("userName", null);

		// TextUtils.isEmpty is true for both a missing (null) and an empty user name; the listener
		// is then called directly on the caller's thread and no request is made.
		if (TextUtils.isEmpty(userName)) {
			resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", userName);
			params.put("sm2pubkey", getPubKeyNative(alias, PIN));
			params.put("imei", Util.getIdentifier(IMSSdk.mContext));

			InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/otp/getOptKey.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {
				@Override
				public Result parseResult(JSONObject return_data) throws JSONException {
					// The seed is written before "resultcode" is read, so a failed local write
					// hides the server's code. For example, a reply with resultcode "000000" but a
					// writeSeed result of false yields IMPORT_SEED_FAILED. A missing "seed" key
					// makes getString throw JSONException out of parseResult.
					return new Result(writeSeed(alias, return_data.getString("seed")) ? return_data.getString("resultcode") : Result.IMPORT_SEED_FAILED);
				}
			});
		}
	}

	/**
	 * Same flow as requestSeed, including the local write of the returned seed; only the action
	 * path differs.
	 */
	public void updateSeed(@NonNull final String alias, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
		final String userName = sharedPreferences.getString("userName", null);

		if (TextUtils.isEmpty(userName)) {
			resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", userName);
			params.put("sm2pubkey", getPubKeyNative(alias, PIN));
			params.put("imei", Util.getIdentifier(IMSSdk.mContext));

			InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/otp/updateOptKey.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {
				@Override
				public Result parseResult(JSONObject return_data) throws JSONException {
					return new Result(writeSeed(alias, return_data.getString("seed")) ? return_data.getString("resultcode") : Result.IMPORT_SEED_FAILED);
				}
			});
		}
	}

	/**
	 * Queries the token state for the saved user; no PIN or key is needed, so only the user name
	 * and device identifier are sent.
	 */
	public void getStatus(@NonNull Result.ResultListener resultListener) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
		final String userName = sharedPreferences.getString("userName", null);

		if (TextUtils.isEmpty(userName)) {
			resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", userName);
			params.put("imei", Util.getIdentifier(IMSSdk.mContext));

			InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/otp/getTokenState.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {
				@Override
				public Result parseResult(JSONObject return_data) throws JSONException {
					String state;
					// getInt throws JSONException if "tokenstate" is absent or not numeric. Values
					// 0 to 3 get their own label, and any other value, such as 7, falls to the
					// default label.
					switch (return_data.getInt("tokenstate")) {
						case 0:
							state = "未申请";
							break;
						case 1:
							state = "已冻结";
							break;
						case 2:
							state = "已生效";
							break;
						case 3:
							state = "已作废";
							break;
						default:
							state = "未知";
							break;
					}
					// The state label is always non-empty, so getResultDesc returns this label
					// rather than the table text for the result code.
					return new Result(return_data.getString("resultcode"), state);
				}
			});
		}
	}

	/**
	 * Public so the response parsers above can store a seed; it only forwards to the native write.
	 */
	public boolean writeSeed(@NonNull String alias, @NonNull String seed) {
		return writeSeedNative(alias, seed);
	}

	/**
	 * Uses the current time in milliseconds, the "OATH" algorithm, no challenge, 6 digits and a
	 * step of 60.
	 */
	public String genOTP(@NonNull String alias, @NonNull String PIN) {
		return getOTP(alias, PIN, "OATH", System.currentTimeMillis(), null, 6, 60);
	}

	public String getOTP(@NonNull String alias, @NonNull String PIN, @NonNull String algorithm, long time, String challenge, int digit, int step) {
		String otpValue = null;

		// Returns null, with only a log warning, when the algorithm is empty or time, digit or
		// step is zero. Negative values pass this check and go to native code unchanged, while a
		// digit count of 0 returns null.
		if (TextUtils.isEmpty(algorithm) || 0 == time || 0 == digit || 0 == step) {
			Log.w("TAG", "getOTP: 参数不符合要求");
		} else {
			otpValue = getOTPNative(alias, PIN, algorithm, time, challenge, digit, step);
		}

		return otpValue;
	}

	public boolean changePIN(@NonNull String alias, @NonNull String oldPIN, @NonNull String newPIN) {
		return changePINNative(alias, oldPIN, newPIN);
	}

	public boolean checkSeedExist(@NonNull String alias) {
		return checkSeedNative(alias);
	}

	public int verifyPIN(@NonNull String alias, @NonNull String PIN) {
		return verifyPINNative(alias, PIN);
	}

	public String getPubKey(@NonNull String alias, @NonNull String PIN) {
		return getPubKeyNative(alias, PIN);
	}

	public boolean clearData(@NonNull String alias) {
		return clearDataNative(alias);
	}

	/**
	 * The native entry points are private, so callers reach the native layer only through the
	 * public methods of this class.
	 */
	@Keep
	private native boolean writeSeedNative(String alias, String seed);

	@Keep
	private native boolean changePINNative(String alias, String oldPIN, String newPIN);

	@Keep
	private native boolean checkSeedNative(String alias);

	@Keep
	private native boolean clearDataNative(String alias);

	@Keep
	private native String getPubKeyNative(String alias, String PIN);

	@Keep
	private native String getOTPNative(String alias, String PIN, String algorithm, long time, String challenge, int digit, int step);

	@Keep
	private native int verifyPINNative(String alias, String PIN);
}
