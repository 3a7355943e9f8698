/*
 * Serves one of MainActivity's method channels, chosen by its index. Index 2 is "oris/updates",
 * handed to MainActivity.handleMethodCall; the other channels have no handler logic and answer
 * notImplemented.
 */
package platform;

import com.melrobex.oris.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The method call handler of one native channel.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    private final MainActivity activity;
    private final int index;

    public ChannelHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (index == 2) {
            MainActivity.handleMethodCall(activity, call, result);
            return;
        }
        result.notImplemented();
    }
}
