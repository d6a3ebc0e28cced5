/*
 * Registers, locks and unlocks the device user against the SDK's server through the shared
 * InfosecHttp instance. signUp sends the user's name and code, and its response parser saves the
 * returned profile to the app's default SharedPreferences. lockUser and unLockUser later read the
 * saved userName and isOTPUser values from there, as InfosecSign.qrLogin does, so without a prior
 * successful signUp they send a null username. In joint mode signUp also uses InfosecOTP for the
 * public key it sends and the seed it receives.
 */
package cn.com.brivotia.mobile.android.user;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户业务类
 */
@Keep
public class UserManager {
    /**
     * 注册用户并保存服务端返回的用户信息
     *
     * @param userName 用户身份标识
     * @param signCode 用户身份凭证
     * @param listener 结果处理类
     */
    public static void signUp(@NonNull final String userName, @NonNull final String signCode, @NonNull final Result.ResultListener listener) {
        Map<String, String> kvs = new HashMap<>();
        kvs.put("username", userName);
        kvs.put("tattedcode", signCode);
        // The user type comes from the code's first letter: "O123" or "o123" sends "1", and "123"
        // sends "0".
        if (signCode.startsWith("o") || signCode.startsWith("O")) {
            kvs.put("usertype", "1");
        } else {
            kvs.put("usertype", "0");
        }
        if (IMSSdk.mJoint) {
            // The public key is taken from InfosecOTP with userName passed as both arguments.
            kvs.put("sm2pubkey", new InfosecOTP().getPubKey(userName,userName));
        }

        kvs.put("imei", Util.getIdentifier(IMSSdk.mContext));

        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/user/getUserInfo.action", kvs, listener,
                new Result.ResultParser<JSONObject, JSONException>() {
                    @Override
                    public Result parseResult(JSONObject jsonObject) throws JSONException {
                        // Runs on the server response and stores the name and code the caller
                        // supplied alongside the profile fields the server returned.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("userName", userName);
                        editor.putString("signCode", signCode);
                        if (IMSSdk.mJoint) {
                            InfosecOTP infosecOTP = new InfosecOTP();
                            // The seed is written before the remaining keys are read. A missing
                            // key after this point throws JSONException before apply(), so no
                            // preferences are saved, but the seed has already been written.
                            infosecOTP.writeSeed(userName, jsonObject.getString("seed"));
                        }
                        editor.putString("mobileNo", jsonObject.getString("mobile"));
                        editor.putString("realName", jsonObject.getString("realname"));
                        // The server sends the flags as strings; only an exact "1" becomes true.
                        editor.putBoolean("isCertUser", TextUtils.equals("1", jsonObject.getString("iscert")));
                        editor.putBoolean("isOTPUser", TextUtils.equals("1", jsonObject.getString("istoken")));
                        editor.putString("certAlgorithm", jsonObject.getString("algorithm"));
                        editor.putInt("keyLength", jsonObject.getInt("keylength"));
                        editor.apply();
                        // The server's resultcode becomes the result ID passed to the listener.
                        return new Result(jsonObject.getString("resultcode"));
                    }
                }
        );
    }

    /**
     * 锁用户
     *
     * @param listener 结果处理类
     */
    public static void lockUser(@NonNull Result.ResultListener listener) {
        Map<String, String> kvs = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        // usertype here comes from the saved isOTPUser flag (default false, giving "0"), not from
        // the code-prefix rule used in signUp.
        kvs.put("username", sp.getString("userName", null));
        kvs.put("usertype", sp.getBoolean("isOTPUser", false) ? "1" : "0");
        kvs.put("imei", Util.getIdentifier(IMSSdk.mContext));

        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/user/lockUser.action", kvs, listener, null
        );
    }

    /**
     * 解锁用户
     *
     * @param unLockCode 解锁码
     * @param listener 结果处理类
     */
    public static void unLockUser(@NonNull String unLockCode, @NonNull Result.ResultListener listener) {
        Map<String, String> kvs = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        kvs.put("username", sp.getString("userName", null));
        // The unlock code is sent under the locktrade key.
        kvs.put("locktrade", unLockCode);
        kvs.put("usertype", sp.getBoolean("isOTPUser", false) ? "1" : "0");
        kvs.put("imei", Util.getIdentifier(IMSSdk.mContext));
        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/user/unlockUser.action", kvs, listener, null
        );
    }
}
