package cn.com.brivotia.mobile.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.stubs.MAuthServer;
import cn.com.brivotia.mobile.android.user.UserManager;

import java.security.cert.CertificateEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses the SDK: sign up, get a certificate, sign and verify, get an OTP seed and a code.
 * Robolectric hosts it, against the MAuthServer stand-in in stubs/: {@code mvn -q test -Pexample}
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String PIN = "123456";
    private boolean done;

    private static void show(String step, Result result) {
        System.out.println(step + ": " + result.getResultID() + " " + result.getResultDesc());
    }

    private static String certBase64(String alias) {
        try {
            return Base64.encodeToString(new InfosecCert().getCert(alias).getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        MAuthServer server = MAuthServer.start(false);
        IMSSdk.initialization(RuntimeEnvironment.getApplication(), server.host(), false, null);

        UserManager.signUp("alice", "REG-ALICE-1", signUp -> {
            show("signUp", signUp);
            new InfosecCert().requestCert("alice-cert", PIN, cert -> {
                show("requestCert", cert);
                InfosecSign sign = new InfosecSign();
                sign.rawSign("pay 100", "alice-cert", PIN, signed -> {
                    show("rawSign", signed);
                    sign.verifyRawSign(signed.getResultDesc(), "pay 100", certBase64("alice-cert"), verified -> {
                        show("verifyRawSign", verified);
                        InfosecOTP otp = new InfosecOTP();
                        otp.requestSeed("alice-otp", PIN, seed -> {
                            show("requestSeed", seed);
                            System.out.println("genOTP: " + otp.genOTP("alice-otp", PIN));
                            done = true;
                        });
                    });
                });
            });
        });
        // Volley answers on the main looper, which the host runs here
        for (int i = 0; i < 3000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }
}
