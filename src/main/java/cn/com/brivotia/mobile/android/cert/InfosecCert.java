/*
 * Wraps a native certificate store behind Java methods that check their arguments, call a native
 * function by alias, and turn Base64 output into X509Certificate, CertPath or array results.
 * Requesting and updating a certificate follow one path. They read the user name, algorithm and
 * key length from the default SharedPreferences and build a P10 with createP10, either locally or
 * through Jointer when IMSSdk.mJoint is set. They then post the P10 through InfosecHttp and import
 * the returned p7b inside the response parser. These flows report through ResultListener
 * callbacks, and IMSSdk.mJoint is read both when the P10 is built and again when the answer is
 * imported.
 */
package cn.com.brivotia.mobile.android.cert;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>信安证书管理</h1>
 * <ul>
 * <li>提供证书与密钥的创建和删除</li>
 * <li>提供申请证书，更新证书功能</li>
 * <li>提供证书查询功能等</li>
 * </ul>
 */
@Keep
public class InfosecCert {

    /**
     * Matched with endsWith against the signature algorithm name, so "SHA256withRSA" counts as
     * RSA. In createP10 a name ending in neither suffix skips the key length check entirely.
     */
    private static final String ALGORITHM_RSA = "RSA";
    private static final String ALGORITHM_SM2 = "SM2";
    /**
     * Keys in the default SharedPreferences. getStatus reads only USER_NAME, while requestCert and
     * updateCert read all three; this class never writes them.
     */
    private static final String USER_NAME = "userName";
    private static final String CERT_ALGORITHM = "certAlgorithm";
    private static final String KEY_LENGTH = "keyLength";
    /**
     * Parsed to an int at each use. checkPIN and updateCert count a PIN as correct only when
     * checkPINNative returns exactly this number.
     */
    private static final String RETRY_NUM = "10000";
    /**
     * Keys of the JSON description that the joint P10 path returns. Their values are later handed
     * to importHomoCert with the issued p7b.
     */
    private static final String CLIENT_PUB_KEY = "clientPubKey";
    private static final String SERVER_PUB_KEY = "serverPubKey";

