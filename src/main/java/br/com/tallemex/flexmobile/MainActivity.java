/*
 * Hosts the Flutter UI and feeds it barcode scans from several scanner vendors. onCreate starts
 * AppCloseService, sends scanner and DataWedge configuration broadcasts, registers scanReceiver
 * for the vendor scan actions, then creates a FlutterEngine, caches it under "flutter_engine_id"
 * and opens the "barcode_listener" event channel on it. Scans reach Dart through one shared
 * eventSink, either from scanReceiver or from a Datalogic ReadListener attached when Dart starts
 * listening. Method channels registered in configureFlutterEngine give Dart a beep, the
 * ANDROID_ID, a Play Store check, persisted scanner settings that AppCloseService and
 * applyScannerSettings read back, and a full app shutdown.
 */
package br.com.tallemex.flexmobile;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.device.ErrorManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.ArrayList;
import java.util.Objects;

public final class MainActivity extends FlutterActivity {

    public final int SCAN_MODE_ONE = 1;
    public final int SCAN_MODE_TWO = 2;
    public final String EVENT_CHANNEL_NAME = "barcode_listener";
    public final String DECODE_ACTION = "android.intent.ACTION_DECODE_DATA";
    public final String BARCODE_EXTRA_KEY = "barcode_string";
    public final String SOUND_CHANNEL = "system_sound_service";
    public final String DEVICE_UID_CHANNEL = "flutter.native.uid";
    public final String PLAY_STORE_CHANNEL = "check_play_store";
    public final String SETTINGS_CHANNEL = "collector_settings";
    public final String APP_CONTROL_CHANNEL = "app_control";

    public FlutterEngine flutterEngine;
    public EventChannel eventChannel;
    /**
     * Set in onListen and read by scanReceiver; it stays null until Dart subscribes, so scans
     * arriving earlier are dropped.
     */
    public EventChannel.EventSink eventSink;

    public BarcodeManager barcodeManager;
    public ReadListener readListener;
    /**
     * Tracks whether scanReceiver is registered, so unregisterScanReceiver calls
     * unregisterReceiver at most once per registration.
     */
    public boolean receiverRegistered;

    // Receives barcode broadcasts from the supported scanner vendors and forwards them to Flutter
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data;
            // Each vendor action carries the code under its own extra key; an action that matches
            // no branch leaves data null and nothing is sent.
            if ("br.com.tallemex.flexmobile".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("scannerdata");
            } else if ("com.scan.onStartScan".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("com.symbol.datawedge.data_string");
            } else if ("com.datalogic.decodewedge.decode_action".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("com.datalogic.decode.intentwedge.barcode_string");

            } else if (action.startsWith(DECODE_ACTION)) {
                data = intent.getStringExtra(BARCODE_EXTRA_KEY);

            } else if ("android.intent.action.SCANRESULT".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("value");

            } else if ("com.scanner.broadcast".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("data");

            } else if ("android.intent.ACTION_DECODE_DATA".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("barcode_string");
            } else if ("com.zebra.datawedge.ACTION".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("com.symbol.datawedge.data_string");

            } else if ("com.android.scanner.broadcast".equalsIgnoreCase(action)) {
                data = intent.getStringExtra("scandata");

            } else data = null;

