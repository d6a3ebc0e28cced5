/*
 * Provides a device identifier and a time-based one-time password. getIdentifier tries, in order,
 * the telephony device ID, the build serial, the Android ID, and finally a random ID kept in a
 * file by createIdentifier, which relies on IMSSdk.mContext being set. getAuthToken feeds a fixed
 * key and the current minute count into genTimeOTP, which hashes the key and counter with SM3 and
 * folds the digest into a zero-padded decimal code.
 */
package cn.com.brivotia.mobile.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Util工具类
 */

public class Util {
    public static String getIdentifier(Context context) {
        String nativeIMEI = null;
        String serialNumber = null ;

        // From Android M onward the device ID is read only when READ_PHONE_STATE has been granted
        // at runtime; below M the permission is granted at install, so the ID is read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                nativeIMEI = telephonyManager.getDeviceId();
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            nativeIMEI = telephonyManager.getDeviceId();
        }

        // Used when no device ID was obtained. An empty serial or the value "unknown" falls
        // through to the Android ID.
        if (TextUtils.isEmpty(nativeIMEI)) {
            serialNumber = Build.SERIAL;
            if (!TextUtils.isEmpty(serialNumber) && !"unknown".equalsIgnoreCase(serialNumber)) {
                return serialNumber;
            }else {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // An empty Android ID, or the one fixed value compared here, sends the call on to
                // the file-based identifier.
                if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
                    return createIdentifier();
                } else
                    return androidId;
            }
        }

        return nativeIMEI;
    }

    /**
     * Uses IMSSdk.mContext rather than the context given to getIdentifier.
     */
    private static String createIdentifier() {
        String sdCardStat = Environment.getExternalStorageState();
        File sdcard;

        // The directory is chosen on each call from the current storage state, so a mounted and an
        // unmounted state read different files.
        if (Environment.MEDIA_MOUNTED.equals(sdCardStat)) {
            sdcard = IMSSdk.mContext.getExternalFilesDir(null);
        }else {
            sdcard = IMSSdk.mContext.getFilesDir();
        }

        File UUIDFile = new File(sdcard, ".APPID");

        // An empty file is created first; if it cannot be created, a RuntimeException is thrown
        // instead of returning an identifier.
        if (!UUIDFile.exists()) {
            try {
                boolean ret = UUIDFile.createNewFile();
                if (!ret) {
                    throw new RuntimeException("APPID文件创建失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("APPID文件创建失败");
            }
        }

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(UUIDFile));
            String UUIDStr = bufferedReader.readLine();

            // An empty first line means no ID was stored yet. A new UUID with its four dashes
            // removed (32 hex characters) is written, and later calls read it back.
            if (TextUtils.isEmpty(UUIDStr)) {
                UUIDStr = UUID.randomUUID().toString().replace("-", "");
                FileWriter fileWriter = new FileWriter(UUIDFile);
                fileWriter.write(UUIDStr);
                fileWriter.close();
            }
            bufferedReader.close();
            return UUIDStr;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("APPID创建失败");
        }
    }
    /**
     * 获取本地动态口令
     * @return 8位动态口令
     */
    public static String getAuthToken(){
        final byte[] key = "AUTH_TOKEN_SEED_PLACEHOLDER".getBytes();
        // The counter is whole minutes since the epoch, so the token changes every 60 seconds; for
        // example, 125000 ms gives a step of 2.
        final long timeStep = System.currentTimeMillis()/1000/60;
        return genTimeOTP(key, timeStep, null, 8);
    }

    /**
     * 生成OTP口令
     *
     * @param K      密钥
     * @param C      时间因子，一般表示步长
     * @param Q      自定义的数据
     * @param digits 口令的位数
     * @return 口令
     */
    public static String genTimeOTP(byte[] K, long C, byte[] Q, int digits) {
        // Writes the counter big-endian into 8 bytes, so C = 2 becomes hex "0000000000000002".
        byte[] ret_C = new byte[8];
        for (int i = ret_C.length - 1; i >= 0; --i) {
            ret_C[i] = (byte) (C & 0xFF);
            C >>= 8;
        }
        String statement = Hex.byte2Hex(ret_C);
        while (statement.length() < 16)
            statement = "0" + statement;

        String hexOfKey = Hex.byte2Hex(K);

        String qHex = "";
        if (Q != null) {
            qHex = Hex.byte2Hex(Q);
        }
        // Appends Q's hex and right-pads with zeros to 32 hex characters. With Q null, the counter
        // is followed by 16 zeros, and the key's hex is then placed in front.
        statement += qHex;
        while (statement.length() < 32)
            statement += "0";
        statement = hexOfKey + statement;
        byte[] plaintext = Hex.hex2Byte(statement);

        // SM3 yields a 256-bit digest, which fills the 32-byte array below.
        SM3Digest digest = new SM3Digest();
        digest.update(plaintext);

        byte[] c = new byte[32];
        digest.digest(c);
        BigInteger sum = BigInteger.ZERO;
        // Adds the digest's eight 4-byte big-endian unsigned words, then reduces the sum mod 2^32
        // and then mod 10^digits. A reduced sum of 4000000123 with 8 digits gives 123, which is
        // padded to "00000123".
        for (int i = 0; i < 8; i++) {
            byte[] tmpInt = new byte[4];
            System.arraycopy(c, 4 * i, tmpInt, 0, 4);
            sum = sum.add(new BigInteger(1, tmpInt));
        }
        BigInteger interval = BigInteger.valueOf(2).pow(32);
        sum = sum.mod(interval);
        interval = BigInteger.valueOf(10).pow(digits);
        sum = sum.mod(interval);
        String retstr = String.valueOf(sum.intValue());
        while (retstr.length() < digits) {
            retstr = "0" + retstr;
        }
        return retstr;
    }
}