    /**
     * 创建密钥与P10请求
     *
     * @param DN            证书DN
     * @param PIN           输入框输入的PIN
     * @param sigAlgorithm  请求证书使用的签名算法
     * @param keyLength     密钥长度
     * @param resultListener 用来接收结果的接口
     */
    public void createP10(@NonNull final String DN,
                          @NonNull final String PIN,
                          @NonNull final String sigAlgorithm,
                          int keyLength,
                          @NonNull final Result.ResultListener resultListener) {
        // Empty DN, PIN or algorithm, or a key length of zero, ends the call with
        // INVALID_PARAMETERS before any key is made.
        if (TextUtils.isEmpty(DN) ||
                TextUtils.isEmpty(PIN) ||
                TextUtils.isEmpty(sigAlgorithm) ||
                keyLength == 0) {
            resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            return;
        }
        // Family check on the key length: "SM3withSM2" with 256 passes, and RSA with 1024 or 2048
        // passes. "SM3withSM2" with 2048, or RSA with 4096, stops here with CREATE_P10_FAILED.
        if ((sigAlgorithm.endsWith(ALGORITHM_RSA) &&
                1024 != keyLength && 2048 != keyLength) ||
                (sigAlgorithm.endsWith(ALGORITHM_SM2) && 256 != keyLength)) {
            resultListener.handleResult(new Result(Result.CREATE_P10_FAILED, "算法与密钥长度不符"));
            return;
        }
        // Local path: the native call runs on the caller's thread, and its P10 string becomes the
        // success description, so the listener fires before createP10 returns.
        if (!IMSSdk.mJoint) {
            String p10 = createP10Native(DN, PIN, sigAlgorithm, keyLength);
            resultListener.handleResult(new Result(Result.OPERATION_SUCCEED, p10));
        } else {
            // Joint signing supports only SM2 with a 256-bit key: anything else throws.
            if (!sigAlgorithm.endsWith(ALGORITHM_SM2) || 256 != keyLength) {
                throw new UnsupportedOperationException("联合签名仅支持国密算法");
            }
            // Joint path in two steps: first fetch the server public key, then pass it to
            // jointGenP10. The final listener gets jointGenP10's result directly, whose
            // description callers parse as JSON with P10, clientPubKey and serverPubKey.
            Jointer jointer = new Jointer();
            jointer.getServerPK2(new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals(Result.OPERATION_SUCCEED,
                            result.getResultID())) {
                        try {
                            String resultDesc = result.getResultDesc();
                            JSONObject json = new JSONObject(resultDesc);
                            // The server key is read from the "publickey" field. A missing field
                            // or a non-JSON description throws JSONException, which is caught
                            // below and reported instead of calling jointGenP10.
                            String serverPublicKey = json.getString("publickey");
                            jointer.jointGenP10(DN, PIN, serverPublicKey, resultListener);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resultListener.handleResult(new Result(Result.JSON_EXCAPTION, e));
                        }
                    } else {
                        // A failure from fetching the server key is forwarded unchanged, so the
                        // caller sees that step's own result code.
                        resultListener.handleResult(result);
                    }
                }
            });
        }
    }

    /**
     * 生成双证P10
     * @param DN 证书DN
     * @param PIN PIN码
     * @param sigAlgorithm 签名算法
     * @param keyLength 密钥长度
     * @return 双证P10结果，参数无效时为null
     */
    public String[] createDoubleCertP10(@NonNull final String DN,
                                        @NonNull final String PIN,
                                        @NonNull final String sigAlgorithm,
                                        int keyLength) {
        // Same argument and key length rules as createP10, but synchronous and with no joint path.
        // Bad input is only logged and gives null, not a Result.
        if (TextUtils.isEmpty(DN) ||
                TextUtils.isEmpty(PIN) ||
                TextUtils.isEmpty(sigAlgorithm) ||
                keyLength == 0) {
            Log.w("TAG", "createP10: 参数为空，无法创建P10");
            return null;
        }
        if ((sigAlgorithm.endsWith(ALGORITHM_RSA) &&
                1024 != keyLength && 2048 != keyLength) ||
                (sigAlgorithm.endsWith(ALGORITHM_SM2) && 256 != keyLength)) {
            Log.w("TAG", "createP10: 算法与密钥长度不符");
            return null;
        }
        // The native array is returned as is; its length and contents depend on the native side.
        return createP10DoubleNative(DN, PIN, sigAlgorithm, keyLength);
    }

    /**
     * 请求证书<p>
     * 先创建密钥与P10，再用P10向服务端申请证书并导入
     *
     * @param alias			证书别名
     * @param PIN			证书的PIN
     * @param resultListener 用来接收结果的接口
     */
    public void requestCert(@NonNull final String alias,
                            @NonNull final String PIN,
                            @NonNull final Result.ResultListener resultListener) {
        // Algorithm and key length come from preferences, not from the caller, so a request uses
        // whatever was stored at signup.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        final String userName = sp.getString(USER_NAME, null);
        final String certAlgorithm = sp.getString(CERT_ALGORITHM, null);
        final int keyLength = sp.getInt(KEY_LENGTH, 0);
        // Checks run in a fixed order: no user name gives NOT_SIGNUP_YET, then bad stored settings
        // give CREATE_P10_FAILED, then an empty alias or PIN gives INVALID_PARAMETERS. Unlike
        // createP10, a stored algorithm ending in neither RSA nor SM2 is rejected here.
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
        }else if (TextUtils.isEmpty(certAlgorithm) ||
                (!certAlgorithm.endsWith(ALGORITHM_RSA) && !certAlgorithm.endsWith(ALGORITHM_SM2)) ||
                keyLength == 0 ||
                (certAlgorithm.endsWith(ALGORITHM_RSA) &&
                        1024 != keyLength && 2048 != keyLength) ||
                certAlgorithm.endsWith(ALGORITHM_SM2) && 256 != keyLength) {
            Log.w("TAG", "requestCert: 证书算法和密钥长度不匹配");
            resultListener.handleResult(new Result(Result.CREATE_P10_FAILED));
        } else {
            if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(PIN)) {
                Log.w("TAG", "requestCert: 别名或者PIN为空");
                resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            } else {
                // The certificate DN joins the stored user name and the device identifier, e.g.
                // "user1" becomes "user1@" followed by the identifier. The same identifier is also
                // sent as the imei form field.
                String DN = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                createP10(DN, PIN, certAlgorithm, keyLength, new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        if (TextUtils.equals(Result.OPERATION_SUCCEED, result.getResultID())) {
                            try {
                                // In joint mode the P10 description is JSON. Otherwise it is the
                                // raw P10 string, used directly below.
                                JSONObject jsonObject = null;
                                if (IMSSdk.mJoint) {
                                    jsonObject = new JSONObject(result.getResultDesc());
                                }
                                String P10 = IMSSdk.mJoint && jsonObject != null ?
                                        jsonObject.getString("P10") :
                                        result.getResultDesc();
                                // Held in final locals so the anonymous parser can capture them.
                                // Both stay null in local mode, where only importCert is used.
                                final String clientPubKey = IMSSdk.mJoint && jsonObject != null ?
                                        jsonObject.getString(CLIENT_PUB_KEY) :
                                        null;
                                final String serverPubKey = IMSSdk.mJoint && jsonObject != null ?
                                        jsonObject.getString(SERVER_PUB_KEY) :
                                        null;
                                // Form fields for the request: user name, P10 text and device
                                // identifier.
                                Map<String, String> params = new HashMap<>();
                                params.put("username", userName);
                                params.put("p10", P10);
                                params.put("imei", Util.getIdentifier(IMSSdk.mContext));
                                // The endpoint URL is built from IMSSdk.PROTOCOL, HOST and
                                // APP_NAME. The caller's listener is handed to InfosecHttp, which
                                // delivers the Result returned by the parser below.
                                InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://"
                                        + IMSSdk.HOST + "/"
                                        + IMSSdk.APP_NAME
                                        + "/cert/requestCert.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {

                                    @Override
                                    public Result parseResult(JSONObject data)
                                            throws JSONException {
                                        // Import happens while the response is parsed. A
                                        // successful import passes the server's resultcode
                                        // through, and a failed import replaces it with
                                        // IMPORT_CERT_FAILED. A missing p7b field throws before
                                        // any import runs.
                                        String p7b = data.getString("p7b");
                                        String resultCode =
                                                IMSSdk.mJoint ?
                                                importHomoCert(p7b, alias, PIN, clientPubKey, serverPubKey) ?
                                                        data.getString("resultcode") :
                                                        Result.IMPORT_CERT_FAILED
                                                        :
                                                importCert(p7b, alias) ?
                                                        data.getString("resultcode") :
                                                        Result.IMPORT_CERT_FAILED;
                                        return new Result(resultCode);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                resultListener.handleResult(new Result(Result.JSON_EXCAPTION, e));
                            }
                        } else {
                            // Any failed P10 result, such as a bad key length or a joint step
                            // error, is forwarded as is.
                            resultListener.handleResult(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * 更新证书
     *
     * @param alias		   证书别名
     * @param PIN		   证书的PIN
     * @param resultListener 用来接收结果的接口
     */
    public void updateCert(@NonNull final String alias,
                           @NonNull final String PIN,
                           @NonNull final Result.ResultListener resultListener) {
        // Same preference reads and check order as requestCert. The algorithm and key length for
        // the new key come from preferences, not from the old certificate.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        final String userName = sp.getString(USER_NAME, null);
        final String certAlgorithm = sp.getString(CERT_ALGORITHM, null);
        final int keyLength = sp.getInt(KEY_LENGTH, 0);
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
        }else if (TextUtils.isEmpty(certAlgorithm) ||
                (!certAlgorithm.endsWith(ALGORITHM_RSA) && !certAlgorithm.endsWith(ALGORITHM_SM2)) ||
                keyLength == 0 ||
                (certAlgorithm.endsWith(ALGORITHM_RSA) &&
                        1024 != keyLength && 2048 != keyLength) ||
                certAlgorithm.endsWith(ALGORITHM_SM2) && 256 != keyLength) {
            Log.w("TAG", "updateCert: 证书算法和密钥长度不匹配");
            resultListener.handleResult(new Result(Result.CREATE_P10_FAILED));
        } else {
            if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(PIN)) {
                Log.w("TAG", "updateCert: 别名或者PIN为空");
                resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            } else {
                // Unlike requestCert, the PIN is first checked against the key already stored
                // under the alias, and the new P10 is built only if it matches.
                int validPin = checkPINNative(alias, PIN);
                if (Integer.parseInt(RETRY_NUM) == validPin) {
                    // Field 0 is read as a DN in "key=value, key=value" form, and the CN value is
                    // taken out. For example, "CN=user1@dev, O=Org" splits into "CN=user1@dev" and
                    // "O=Org", and CN becomes "user1@dev". Only this value, not the full DN, is
                    // used as the new P10's DN.
                    String dn = getCertInfo(alias, 0);
                    String[] split = dn.split(", ");
                    String CN = null;
                    for (String s : split) {
                        if (s.startsWith("CN")) {
                            CN = s.split("=")[1];
                            break;
                        }
                    }
                    // No CN part, or an empty CN value, ends the update with CREATE_P10_FAILED
                    // before any key is created.
                    if (TextUtils.isEmpty(CN)) {
                        resultListener.handleResult(new Result(Result.CREATE_P10_FAILED, "无法找到原证书DN"));
                        return;
                    }
                    // From here on the flow matches requestCert step for step, except for the
                    // endpoint path.
                    createP10(CN, PIN, certAlgorithm, keyLength, new Result.ResultListener() {
                        @Override
                        public void handleResult(Result result) {
                            if (TextUtils.equals(Result.OPERATION_SUCCEED, result.getResultID())) {
                                try {
                                    JSONObject jsonObject = null;
                                    if (IMSSdk.mJoint) {
                                        jsonObject = new JSONObject(result.getResultDesc());
                                    }
                                    String P10 = IMSSdk.mJoint && jsonObject != null ?
                                            jsonObject.getString("P10") :
                                            result.getResultDesc();
                                    final String clientPubKey = IMSSdk.mJoint && jsonObject != null ?
                                            jsonObject.getString(CLIENT_PUB_KEY) :
                                            null;
                                    final String serverPubKey = IMSSdk.mJoint && jsonObject != null ?
                                            jsonObject.getString(SERVER_PUB_KEY) :
                                            null;
                                    Map<String, String> params = new HashMap<>();
                                    params.put("username", userName);
                                    params.put("p10", P10);
                                    params.put("imei", Util.getIdentifier(IMSSdk.mContext));
                                    // Posts to updateCert.action with the same three form fields
                                    // as a request.
                                    InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://"
                                            + IMSSdk.HOST + "/"
                                            + IMSSdk.APP_NAME
                                            + "/cert/updateCert.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {

                                        @Override
                                        public Result parseResult(JSONObject data)
                                                throws JSONException {
                                            // The re-issued p7b is imported under the same alias
                                            // with the same PIN, and the server code is kept only
                                            // if the import succeeds.
                                            String p7b = data.getString("p7b");
                                            String resultCode =
                                                    IMSSdk.mJoint ?
                                                            importHomoCert(p7b, alias, PIN, clientPubKey, serverPubKey) ?
                                                                    data.getString("resultcode") :
                                                                    Result.IMPORT_CERT_FAILED
                                                            :
                                                            importCert(p7b, alias) ?
                                                                    data.getString("resultcode") :
                                                                    Result.IMPORT_CERT_FAILED;
                                            return new Result(resultCode);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    resultListener.handleResult(new Result(Result.JSON_EXCAPTION, e));
                                }
                            } else {
                                resultListener.handleResult(result);
                            }
                        }
                    });
                } else {
                    // Unlike checkPIN, this failure carries no description, so the native return
                    // value is not passed to the caller.
                    Log.w("TAG", "updateCert: PIN错误");
                    resultListener.handleResult(new Result(Result.INCORRECT_CERTPIN));
                }
            }
        }
    }

    /**
     * 导入证书
     *
     * @param base64cert   证书base64值
     * @param alias        证书别名
     */
    public boolean importCert(@NonNull String base64cert,
                              @NonNull String alias) {
        // Thin pass-through; the boolean is the native import outcome, and the request and update
        // parsers use it to choose their result code.
        return importCertNative(base64cert, alias);
    }

    /**
     * 导入同态加密证书
     *
     * @param base64cert
     *          证书base64值
     * @return 是否导入成功
     */
    public boolean importHomoCert(@NonNull String base64cert,
                                  @NonNull String alias,
                                  @NonNull String PIN,
                                  @NonNull String clientPublicKey,
                                  @NonNull String serverPublicKey){
        // Used by the joint flows. It needs the PIN and both public keys returned with the joint
        // P10, so it cannot be called with the nulls that local mode carries.
        return importHomoCertNative(base64cert, alias, PIN, clientPublicKey, serverPublicKey);
    }

    /**
     * 导入双证
     *
     * @param signCert          签名证书
     * @param encCert           加密证书
     * @param encodedPriKey     编码后的私钥
     * @param encodedSecretKey  编码后的密钥
     * @param alias             证书别名
     * @param PIN               PIN
     * @return                  是否导入成功
     */
    public boolean importDoubleCert(@NonNull String signCert,
                                    @NonNull String encCert,
                                    @NonNull String encodedPriKey,
                                    @NonNull String encodedSecretKey,
                                    @NonNull String alias,
                                    @NonNull String PIN) {
        // Sends both certificates and the encoded keys to the native store in one call under a
        // single alias and PIN.
        return importDoubleCertNative(signCert, encCert, encodedPriKey, encodedSecretKey, alias, PIN);
    }

    /**
     * 获取用户证书
     *
     * @param alias     方法importCert中传入的证书别名
     */
    public X509Certificate getCert(@NonNull String alias) {
        // Type 0 asks native code for the user certificate, and only the first entry is used. A
        // null or empty native result, or a CertificateException while parsing, gives null rather
        // than an exception.
        X509Certificate cert = null;
        String[] certs = getCertNative(alias, 0);
        if (certs != null && certs.length > 0) {
            String strCert = certs[0];
            try {
                CertificateFactory factory = CertificateFactory
                        .getInstance("X.509");
                ByteArrayInputStream bis = new ByteArrayInputStream(
                        Base64.decode(strCert, Base64.DEFAULT));
                cert = (X509Certificate) factory.generateCertificate(bis);

            } catch (CertificateException e) {
                e.printStackTrace();
                Log.w("TAG", "getCert: 序列化证书失败");
            }
        }
        return cert;
    }

    /**
     * 获取用户证书路径
     *
     * @param alias     方法importCert中传入的证书别名
     */
    public CertPath getCertPath(@NonNull String alias) {
        // Stays null unless every entry parses and the path is built, so any CertificateException
        // makes the method return null.
        CertPath path = null;
        try {
            // Type 1 returns the chain in the order given by native code, and the CertPath keeps
            // that order. No chain stored under the alias gives null.
            String[] certs = getCertNative(alias, 1);
            if (certs == null) {
                return null;
            }
            // Sized to the native array so the list keeps one slot per chain entry in native
            // order.
            List<X509Certificate> certList = new ArrayList<>(certs.length);
            CertificateFactory factory = CertificateFactory
                    .getInstance("X.509");
            for (String strCert : certs) {
                ByteArrayInputStream bis = new ByteArrayInputStream(
                        Base64.decode(strCert, Base64.DEFAULT));
                certList.add((X509Certificate) factory.generateCertificate(bis));
            }
            path = factory.generateCertPath(certList);
        } catch (CertificateException e) {
            e.printStackTrace();
            Log.w("TAG", "getCertPath: 序列化证书失败");
        }
        return path;
    }

    /**
     * 获取本地用证书列表
     */
    public X509Certificate[] getCerts() {
        // All or nothing: if any entry fails to parse, the whole array is dropped and null is
        // returned. An empty or null native list also gives null, with a log line.
        X509Certificate[] certificates = null;
        String[] certs = getCertsNative();
        if (certs != null && certs.length > 0) {
            certificates = new X509Certificate[certs.length];
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certs.length; i++) {
                    String cert = certs[i];
                    ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT));
                    certificates[i] = (X509Certificate) factory.generateCertificate(bis);
                }
            } catch (CertificateException e) {
                e.printStackTrace();
                Log.w("TAG", "getCerts: 序列化证书失败");
                certificates = null;
            }
        } else {
            Log.w("TAG", "getCerts: 本地证书获取失败");
        }
        return certificates;
    }

    /**
     * 导出PFX
     *
     * @param alias         证书别名
     * @param PIN           PIN
     * @param directoryPath 路径
     * @return              是否导出成功
     */
    public boolean exportPFX(@NonNull String alias,
                             @NonNull String PIN,
                             @NonNull String directoryPath) {
        // Writes the PFX to directoryPath/alias.pfx, e.g. alias "sign" becomes "sign.pfx". A null
        // or empty native export returns false before touching the file system.
        boolean isSuccess = false;
        byte[] pfx = exportPFXNative(alias, PIN);
        if (pfx == null || pfx.length <= 0) {
            Log.w("TAG", "exportPFX: PFX导出失败");
            return false;
        }
        File pfxFile = new File(directoryPath, alias.concat(".pfx"));
        try {
            // An old file is deleted first because createNewFile returns false when the file
            // exists. If the delete fails, the export stops with false.
            if (pfxFile.exists()) {
                boolean deleted = pfxFile.delete();
                if (!deleted) {
                    Log.w("TAG", "exportPFX: 旧文件删除失败");
                    return false;
                }
            }
            // isSuccess turns true only after the bytes are written and the stream closed. An
            // IOException on the way leaves it false.
            if (pfxFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(pfxFile);
                fos.write(pfx);
                fos.flush();
                fos.close();
                isSuccess = true;
            }else {
                Log.w("TAG", "exportPFX: 证书文件创建失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 获取本地用证书列表别名
     *
     * @return 用户证书别名
     */
    public String[] getAlias() {
        // Returns the native alias list unchanged; these are the aliases that getCert, getCertPath
        // and getPublicKey accept.
        return getAliasNative();
    }

    /**
     * 根据别名获取本地证书公钥
     *
     * @param alias 公钥别名
     */
    public String getPublicKey(@NonNull String alias) {
        // Returns the stored public key as a string, in whatever encoding the native side uses.
        return getPublicKeyNative(alias);
    }

    /**
     * 根据公钥证书获取内置公钥
     *
     * @param strCert 证书base64字符串
     * @return 证书内的公钥
     */
    public byte[] getPublicKeyWithCert(@NonNull String strCert) {
        // Works on a certificate string the caller supplies, not on one in the store, so no alias
        // is involved.
        return getPublicKeyWithCertNative(strCert);
    }

    /**
     * 删除证书
     *
     * @param alias          证书别名
     * @param PIN            证书的PIN
     * @param resultListener 用来接收结果的接口
     */
    public void deleteCert(@NonNull final String alias,
                           @NonNull final String PIN,
                           @NonNull final Result.ResultListener resultListener) {
        // The PIN is checked first through checkPIN, and a wrong PIN's Result, with the native
        // value as its description, is forwarded. The native delete runs only after a correct PIN.
        checkPIN(alias, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals(Result.OPERATION_SUCCEED, result.getResultID())) {
                    boolean deleted = deleteCertNative(alias);
                    if (deleted) {
                        resultListener.handleResult(new Result(Result.OPERATION_SUCCEED));
                    }else {
                        resultListener.handleResult(new Result(Result.DELETE_CERT_FAILED));
                    }
                }else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 修改PIN
     * @param alias         别名
     * @param oldPIN        旧PIN
     * @param newPIN        新PIN
     * @param resultListener 用来接收结果的接口
     */
    public void changePIN(@NonNull String alias, @NonNull String oldPIN, @NonNull String newPIN, @NonNull Result.ResultListener resultListener) {
        // Synchronous despite the listener: the native call finishes and the listener fires before
        // changePIN returns.
        boolean isSuccess = changePINNative(alias, oldPIN, newPIN);
        resultListener.handleResult(new Result(isSuccess ? Result.OPERATION_SUCCEED : Result.CHANGE_PIN_FAILED));
    }

    /**
     * PIN校验
     *
     * @param alias          证书别名
     * @param PIN            证书的PIN
     * @param resultListener 用来接收结果的接口
     */
    public void checkPIN(@NonNull String alias,
                         @NonNull String PIN,
                         @NonNull final Result.ResultListener resultListener) {
        // Success needs the exact value of RETRY_NUM. Any other value becomes INCORRECT_CERTPIN
        // with that value as text, e.g. a return of 3 gives the description "3".
        int validPin = checkPINNative(alias, PIN);
        if (Integer.parseInt(RETRY_NUM) == validPin) {
            resultListener.handleResult(new Result(Result.OPERATION_SUCCEED));
        } else {
            resultListener.handleResult(new Result(Result.INCORRECT_CERTPIN, String.valueOf(validPin)));
        }
    }

    /**
     * 获取证书状态<p>
     * @param resultListener    用来接收结果的接口
     */
    public void getStatus(@NonNull final Result.ResultListener resultListener) {
        // Only the stored user name and device identifier are sent, so the state returned is per
        // user and device, not per alias.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        final String userName = sp.getString(USER_NAME, null);
        if (TextUtils.isEmpty(userName)) {
            resultListener.handleResult(new Result(Result.NOT_SIGNUP_YET));
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
            InfosecHttp.getInstance().execute(IMSSdk.PROTOCOL + "://" + IMSSdk.HOST
                    + "/" + IMSSdk.APP_NAME
                    + "/cert/getCertState.action", params, resultListener, new Result.ResultParser<JSONObject, JSONException>() {
                @Override
                public Result parseResult(JSONObject data) throws JSONException {
                    String certState = "";
                    // Server codes 1, 3, 4 and 6 map to fixed labels. Any other code, such as 2 or
                    // 5, gives "未知". A missing certstate field throws JSONException out of the
                    // parser.
                    switch (data.getInt("certstate")) {
                        case 1:
                            certState = "未申请";
                            break;
                        case 3:
                            certState = "已生效";
                            break;
                        case 4:
                            certState = "已冻结";
                            break;
                        case 6:
                            certState = "已作废";
                            break;
                        default:
                            certState = "未知";
                            break;
                    }
                    // The server's resultcode is kept as the result ID, with the state label as
                    // the description.
                    return new Result(data.getString("resultcode"), certState);
                }
            });
        }
    }

    /**
     * 判断证书是否存在
     *
     * @param alias 证书别名
     */
    public boolean checkCertExist(@NonNull String alias) {
        // Pure native lookup by alias; it does not check the PIN.
        return checkCertExistNative(alias);
    }

    /**
     * 获取证书信息
     *
     * @param alias 证书别名
     * @param field 信息类型
     * @return 获取到的信息
     */
    public String getCertInfo(@NonNull String alias, int field) {
        // The field number picks which piece of certificate information native code returns.
        // updateCert relies on field 0 giving a DN string that contains a CN.
        return getCertInfoNative(alias, field);
    }

    /**
     * 生成P10公钥
     * @param PIN
     *          P10密码
     * @param keyLen
     *          密钥长度
     * @param keyType
     *          密钥类型
     * @param sessionId
     *          会话标识
     */
    public String genP10PubKey(String PIN,
                                        int keyLen,
                                        int keyType,
                                        String sessionId){
        // No argument checks here: every value goes straight to native code, and its string is
        // returned unchanged.
        return genP10PubKeyNative(PIN, keyLen, keyType, sessionId);
    }

    /**
     * 清除数据
     * @param alias 证书别名
     */
    public boolean clearData(@NonNull String alias){
        // Passes the alias to native code and returns its boolean outcome.
        return clearDataNative(alias);
    }

    @Keep
    private native byte[] getPublicKeyWithCertNative(String base64Cert);

    @Keep
    private native String genP10PubKeyNative(String PIN, int keyLen, int keyType, String sessionId);

    /**
     * Returns the P10 text that createP10 puts in its success description.
     */
    @Keep
    private native String createP10Native(String DN, String PIN, String sigAlgorithm, int keyLength);

    /**
     * Returns the array that createDoubleCertP10 hands back to its caller.
     */
    @Keep
    private native String[] createP10DoubleNative(String DN, String PIN, String sigAlgorithm, int keyLength);


    //导入证书
    @Keep
    private native boolean importCertNative(String b64Cert, String keyStoreSn);

    //导入同态加密证书
    @Keep
    private native boolean importHomoCertNative(String base64Cert, String keyStoreSn, String PIN, String clientPublicKey, String serverPublicKey);

    //导入双证
    @Keep
    private native boolean importDoubleCertNative(String signCert, String encCert, String encodedPriKey, String encodedSecretKey, String keyStoreSn, String PIN);

    //根据别名获取证书
    @Keep
    private native String[] getCertNative(String keyStoreSn, int type);

    //获取证书列表
    @Keep
    private native String[] getCertsNative();

    //删除证书
    @Keep
    private native boolean deleteCertNative(String keystoreSn);

    //获取所有别名列表
    @Keep
    private native String[] getAliasNative();

    //根据别名获取公钥
    @Keep
    private native String getPublicKeyNative(String alias);

    //判断证书是否存在
    @Keep
    private native boolean checkCertExistNative(String keystoreSn);

    //获取证书信息
    @Keep
    private native String getCertInfoNative(String keyStoreSn, int infoType);

    //修改PIN
    @Keep
    private native boolean changePINNative(String alias, String oldPIN, String newPIN);

    //验证PIN
    @Keep
    private native int checkPINNative(String keyStoreSn, String PIN);

    //获取证书状态
    @Keep
    private native String getStatusNative(String keystoreSn);

    //设置证书状态
    @Keep
    private native boolean setStatusNative(String keyStoreSn, String status);

    //导出PFX
    @Keep
    private native byte[] exportPFXNative(String keyStoreSn, String PIN);

    //清理数据
    @Keep
    private native boolean clearDataNative(String keyStoreSn);
}
