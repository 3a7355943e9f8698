/*
 * Each test starts MainActivity under Robolectric and drives its channels through OrisStart.call.
 * That call sends a MethodCall on the engine's binary messenger and returns the reply as a string:
 * "true", "false", "notImplemented", "error CODE", or "no reply" when nothing answers. The tests
 * check the secure window flag and the five channel registrations. They also cover the install,
 * canInstall and allow methods of "oris/updates", and check that every other method and channel
 * answers notImplemented.
 */
package com.melrobex.oris;

import static com.melrobex.oris.OrisStart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ChannelHandler;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    /**
     * setup() runs the activity through create, start and resume, so its channels are registered
     * before any test body runs.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startRegistersFiveChannelsInASecureWindow() {
        // FLAG_SECURE is one bit of the window flags, so it is tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Map<String, ?> handlers =
                activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().handlers();
        // Comparing a List with the key set's order makes the check order-sensitive, so the
        // channels must be registered in this order.
        assertEquals(List.of("dmistocks/till_live", "dmistocks/settings", "oris/updates",
                "dmistocks/shared", "dmistocks/text"), new ArrayList<>(handlers.keySet()));
        for (Object handler : handlers.values()) {
            assertTrue(handler instanceof ChannelHandler);
        }
    }

    @Test
    public void installOpensTheInstallerOnlyForAFileInTheProvidersPaths() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        apk.createNewFile();
        assertEquals("true", call(activity, "oris/updates", "install", Map.of("path", apk.getPath())));
        // getNextStartedActivity removes the intent it returns, so the null at the end means
        // neither failing call started anything.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.melrobex.oris.updates/cache/update.apk",
                installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Both a missing "path" argument and a path outside the provider's roots answer "false".
        assertEquals("false", call(activity, "oris/updates", "install", Map.of()));
        assertEquals("false", call(activity, "oris/updates", "install", Map.of("path", "/etc/hosts")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void canInstallFollowsThePackageManager() {
        // Robolectric's package manager starts with canRequestPackageInstalls false, so the reply
        // follows that flag.
        assertEquals("false", call(activity, "oris/updates", "canInstall", null));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("true", call(activity, "oris/updates", "canInstall", null));
    }

    @Test
    public void allowOpensTheAppsUnknownSourcesSetting() {
        assertEquals("true", call(activity, "oris/updates", "allow", null));
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", setting.getAction());
        assertEquals("package:com.melrobex.oris", setting.getDataString());
    }

    @Test
    public void otherMethodsAndChannelsAreNotImplemented() {
        assertEquals("notImplemented", call(activity, "oris/updates", "download", null));
        for (String channel : List.of("dmistocks/till_live", "dmistocks/settings",
                "dmistocks/shared", "dmistocks/text")) {
            // ChannelHandler delegates only index 2, so even "install" is unimplemented on the
            // other four channels.
            assertEquals("notImplemented", call(activity, channel, "install", null));
        }
    }
}