            if (data != null) {
                System.out.println("codigo de barras lido data  " + data);

                // The same sink also carries Datalogic ReadListener results, so Dart sees one
                // stream whatever the scan source.
                if (eventSink != null) {
                    getEventSink().success(data);
                }
            }
        }
    };

    public final EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    public final void setEventSink(EventChannel.EventSink sink) {
        eventSink = sink;
    }

    public final void setFlutterEngine(FlutterEngine engine) {
        flutterEngine = engine;
    }

    /**
     * One unregisterReceiver call drops every filter that registerScanReceivers attached to
     * scanReceiver.
     */
    public final void unregisterScanReceiver() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(scanReceiver);
                receiverRegistered = false;
            } catch (IllegalArgumentException e) {
                Log.w("RECEIVER", "Falha na tentativa de desregistrar o receiver: " + e);
                // The flag is cleared even when Android reports the receiver as not registered, so
                // registerScanReceivers can register it again.
                receiverRegistered = false;
            }
        }
    }

    /**
     * Each channel handler checks the method name and answers notImplemented for any other call.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SOUND_CHANNEL)
                .setMethodCallHandler((call, result) -> handlePlaySound(this, call, result));


        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), DEVICE_UID_CHANNEL)
                .setMethodCallHandler((call, result) -> handleGetDeviceUid(this, call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PLAY_STORE_CHANNEL)
                .setMethodCallHandler((call, result) -> handleHasPlayStore(this, call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SETTINGS_CHANNEL)
                .setMethodCallHandler((call, result) -> handleUpdateSettings(this, call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), APP_CONTROL_CHANNEL)
                .setMethodCallHandler((call, result) -> handleCloseApp(this, call, result));
    }

    private static void handlePlaySound(MainActivity self, MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "playSystemSound")) {
            self.playSystemSound(call.argument("soundID"));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private static void handleGetDeviceUid(MainActivity self, MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "getDeviceUid")) {
            // ANDROID_ID is read through the activity's content resolver and returned to Dart as a
            // string.
            String deviceUID = Settings.Secure.getString(
                    self.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            result.success(deviceUID);
        } else {
            result.notImplemented();
        }
    }

    private static void handleHasPlayStore(MainActivity self, MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "hasPlayStoreInstalled")) {
            result.success(self.isPlayStoreInstalled());
        } else {
            result.notImplemented();
        }
    }

    /**
     * Missing arguments fall back to BROADCAST, NONE and true, the same defaults the readers use
     * when a key is absent.
     */
    private static void handleUpdateSettings(MainActivity self, MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "updateSettings")) {
            String sendKey = call.argument("sendKey");
            if (sendKey == null) {
                sendKey = "BROADCAST";
            }

            String endKey = call.argument("endKey");
            if (endKey == null) endKey = "NONE";

            Boolean allowReset = call.argument("allowReset");
            if (allowReset == null) allowReset = true;

            SharedPreferences.Editor editor = self.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).edit();
            editor.putString("flutter.SEND_KEY", sendKey);
            editor.putString("flutter.END_KEY", endKey);
            editor.putBoolean("flutter.ALLOW_RESET", allowReset);
            // commit writes synchronously, so the values are stored before Dart gets its reply and
            // before AppCloseService or applyScannerSettings read them.
            editor.commit();
            result.success(null);

        } else {
            result.notImplemented();
        }
    }

    private static void handleCloseApp(MainActivity self, MethodCall call, MethodChannel.Result result) {
        if (Objects.equals(call.method, "closeApp")) {
            self.terminateApp();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Pushes the saved scanner settings first, closes every activity in the task, then ends the
     * process one second later; unlike AppCloseService, this path does not check ALLOW_RESET.
     */
    public final void terminateApp() {
        applyScannerSettings();
        this.finishAffinity();

        // Posting the exit lets handleCloseApp send its result.success reply and lets
        // finishAffinity proceed on the main thread before System.exit ends the process.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(MainActivity::exitProcess, 1000);
    }

    private static void exitProcess() {
        System.exit(0);
    }

    /**
     * Order matters: the engine must be cached before setupEventChannel, which looks it up by
     * "flutter_engine_id" and throws if it is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, AppCloseService.class);
        // Keeping AppCloseService running is what lets its onTaskRemoved fire when the task is
        // swiped away.
        startService(serviceIntent);

        this.configureScanner();
        registerScanReceivers();
        this.setFlutterEngine(new FlutterEngine(this));
        FlutterEngineCache.getInstance().put("flutter_engine_id", getFlutterEngine());
        this.setupEventChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops scanReceiver so the destroyed activity stops receiving scan broadcasts.
        unregisterScanReceiver();
    }

    /**
     * Detects the Play Store by asking the package manager for its package; NameNotFoundException
     * means it is not installed.
     */
    public final boolean isPlayStoreInstalled() {
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells the scanner service to deliver scans as broadcasts with action
     * "br.com.tallemex.flexmobile", which scanReceiver listens for, to transmit the EAN-13 check
     * digit and to append no end character, then sets up the DataWedge profile.
     */
    public final void configureScanner() {
        Intent it = new Intent("com.android.scanner.service_settings");
        it.putExtra("action_barcode_broadcast", "br.com.tallemex.flexmobile");
        it.putExtra("dec_ean13_check_digit_transmit", true);
        it.putExtra("barcode_send_mode", "BROADCAST");
        it.putExtra("endchar", "NONE");
        this.sendBroadcast(it);

        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("action_barcode_broadcast", "br.com.tallemex.flexmobile");
        intent.putExtra("dec_ean13_check_digit_transmit", true);
        intent.putExtra("barcode_send_mode", "BROADCAST");
        intent.putExtra("endchar", "NONE");
        this.sendBroadcast(intent);
        configureDataWedgeProfile();
    }

    /**
     * Builds a DataWedge SET_CONFIG request: profile "flexmobile", created only if missing, bound
     * to every activity of this package, with its intent output plugin reset and pointed back at
     * this app.
     */
    public final void configureDataWedgeProfile() {
        Intent activateIntent = new Intent();
        Bundle profile = new Bundle();
        profile.putString("PROFILE_NAME", "flexmobile");
        profile.putString("PROFILE_ENABLED", "true");
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");


        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", "br.com.tallemex.flexmobile");
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});

        profile.putParcelableArray("APP_LIST", new Bundle[]{appConfig});


        Bundle intentPlugin = new Bundle();
        intentPlugin.putString("PLUGIN_NAME", "INTENT");
        intentPlugin.putString("RESET_CONFIG", "true");

        Bundle intentParams = new Bundle();
        intentParams.putString("intent_output_enabled", "true");
        // Action, category and data key match dataWedgeFilter and the extra scanReceiver reads for
        // com.zebra.datawedge.ACTION, so these scans land in that branch.
        intentParams.putString("intent_action", "com.zebra.datawedge.ACTION");
        intentParams.putString("intent_category", "android.intent.category.DEFAULT");
        intentParams.putString("intent_extra_key_data", "com.symbol.datawedge.data_string");
        intentParams.putString("intent_key_data", "com.symbol.datawedge.data_string");
        intentParams.putString("intent_delivery", "2");
        intentPlugin.putBundle("PARAM_LIST", intentParams);

        ArrayList<Bundle> pluginList = new ArrayList<>();
        pluginList.add(intentPlugin);
        profile.putParcelableArrayList("PLUGIN_CONFIG", pluginList);


        activateIntent.setAction("com.symbol.datawedge.api.ACTION");
        activateIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profile);
        this.sendBroadcast(activateIntent);
    }

    /**
     * Sends the decoded text to Dart; only Errors are caught, and their message is reused as error
     * code, message and details.
     */
    private static void forwardDecodeResult(EventChannel.EventSink eventSink, DecodeResult decodeResult) {
        try {
            eventSink.success(decodeResult.getText());
        } catch (Error e) {
            eventSink.error(e.getMessage(), e.getMessage(), e.getMessage());
        }
    }

    /**
     * The channel is bound to the engine cached in onCreate; requireNonNull makes a missing cache
     * entry fail here with a NullPointerException.
     */
    public final void setupEventChannel() {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("flutter_engine_id");
        Objects.requireNonNull(engine);
        BinaryMessenger binaryMessenger = engine.getDartExecutor().getBinaryMessenger();

        eventChannel = new EventChannel(binaryMessenger, EVENT_CHANNEL_NAME);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            // Subscribing stores the sink for scanReceiver and attaches a Datalogic listener, so
            // both scan paths feed the same stream.
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSinkParam) {
                Objects.requireNonNull(eventSinkParam);
                MainActivity.this.setEventSink(eventSinkParam);
                addBarcodeListener(eventSinkParam);
            }

            // Only the Datalogic listener is removed here.
            @Override
            public void onCancel(Object arguments) {
                removeBarcodeListener();
            }
        });
    }

    /**
     * One BarcodeManager is created lazily and reused; each call replaces readListener with a new
     * lambda bound to the given sink, and removeBarcodeListener removes only that latest one.
     */
    public final void addBarcodeListener(final EventChannel.EventSink eventSink) {
        if (barcodeManager == null) {
            barcodeManager = new BarcodeManager();
        }

        // With exceptions enabled, a failure in addReadListener arrives as DecodeException, which
        // is caught below and printed.
        ErrorManager.enableExceptions(true);

        try {
            readListener = decodeEvent ->
                    forwardDecodeResult(eventSink, decodeEvent);

            Objects.requireNonNull(barcodeManager);
            barcodeManager.addReadListener(readListener);
        } catch (DecodeException e) {
            System.out.print(e.getMessage());
        }

    }

    /**
     * barcodeManager is created only by addBarcodeListener, so this relies on onListen having run
     * first.
     */
    public final void removeBarcodeListener() {
        try {
            Objects.requireNonNull(barcodeManager);
            barcodeManager.removeReadListener(readListener);

        } catch (DecodeException e) {
            System.out.print(e.getMessage());
        }

    }

    /**
     * Plays a fixed 200 ms abbreviated-alert tone at maximum volume on the alarm stream, so
     * loudness follows the alarm volume; a new ToneGenerator is created on every call.
     */
    public final void playSystemSound(String soundID) {
        //Using Tone Generator class to play short tone sound
        final int tone = ToneGenerator.TONE_CDMA_ABBR_ALERT;

        //The duration in milliseconds
        final int duration = 200;
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(tone, duration);
    }

    public final void registerScanReceivers() {
        // Unregistering first leaves receiverRegistered false, so the block below always runs and
        // repeated calls never stack duplicate registrations.
        unregisterScanReceiver();

        if (!receiverRegistered) {
            receiverRegistered = true;
            // scanReceiver is registered once per filter, so any of these actions reaches the same
            // onReceive dispatch.
            IntentFilter intentFilter = new IntentFilter("br.com.tallemex.flexmobile");

            IntentFilter startScanFilter = new IntentFilter("com.scan.onStartScan");
            IntentFilter decodeWedgeFilter = new IntentFilter("com.datalogic.decodewedge.decode_action");
            IntentFilter decodeActionFilter = new IntentFilter(DECODE_ACTION);
            IntentFilter scanResultFilter = new IntentFilter("android.intent.action.SCANRESULT");
            IntentFilter scannerBroadcastFilter = new IntentFilter("com.scanner.broadcast");
            IntentFilter decodeDataFilter = new IntentFilter("android.intent.ACTION_DECODE_DATA");
            IntentFilter dataWedgeFilter = new IntentFilter("com.zebra.datawedge.ACTION");
            IntentFilter androidScannerFilter = new IntentFilter("com.android.scanner.broadcast");

            startScanFilter.addCategory("android.intent.category.DEFAULT");
            decodeWedgeFilter.addCategory("android.intent.category.DEFAULT");
            scanResultFilter.addCategory("android.intent.category.DEFAULT");
            scannerBroadcastFilter.addCategory("android.intent.category.DEFAULT");
            decodeDataFilter.addCategory("android.intent.category.DEFAULT");
            dataWedgeFilter.addCategory("android.intent.category.DEFAULT");
            androidScannerFilter.addCategory("android.intent.category.DEFAULT");
            // Scanner broadcasts come from other apps, so the receiver must be exported
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(scanReceiver, dataWedgeFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, startScanFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, decodeWedgeFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, decodeActionFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, scanResultFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, scannerBroadcastFilter, Context.RECEIVER_EXPORTED);
                registerReceiver(scanReceiver, androidScannerFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(scanReceiver, dataWedgeFilter);
                registerReceiver(scanReceiver, intentFilter);
                registerReceiver(scanReceiver, startScanFilter);
                registerReceiver(scanReceiver, decodeWedgeFilter);
                registerReceiver(scanReceiver, decodeActionFilter);
                registerReceiver(scanReceiver, scanResultFilter);
                registerReceiver(scanReceiver, scannerBroadcastFilter);
                registerReceiver(scanReceiver, androidScannerFilter);
            }
        }
    }

    /**
     * Sends the send mode and end character saved by handleUpdateSettings to the scanner service,
     * using BROADCAST and NONE when nothing was saved; this is the same broadcast AppCloseService
     * sends on task removal.
     */
    public final void applyScannerSettings() {
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        String sendKey = prefs.getString("flutter.SEND_KEY", "BROADCAST");
        if (sendKey == null) {
            sendKey = "FOCUS";
        }
        String endKey = prefs.getString("flutter.END_KEY", "NONE");
        if (endKey == null) {
            endKey = "ENTER";
        }
        Intent settingsIntent = new Intent("com.android.scanner.service_settings");
        settingsIntent.putExtra("action_barcode_broadcast", "br.com.tallemex.flexmobile");
        settingsIntent.putExtra("barcode_send_mode", sendKey);
        settingsIntent.putExtra("endchar", endKey);
        settingsIntent.putExtra("barcode_send_mode", sendKey);
        settingsIntent.putExtra("endchar", endKey);
        sendBroadcast(settingsIntent);
    }

}
