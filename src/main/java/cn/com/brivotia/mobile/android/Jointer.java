/*
 * Drives the client side of a two-party signing protocol with the application server. jointSign
 * and jointGenP10 follow one sequence: make a fresh 1024-bit homomorphic key pair, run the native
 * init step to get R1, C1 and a session, and post these with the stored user name, a one-time code
 * and the device identifier to getSignedVal.do. They then feed the server's e, r2, ck and session
 * into a native finish step. getServerPK2 is a single request to genenrateKey.do. Each public
 * method returns void, reads IMSSdk's static host, protocol and context, and hands its result to
 * the listener through InfosecHttp.
 */
package cn.com.brivotia.mobile.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.SignType;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协同签名、签发P10;
 */
@Keep
public class Jointer{
    /**
     * 请求服务端生成密钥，并把服务端返回的数据保存到结果中
     * 用户名为空或本地无证书时请求生成新的服务端密钥
     */
    public void getServerPK2(@NonNull final Result.ResultListener resultListener) {
        //获取用户ID
        SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        // Both values come from the default shared preferences and are null if never stored; a
        // HashMap accepts null values, so the null still goes into the request map.
        String userName = mSharePreferences.getString("userName", null);
        String userRealName = mSharePreferences.getString("realName", null);
        boolean isNew;
        InfosecCert certOP = new InfosecCert();
        String[] alias = certOP.getAlias();
        // A null alias array and a zero-length one both count as having no local certificate.
        boolean isEmptyCert = alias == null ||alias.length <= 0;
        // isnew becomes "1" when there is no stored user name or no local certificate, so a stored
        // user with an empty alias list still sends "1"; only a named user with at least one alias
        // sends "0".
        if (TextUtils.isEmpty(userName)||isEmptyCert) {
            isNew = true;
        } else {
            isNew = false;
        }
        //获取设备标识码
        String imei= Util.getIdentifier(IMSSdk.mContext);
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("realname", userRealName);
        params.put("isnew", isNew ? "1" : "0");
        params.put("imei", imei);
        InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/user/genenrateKey.do", params, resultListener,
                new Result.ResultParser<JSONObject, JSONException>() {
                    @Override
                    public Result parseResult(JSONObject resultObj) throws JSONException {
                        // getString throws JSONException if resultcode is missing, which is why
                        // the parser declares it. On success the whole response object is kept as
                        // text in resultDesc for the caller to parse; any other code yields a
                        // Result holding only that code.
                        String code = resultObj.getString("resultcode");
                        Result result = new Result(code);
                        if (TextUtils.equals(Result.OPERATION_SUCCEED, code)) {
                            //把服务端返回的数据保存到 result中
                            result.setResultDesc(resultObj.toString());
                        }
                        return result;
                    }
                });

    }


    /**
     * 协同签名
     * @param alias             委托签发证书别名
     * @param PIN               PIN码
     * @param plainTxt          签名原文
     * @param signType          签名算法类型
     * @param resultListener    签名结果回调
     */
    public void jointSign(@NonNull final String alias,
                          @NonNull final String PIN,
                            @NonNull final String plainTxt,
                            @NonNull final SignType signType,
                          @NonNull final Result.ResultListener resultListener) {
        // A new key pair is made on every call. Index 0 stays on the device as sk and is captured
        // by the response parser for the finish step, while index 1 is sent to the server as pk.
        final String[] keypair = genHomoKeyPair(1024);
        final String sk = keypair[0];
        final String pk = keypair[1];

        // The native init step takes the homomorphic public key and returns three strings in a
        // fixed order: R1, C1 and the session identifier.
        String[] signInit = cSignInit(pk);
        final String R1 = signInit[0];
        final String C1 = signInit[1];
        final String session = signInit[2];

        //获取用户ID
        SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        String userName = mSharePreferences.getString("userName", null);

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        // m is the base64 of plainTxt.getBytes() in the platform default charset; cSignFinal later
        // receives the same getBytes() output, so the sent message and the locally signed bytes
        // match.
        params.put("m", Base64.encodeToString(plainTxt.getBytes(),Base64.NO_WRAP));
        params.put("pk", pk);
        params.put("r1", R1);
        params.put("ck", C1);
        params.put("session", session);
        // isP10 is "0" here and "1" in jointGenP10, one of the fields that tell the two flows
        // apart on the same endpoint.
        params.put("isP10", "0");
        InfosecOTP infosecOTP=new InfosecOTP();
        // The one-time code is derived from the user name, passed as both identity arguments, and
        // the current Unix time in seconds, so it depends on the device clock at request time.
        String otp = infosecOTP.getOTP(userName, userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60);
        params.put("num", otp);
        //获取设备标识码
        String imei=Util.getIdentifier(IMSSdk.mContext);
        params.put("imei",imei );
        InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/user/getSignedVal.do",
                params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {

                    @Override
                    public Result parseResult(JSONObject resultObj) throws JSONException {
                        String code = resultObj.getString("resultcode");
                        Result result = new Result(code);
                        if (TextUtils.equals(Result.OPERATION_SUCCEED, code)) {
                            // The server fields "e" and "r2" are passed as e and R2.
                            String e = resultObj.getString("e");
                            String r2 = resultObj.getString("r2");
                            // The server's ck is passed as the C3 argument, and the session read
                            // here shadows the local session from cSignInit inside this parser.
                            String ck = resultObj.getString("ck");
                            String session = resultObj.getString("session");
                            // A null or empty value from the native finish step replaces the
                            // server's success with SIGN_FAILED; otherwise the signed value
                            // becomes resultDesc.
                            String signedX509 = cSignFinal(alias,PIN,sk, pk, e,r2, ck, session, plainTxt.getBytes(),signType.getValue());
                            if (TextUtils.isEmpty(signedX509)) {
                                result = new Result(Result.SIGN_FAILED, "协同签名失败");
                            } else {
                                result.setResultDesc(signedX509);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * 协同签发P10
     * @param DN                签发证书<用户DN>字段
     * @param PIN               委托签发证书PIN码
     * @param serverPublicKey   服务端P10公钥
     * @param resultListener    签发P10结果回调
     */
    public void jointGenP10(@NonNull final String DN,
                            @NonNull final String PIN,
                            @NonNull final String serverPublicKey,
                            @NonNull final Result.ResultListener resultListener) {
        final String[] keypair = genHomoKeyPair(1024);
        final String sk = keypair[0];
        final String pk = keypair[1];

        String[] signInit = cSignInit(pk);
        final String R1 = signInit[0];
        final String C1 = signInit[1];
        final String session = signInit[2];

        //获取用户ID
        SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        final String userName = mSharePreferences.getString("userName", null);
        // The client P10 public key is made from the PIN and the session returned by cSignInit, so
        // it has to come after cSignInit. It is sent as p1 and also returned to the caller in the
        // result JSON.
        final String pubKey = new InfosecCert().genP10PubKey(PIN, 256, 1, session);

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        // For P10 generation m carries the DN text as is, not base64-encoded as the plaintext is
        // in jointSign.
        params.put("m", DN);
        params.put("pk", pk);
        params.put("r1", R1);
        params.put("ck", C1);
        params.put("p1", pubKey);
        params.put("session", session);
        params.put("isP10", "1");
        InfosecOTP infosecOTP=new InfosecOTP();
        String otp = infosecOTP.getOTP(userName, userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60);
        params.put("num", otp);
        //获取设备标识码
        String imei=Util.getIdentifier(IMSSdk.mContext);
        params.put("imei",imei );
        InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/user/getSignedVal.do",
                params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {

                    @Override
                    public Result parseResult(JSONObject resultObj) throws JSONException {
                        String code = resultObj.getString("resultcode");
                        Result result = new Result(code);
                        if (TextUtils.equals(Result.OPERATION_SUCCEED, code)) {
                            String e = resultObj.getString("e");
                            String r2 = resultObj.getString("r2");
                            String ck = resultObj.getString("ck");
                            String session = resultObj.getString("session");
                            // As in jointSign, a null or empty P10 from the native finish step
                            // turns the server's success into failure IE1002.
                            String P10 = cGenP10FinalWithDN(DN, PIN, sk, pk, e,r2, ck, session);
                            if (TextUtils.isEmpty(P10)) {
                                return new Result(Result.CREATE_P10_FAILED, "协同生成P10失败");
                            }
                            //构建JSON数据
                            JSONObject data = new JSONObject();
                            data.put("P10",P10);
                            data.put("clientPubKey",pubKey);
                            data.put("serverPubKey",serverPublicKey);
                            result.setResultDesc(data.toString());
                        }
                        return result;
                    }
                });
    }

    /**
     * 生成同态加密密钥对
     * @param keyLength 密钥长度
     */
    public String[] genHomoKeyPair(int keyLength) {
        // Both joint methods call this with 1024 and read index 0 as the secret key and index 1 as
        // the public key.
        return GenHomoKeyPairNative(keyLength);
    }

    /**
     * 协同签名初始化
     * @param pk  同态加密公钥
     */
    public String[] cSignInit(String pk) {
        return CSignInitNative(pk);
    }

    /**
     * 协同签名
     * @param sk        本地私钥
     * @param pk        本地公钥
     * @param e         服务端返回值e
     * @param R2        服务端返回值R2
     * @param C3        服务端返回值C3
     * @param sessionID 会话标识
     * @param plainTxt  签名原文
     * @param type      签名算法
     */

    public String cSignFinal(String alias, String PIN, String sk, String pk, String e,String R2,String C3, String sessionID, byte[] plainTxt,int type) {
        // The native method takes PIN before alias, the reverse of this method's parameter order;
        // the remaining arguments keep their order.
        return CSignFinalNative(PIN,alias, sk, pk, e, R2, C3, sessionID, plainTxt, type);
    }

    /**
     * 协同生成P10
     */
    public String cGenP10FinalWithDN(String dn, String PIN, String sk, String pk, String e, String R2, String C3, String sessionID) {
        // Arguments pass through in the same order; compared with cSignFinal there is no alias,
        // plaintext or algorithm type, and the DN comes first.
        return CGenFinalP10WithDNNative(dn,PIN,sk, pk, e,R2, C3, sessionID);
    }


    /**
     * 生成同态加密密钥对
     * @param bitNum 密钥长度
     */
    @Keep
    private native String[] GenHomoKeyPairNative(int bitNum);

    /**
     * Returns R1, C1 and the session in that order, as both joint methods index it.
     */
    @Keep
    private native String[] CSignInitNative(String pk);

    @Keep
    private native String CSignFinalNative(String PIN,String alias, String sk, String pk, String e, String R2,String C3, String sessionID, byte[] plain,int type);

    @Keep
    private native String CGenFinalP10WithDNNative(String dn,String PIN,String sk, String pk, String e, String R2,String C3, String sessionID);
}
