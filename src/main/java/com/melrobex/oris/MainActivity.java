/*
 * Hosts the Flutter app and wires up its native side. configureFlutterEngine registers five method
 * channels on the engine's messenger, each served by a ChannelHandler given this activity and a
 * distinct index from 0 to 4. handleMethodCall answers three method names: installing an APK from
 * a path, asking whether package installs are allowed, and opening the setting that allows them.
 * onCreate marks the window secure.
 */
package com.melrobex.oris;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import platform.ChannelHandler;

/**
 * Host activity for the Flutter app; registers the app's native method channels.
 */
public final class MainActivity extends FlutterFragmentActivity {

    /** Handles the "oris/updates" channel: installing a downloaded update APK. */
    public static void handleMethodCall(
            MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Each handled method replies with a Boolean through result.success and never with an
        // error; any other name reaches notImplemented.
        switch (call.method) {
            case "install": {
                String path = call.argument("path");
                // A missing "path" argument answers false without starting anything.
                if (path == null) {
                    result.success(Boolean.FALSE);
                    return;
                }
                try {
                    File file = new File(path);
                    // The authority is the package name plus ".updates" and must match the
                    // provider's registered authority. A file outside its configured paths makes
                    // getUriForFile throw, which is answered as false.
                    Uri uri = FileProvider.getUriForFile(
                            activity, activity.getPackageName() + ".updates", file);
                    // The read grant lets the installer open the content URI. True only means the
                    // installer screen started, not that the install finished.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    result.success(Boolean.FALSE);
                }
                return;
            }
            case "canInstall":
                // Before API 26 there is no per-app install permission, so the answer is true
                // there.
                result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls());
                return;
            case "allow":
                // Below API 26 there is no per-app setting to open, so it answers true at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    result.success(Boolean.TRUE);
                    return;
                }
                try {
                    // Opens this app's own page of the unknown-sources setting; if starting it
                    // throws, the answer is false.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + activity.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    result.success(Boolean.FALSE);
                }
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, "dmistocks/till_live")
                .setMethodCallHandler(new ChannelHandler(this, 0));
        new MethodChannel(messenger, "dmistocks/settings")
                .setMethodCallHandler(new ChannelHandler(this, 1));
        new MethodChannel(messenger, "oris/updates")
                .setMethodCallHandler(new ChannelHandler(this, 2));
        new MethodChannel(messenger, "dmistocks/shared")
                .setMethodCallHandler(new ChannelHandler(this, 3));
        new MethodChannel(messenger, "dmistocks/text")
                .setMethodCallHandler(new ChannelHandler(this, 4));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the whole app out of screenshots and the recents preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

}
