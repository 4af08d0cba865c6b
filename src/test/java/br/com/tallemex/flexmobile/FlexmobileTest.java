/*
 * Checks MainActivity's native side under Robolectric, with the test acting as the Flutter UI and
 * as the scanners. Each test launches the activity afresh and takes the cached engine's messenger.
 * It then calls channels, listens on barcode_listener, sends scanner broadcasts or feeds Datalogic
 * reads. Events and replies land in barcodes and replies through sink and result, and broadcasts
 * the app sent are picked out by action from Robolectric's record. Scanner settings broadcasts
 * start at two from launch, so a restore on close or swipe shows as the third, and delays are
 * checked by advancing the main looper's clock.
 */
package br.com.tallemex.flexmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.datalogic.decode.BarcodeManager;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlexmobileTest {

    /**
     * Each row pairs a scanner broadcast action with the extra that carries the code; tests use
     * every row to check registration, single delivery and rejection of a missing extra.
     */
    private static final String[][] SCANNER_ACTIONS = {
            {"br.com.tallemex.flexmobile", "scannerdata"},
            {"com.scan.onStartScan", "com.symbol.datawedge.data_string"},
            {"com.datalogic.decodewedge.decode_action", "com.datalogic.decode.intentwedge.barcode_string"},
            {"android.intent.ACTION_DECODE_DATA", "barcode_string"},
            {"android.intent.action.SCANRESULT", "value"},
            {"com.scanner.broadcast", "data"},
            {"com.zebra.datawedge.ACTION", "com.symbol.datawedge.data_string"},
            {"com.android.scanner.broadcast", "scandata"},
    };

    /**
     * Events in arrival order; an error is kept as "error CODE" so it still shows in list
     * comparisons.
     */
    private final List<Object> barcodes = new ArrayList<>();
    /**
     * Every reply in order; errors and notImplemented become strings so call() can return them as
     * values.
     */
    private final List<Object> replies = new ArrayList<>();
    private final EventChannel.EventSink sink = new EventChannel.EventSink() {
        public void success(Object event) {
            barcodes.add(event);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            barcodes.add("error " + errorCode);
        }
    };
    private final MethodChannel.Result result = new MethodChannel.Result() {
        public void success(Object value) {
            replies.add(value);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replies.add("error " + errorCode);
        }

        public void notImplemented() {
            replies.add("notImplemented");
        }
    };

    private Application app;
    private ActivityController<MainActivity> activity;
    private BinaryMessenger messenger;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so start-up broadcasts and the started service
        // are already recorded when each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = FlutterEngineCache.getInstance().get("flutter_engine_id").getDartExecutor().getBinaryMessenger();
    }

    /**
     * Returns the newest reply, which assumes the handler answers before invokeMethod returns;
     * otherwise it returns an older reply, or throws IndexOutOfBoundsException on an empty list.
     */
    private Object call(String channel, String method, Map<String, Object> arguments) {
        messenger.invokeMethod(channel, method, arguments, result);
        return replies.get(replies.size() - 1);
    }

    private void scan(String action, String extra, String value) {
        app.sendBroadcast(new Intent(action).putExtra(extra, value));
        // Broadcasts reach receivers through the main looper, so without idle() the app would not
        // yet have seen this one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the action exactly over every broadcast recorded since launch, the test's own
     * included.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private static void assertScannerSettings(Intent intent, String sendMode, String endChar) {
        // The app asks the scanner to broadcast to br.com.tallemex.flexmobile, the first row of
        // SCANNER_ACTIONS, so those scans come back to its own receiver.
        assertEquals("br.com.tallemex.flexmobile", intent.getStringExtra("action_barcode_broadcast"));
        assertEquals(sendMode, intent.getStringExtra("barcode_send_mode"));
        assertEquals(endChar, intent.getStringExtra("endchar"));
    }

    private SharedPreferences prefs() {
        // The "FlutterSharedPreferences" file and "flutter." key prefix are where Flutter's
        // shared_preferences plugin keeps values, so these are the settings the Dart side reads.
        return app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void startUpConfiguresScannersAndOpensEveryChannel() {
        // getNextStartedService also removes that intent from the queue.
        assertEquals(AppCloseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Intent> settings = sent("com.android.scanner.service_settings");
        // Start-up sends two settings broadcasts, both BROADCAST mode with no end character; later
        // tests count from these two.
        assertEquals(2, settings.size());
        for (Intent intent : settings) {
            assertScannerSettings(intent, "BROADCAST", "NONE");
        }
        List<Intent> dataWedge = sent("com.symbol.datawedge.api.ACTION");
        assertEquals(1, dataWedge.size());
        Bundle profile = dataWedge.get(0).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("flexmobile", profile.getString("PROFILE_NAME"));
        for (String[] action : SCANNER_ACTIONS) {
            assertTrue(action[0], shadowOf(app).hasReceiverForIntent(new Intent(action[0])));
        }
        // A channel with a handler answers an unknown method with notImplemented, one without
        // answers "error MissingPluginException", so this proves each channel has a handler.
        for (String channel : new String[]{"system_sound_service", "flutter.native.uid", "check_play_store",
                "collector_settings", "app_control"}) {
            assertEquals(channel, "notImplemented", call(channel, "unknownMethod", Map.of()));
        }
    }

    @Test
    public void scannerBroadcastsReachFlutterOnce() {
        messenger.listen("barcode_listener", sink);
        List<Object> expected = new ArrayList<>();
        for (String[] action : SCANNER_ACTIONS) {
            // The code text names its action, for example "code com.scanner.broadcast", so a
            // duplicate or misrouted delivery breaks the list equality.
            scan(action[0], action[1], "code " + action[0]);
            expected.add("code " + action[0]);
        }
        assertEquals(expected, barcodes);
    }

    @Test
    public void scannerBroadcastWithAnotherExtraOrNoneSendsNothing() {
        messenger.listen("barcode_listener", sink);
        for (String[] action : SCANNER_ACTIONS) {
            // Per action, one broadcast with a wrong extra and one with none; after the single
            // idle() below, none may produce an event, not even null.
            scan(action[0], "other_extra", "123");
            app.sendBroadcast(new Intent(action[0]));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), barcodes);
    }

    @Test
    public void datalogicReadsReachFlutterUntilTheStreamIsCancelled() {
        messenger.listen("barcode_listener", sink);
        // read() calls the listeners synchronously, so the first code arrives before cancel and
        // the second after it.
        BarcodeManager.read("7891234567895");
        messenger.cancel("barcode_listener");
        BarcodeManager.read("after cancel");
        assertEquals(List.of("7891234567895"), barcodes);
    }

    @Test
    public void playSystemSoundBeeps() {
        // soundID names a ToneGenerator constant; the reply is null and exactly one tone of that
        // type must play for 200 ms.
        assertEquals(null, call("system_sound_service", "playSystemSound", Map.of("soundID", "TONE_CDMA_ABBR_ALERT")));
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(1, tones.size());
        assertEquals(ToneGenerator.TONE_CDMA_ABBR_ALERT, tones.get(0).type());
        assertEquals(Duration.ofMillis(200), tones.get(0).duration());
    }

    @Test
    public void getDeviceUidAnswersTheAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d0c8a1f2e3b4c6d");
        assertEquals("5d0c8a1f2e3b4c6d", call("flutter.native.uid", "getDeviceUid", Map.of()));
    }

    @Test
    public void hasPlayStoreInstalledTellsWhetherTheStoreIsThere() {
        // Presence is judged by package com.android.vending: false on a bare device, true once it
        // is installed.
        assertEquals(false, call("check_play_store", "hasPlayStoreInstalled", Map.of()));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertEquals(true, call("check_play_store", "hasPlayStoreInstalled", Map.of()));
    }

    @Test
    public void updateSettingsStoresTheValues() {
        call("collector_settings", "updateSettings", Map.of("sendKey", "FOCUS", "endKey", "ENTER", "allowReset", false));
        assertEquals("FOCUS", prefs().getString("flutter.SEND_KEY", null));
        assertEquals("ENTER", prefs().getString("flutter.END_KEY", null));
        assertFalse(prefs().getBoolean("flutter.ALLOW_RESET", true));
    }

    @Test
    public void updateSettingsStoresDefaultsForMissingValues() {
        // Non-default values go in first so each default written by an empty updateSettings is
        // visible: BROADCAST, NONE and true.
        prefs().edit().putString("flutter.SEND_KEY", "FOCUS").putString("flutter.END_KEY", "ENTER")
                .putBoolean("flutter.ALLOW_RESET", false).commit();
        assertEquals(null, call("collector_settings", "updateSettings", Map.of()));
        assertEquals("BROADCAST", prefs().getString("flutter.SEND_KEY", null));
        assertEquals("NONE", prefs().getString("flutter.END_KEY", null));
        assertTrue(prefs().getBoolean("flutter.ALLOW_RESET", false));
    }

    @Test
    public void closeAppRestoresTheScannerFinishesAndExitsASecondLater() {
        // FOCUS and ENTER differ from the start-up values, so the restore broadcast shows it
        // carries the saved settings.
        call("collector_settings", "updateSettings", Map.of("sendKey", "FOCUS", "endKey", "ENTER"));
        assertEquals(null, call("app_control", "closeApp", Map.of()));
        List<Intent> settings = sent("com.android.scanner.service_settings");
        // Two from start-up plus the restore make three, the restore at index 2.
        assertEquals(3, settings.size());
        assertScannerSettings(settings.get(2), "FOCUS", "ENTER");
        assertTrue(activity.get().isFinishing());
        // A task must be due 1000 ms after now: with uptime at 5000 ms it is scheduled for 6000
        // ms.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 1000),
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());
    }

    /**
     * Builds AppCloseService from the intent launch started, runs only onCreate, then delivers
     * onTaskRemoved as the system does when the task is swiped away.
     */
    private AppCloseService swipeAway() {
        AppCloseService service = Robolectric.buildService(AppCloseService.class,
                shadowOf(app).getNextStartedService()).create().get();
        service.onTaskRemoved(new Intent(app, MainActivity.class));
        return service;
    }

    @Test
    public void taskRemovedRestoresTheScannerAndStopsHalfASecondLater() {
        call("collector_settings", "updateSettings", Map.of("sendKey", "FOCUS", "endKey", "ENTER"));
        AppCloseService service = swipeAway();
        List<Intent> settings = sent("com.android.scanner.service_settings");
        assertEquals(3, settings.size());
        assertScannerSettings(settings.get(2), "FOCUS", "ENTER");
        // No stop at 499 ms and a stop one millisecond later pins the delay to exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void taskRemovedWithoutAllowResetSendsNoBroadcast() {
        // With allowReset off the swipe must add no settings broadcast, leaving the two from
        // start-up.
        call("collector_settings", "updateSettings", Map.of("allowReset", false));
        swipeAway();
        assertEquals(2, sent("com.android.scanner.service_settings").size());
    }

    @Test
    public void destroyedActivityNoLongerForwardsScans() {
        messenger.listen("barcode_listener", sink);
        // The sink stays subscribed, so only the destroyed activity can be what stops forwarding.
        activity.pause().stop().destroy();
        scan("com.scanner.broadcast", "data", "123");
        assertEquals(List.of(), barcodes);
    }
}
