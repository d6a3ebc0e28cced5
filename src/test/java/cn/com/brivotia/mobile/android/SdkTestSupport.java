package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import cn.com.brivotia.mobile.android.net.InfosecHttp;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.stubs.MAuthServer;
import cn.com.brivotia.mobile.android.user.UserManager;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the MAuthServer stand-in and points the SDK at it, as an app's start would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    /**
     * Users and registration codes for sign-up; PIN protects the seeds and certificates requested
     * under it.
     */
    public static final String ALICE = "alice";
    public static final String ALICE_CODE = "REG-ALICE-1";
    public static final String BOB = "bob";
    public static final String BOB_CODE = "REG-BOB-2";
    public static final String PIN = "123456";

    protected MAuthServer server;
    protected Context context;

    /**
     * Read once per test in startServer before the server starts, so an override fixes plain HTTP
     * or TLS for that whole test.
     */
    protected boolean https() {
        return false;
    }

    /**
     * Passed unchanged to IMSSdk.initialization as its third argument.
     */
    protected boolean joint() {
        return false;
    }

    @Before
    public void startServer() throws Exception {
        // The server must run before initialization, which takes its host and certificate.
        server = MAuthServer.start(https());
        context = RuntimeEnvironment.getApplication();
        // Robolectric's clock, which the SDK's instrumented classes read, starts at the wall time as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        IMSSdk.initialization(context, server.host(), joint(), server.tlsCert());
        freshHttp();
    }

    @After
    public void stopServer() {
        // Paired with startServer, so no server state carries from one test to the next.
        server.stop();
    }

    /** InfosecHttp keeps one instance per process: a test starts with none, as a new app does. */
    protected static void freshHttp() throws Exception {
        // Reflection on private fields: if they are renamed, getDeclaredField throws and every
        // test fails in startServer.
        Field instance = InfosecHttp.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        InfosecHttp old = (InfosecHttp) instance.get(null);
        if (old != null) {
            Field queue = InfosecHttp.class.getDeclaredField("requestQueue");
            // Stopping the old Volley queue ends its dispatcher threads before the instance is
            // dropped.
            queue.setAccessible(true);
            ((RequestQueue) queue.get(old)).stop();
        }
        // With the static field null, the SDK's next use builds a new InfosecHttp.
        instance.set(null, null);
    }

    /** Runs a call and idles the main looper, where Volley delivers, until its listener has run. */
    public static Result await(Consumer<Result.ResultListener> call) throws InterruptedException {
        // The one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        Result[] box = new Result[1];
        call.accept(result -> box[0] = result);
        // A 30-second wall-clock limit, so a listener that never runs fails the test with "no
        // result" instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (box[0] == null && System.currentTimeMillis() < end) {
            // Each idle runs the tasks queued on the main looper so far, which is where the
            // listener gets called.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no result", box[0]);
        return box[0];
    }

    protected Result signUp(String user, String code) throws InterruptedException {
        return await(listener -> UserManager.signUp(user, code, listener));
    }

    protected void signUpOk(String user, String code) throws InterruptedException {
        assertEquals("000000", signUp(user, code).getResultID());
    }

    /** signUp, then requestCert under alias with PIN. */
    protected void enrol(String user, String code, String alias) throws InterruptedException {
        signUpOk(user, code);
        assertEquals("000000", await(l -> new InfosecCert().requestCert(alias, PIN, l)).getResultID());
    }

    protected static String pem(X509Certificate cert) throws Exception {
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line can follow directly.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
    }

    protected String pref(String key) {
        // Gives null when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
