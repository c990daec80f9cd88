/*
 * Replaces one static platform check with a fixed answer, so tab activities can be started under
 * Robolectric.
 */
package com.youdao.dictpad;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host: under Robolectric, LocalActivityManager fails in this class (no system
 * context, no SDK sandbox), so MainTabActivity could not start its tab activities. No intent of
 * this app is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // False for every context and intent means each started activity is handled as an ordinary
        // one.
        return false;
    }
}
