/*
 * Stand-in for IMSSdk's native initialization (vendor library InfosecMSSL): opens the native
 * store under the Context's files directory, as ../shared/STANDINS.md fixes it.
 */
package cn.com.brivotia.mobile.android.stubs;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IMSSdk.class)
public class ShadowIMSSdk {
    @Implementation
    protected static boolean initializationNative(Context context) {
        if (context == null) {
            return false;
        }
        NativeStore.load(context.getFilesDir());
        return true;
    }
}
