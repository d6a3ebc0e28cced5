/*
 * Wraps certificate signing, signature verification and digital envelopes for the SDK. The three
 * signing methods check their inputs, then either pass the request to Jointer when the shared
 * IMSSdk.mJoint flag is set, or call the native signer and report the outcome to the listener.
 * qrLogin chains rawSign with an HTTP login request. The verify methods do not check signatures
 * locally; each sends its fields through the shared InfosecHttp instance to a server endpoint
 * built from IMSSdk's protocol, host and app name. The envelope methods call native code directly
 * and return synchronously.
 */
package cn.com.brivotia.mobile.android.sign;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 数字签名封装类
 */
@Keep
public class InfosecSign {
    /**
     * JNI方法
     *
     * @param plain    原文
     * @param alias    证书别名
     * @param password 证书用户口令
     * @param random   附加数据
     * @param type     签名类型
     * @return 签名值
     */
    @Keep
    private native String signNative(byte[] plain, String alias, String password, String random, int type);

    /**
     * JNI方法
     */
    @Keep
    private native String attachedVerifyNative(String signedData);

    /**
     * JNI方法
     */
    @Keep
    private native String detachedVerifyNative(byte[] plain, String signedData);
    /**
     * 原始数字信封
     */
    @Keep
    private native String makeEnvelopeNative(String cert, String enc_alg, byte[] plain);

    /**
     * Takes the password before the alias, the reverse of openEnvelop's parameter order, and
     * returns raw bytes that openEnvelop turns into a string.
     */
    @Keep
    private native byte[] openEnvelopeNative(String password, String alias, String envelope);

    @Keep
    private native boolean rawVerifyNative(byte[] rawSignedData, String plain, String pem, String genTime);

    /**
     * 原文签名
     *
     * @param plain    待签名数据
     * @param alias    证书别名
     * @param password 证书用户口令
     */
    public void rawSign(@NonNull String plain, @NonNull String alias, @NonNull String password, @NonNull final Result.ResultListener resultListener) {
        // TextUtils.isEmpty treats null as empty, so a null or empty argument ends the call with
        // INVALID_PARAMETERS before any signing is attempted.
        if (TextUtils.isEmpty(plain) ||
                TextUtils.isEmpty(alias) ||
                TextUtils.isEmpty(password)) {
            resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            return;
        }
        // In joint mode the listener is passed on to Jointer.jointSign and is not called here.
        if (IMSSdk.mJoint) {
            Jointer jointer = new Jointer();
            jointer.jointSign(alias, password, plain, SignType.RAW, resultListener);
        } else {
            // The native call runs on the caller's thread, so the listener fires before rawSign
            // returns. The text is encoded with the platform default charset, and no additional
            // data is passed.
            String result = signNative(plain.getBytes(), alias, password, null, SignType.RAW.getValue());
            // An empty or null return is the only failure signal. On success the signature string
            // becomes the result description, which qrLogin reads back through getResultDesc.
            if (TextUtils.isEmpty(result)) {
                resultListener.handleResult(new Result(Result.SIGN_FAILED));
            } else {
                resultListener.handleResult(new Result(Result.OPERATION_SUCCEED, result));
            }
        }
    }
    /**
     * Attach签名
     *
     * @param plain    待签名数据
     * @param alias    证书别名
     * @param password 证书用户口令
     */
    public void attachSign(
            @NonNull String plain, @NonNull String alias, @NonNull String password,
            @NonNull final Result.ResultListener resultListener) {
        // Same flow as rawSign; only SignType.ATTACH (value 1) differs.
        if (TextUtils.isEmpty(plain) ||
                TextUtils.isEmpty(alias) ||
                TextUtils.isEmpty(password)) {
            resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            return;
        }
        if (IMSSdk.mJoint) {
            Jointer jointer = new Jointer();
            jointer.jointSign(alias, password, plain, SignType.ATTACH, resultListener);
        } else {
            String result = signNative(plain.getBytes(), alias, password, null, SignType.ATTACH.getValue());
            if (TextUtils.isEmpty(result)) {
                resultListener.handleResult(new Result(Result.SIGN_FAILED));
            } else {
                resultListener.handleResult(new Result(Result.OPERATION_SUCCEED, result));
            }
        }
    }

    /**
     * Detach签名
     *
     * @param plain    待签名数据
     * @param alias    证书别名
     * @param password 证书用户口令
     */
    public void detachSign(
            @NonNull String plain, @NonNull String alias, @NonNull String password,
            @NonNull final Result.ResultListener resultListener) {
        // Same flow as rawSign; only SignType.DETACH (value 2) differs.
        if (TextUtils.isEmpty(plain) ||
                TextUtils.isEmpty(alias) ||
                TextUtils.isEmpty(password)) {
            resultListener.handleResult(new Result(Result.INVALID_PARAMETERS));
            return;
        }
        if (IMSSdk.mJoint) {
            Jointer jointer = new Jointer();
            jointer.jointSign(alias, password, plain, SignType.DETACH, resultListener);
        } else {
            String result = signNative(plain.getBytes(), alias, password, null, SignType.DETACH.getValue());
            if (TextUtils.isEmpty(result)) {
                resultListener.handleResult(new Result(Result.SIGN_FAILED));
            } else {

                resultListener.handleResult(new Result(Result.OPERATION_SUCCEED, result));
            }
        }
    }

    /**
     * 二维码登录
     *
     * @param qrdata 二维码数据，格式为 业务|随机数|时间
     */
    public void qrLogin(@NonNull final String qrdata, @NonNull final String alias, @NonNull final String password,
                        @NonNull final Result.ResultListener listener) {
        if (TextUtils.isEmpty(qrdata)) {
            listener.handleResult(new Result(Result.BAD_QR_DATA));
            return;
        }
        // The bar is escaped because split takes a regular expression, where a bare | means
        // alternation.
        String[] arr = qrdata.split("\\|");
        // split drops trailing empty strings, so "biz|abc|" yields two fields and is rejected here
        // as BAD_QR_DATA.
        if (arr.length < 3) {
            listener.handleResult(new Result(Result.BAD_QR_DATA));
            return;
        }

        // Fields after the third are ignored.
        final String business = arr[0];
        final  String random = arr[1];
        final String time = arr[2];
        // Only the random field is signed. For "biz||t1" the random part is empty, so rawSign
        // reports INVALID_PARAMETERS and the callback below turns that into SIGN_FAILED.
        rawSign(random, alias, password, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals(Result.OPERATION_SUCCEED, result.getResultID())) {
                    String signedData = result.getResultDesc();
                    Map<String, String> kvs = new HashMap<>();
                    kvs.put("business", business);
                    kvs.put("random", random);
                    kvs.put("time", time);
                    kvs.put("signeddata", signedData);
                    // The user name is the one saved by UserManager.signUp; if signUp never
                    // succeeded, null is sent.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
                    kvs.put("username", sp.getString("userName", null));
                    kvs.put("imei", Util.getIdentifier(IMSSdk.mContext));

                    // The caller's listener receives the server response directly, with no result
                    // parser.
                    InfosecHttp.getInstance().execute(
                            IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/qrcode/loginByQRCode.action", kvs, listener, null
                    );
                } else {
                    // Every non-success outcome of rawSign, including invalid parameters, is
                    // reported as SIGN_FAILED.
                    listener.handleResult(new Result(Result.SIGN_FAILED));
                }
            }
        });
    }
    /**
     * 验证原文签名
     *
     * @param signData 签名数据
     * @param plain    签名原文
     * @param pem      证书
     */
    public void verifyRawSign(
            @NonNull String signData, @NonNull String plain, @NonNull String pem,
            @NonNull final Result.ResultListener resultListener) {
        // No argument checks are made; the plain text, signature and certificate go to the server
        // together with the fixed tsatext value.
        Map<String, String> kvs = new HashMap<>();
        kvs.put("plaintext", plain);
        kvs.put("signedtext", signData);
        kvs.put("tsatext", "EMP");
        kvs.put("cert", pem);

        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/sign/rawVerify.action", kvs, resultListener, null
        );
    }

    /**
     * 验证Detach签名
     *
     * @param signData 签名数据
     * @param plain    签名原文
     */
    public void verifyDetachSign(
            @NonNull String signData, @NonNull String plain,
            @NonNull final Result.ResultListener resultListener) {
        // A detached signature needs the original text alongside it, so both are sent.
        Map<String, String> kvs = new HashMap<>();
        kvs.put("plaintext", plain);
        kvs.put("signedtext", signData);
        kvs.put("tsatext", "EMP");

        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/sign/detachedVerify.action", kvs, resultListener, null
        );
    }

    /**
     * 验证Attach签名
     *
     * @param signData 签名数据
     */
    public void verifyAttachSign(
            @NonNull String signData,
            @NonNull final Result.ResultListener resultListener) {
        // An attached signature carries its own content, so only the signed data is sent.
        Map<String, String> kvs = new HashMap<>();
        kvs.put("signedtext", signData);
        kvs.put("tsatext", "EMP");

        InfosecHttp.getInstance().execute(
                IMSSdk.PROTOCOL+"://"+IMSSdk.HOST+"/"+IMSSdk.APP_NAME+"/sign/attachedVerify.action", kvs, resultListener, null
        );
    }

    /**
     * 原始数字信封
     *
     * @param pem      证书
     * @param data     待加密数据
     * @param enc_alg  加密算法
     * @return 原始数字信封密文
     */
    public String makeEnvelop(@NonNull String pem, @NonNull String data, @NonNull String enc_alg) {
        // Reorders the arguments for the native call and encodes the data with the platform
        // default charset.
        return makeEnvelopeNative(pem, enc_alg, data.getBytes());
    }

    /**
     * 打开数字信封
     *
     * @param alias    证书别名
     * @param password 口令
     * @param envelope 数字信封密文
     * @return 数字信封明文
     */
    public String openEnvelop(@NonNull String alias, @NonNull String password, String envelope) {
        // The decrypted bytes are decoded with the platform default charset, matching the encoding
        // used by makeEnvelop.
        byte[] bytes = openEnvelopeNative(password, alias, envelope);
        return new String(bytes);
    }
}
