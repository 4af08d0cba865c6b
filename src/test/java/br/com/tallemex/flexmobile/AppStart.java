/*
 * main hands AppStart to JUnitCore, so the whole session runs as one Robolectric test and the exit
 * code reports whether it passed. run() gives the device a fresh random ANDROID_ID and brings
 * MainActivity up. It builds AppCloseService from the service intent the app started, takes the
 * messenger of the engine cached as "flutter_engine_id", and subscribes to barcode_listener before
 * reading any command. Each command is followed by show(), a one-second advance of the main
 * looper, and show() again, so immediate effects print before delayed ones. broadcastsShown and
 * tonesShown are shared cursors that keep every broadcast and tone printed once.
 */
package br.com.tallemex.flexmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.datalogic.decode.BarcodeManager;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// Starts the app under Robolectric (Android's stand-in here) and plays the Flutter UI and the
// scanners from standard input, one action a line; see README.md.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Application app;
    /**
     * How many entries of Robolectric's broadcast record have been printed or skipped; show()
     * resumes from this index.
     */
    private int broadcastsShown;
    /**
     * How many of ShadowToneGenerator's played tones have been printed so far.
     */
    private int tonesShown;

    public static void main(String[] args) {
        // Makes Robolectric instrument the Android framework jars at run time instead of loading
        // its preinstrumented ones, so it has to be set before the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // An exception thrown by run(), including one during setup, is reported as a failure here
        // rather than ending main.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new random id each session, so getDeviceUid answers differently per run;
        // Long.toHexString writes negatives in two's complement, so -1 becomes "ffffffffffffffff".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // setup() takes MainActivity through create, start and resume, so its start-up broadcasts
        // and service start have already happened before the first show().
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedService() takes the intent the app started during setup; create() runs
        // onCreate but not onStartCommand.
        ServiceController<AppCloseService> service =
                Robolectric.buildService(AppCloseService.class, shadowOf(app).getNextStartedService()).create();
        // The id must match the one the app caches its engine under; an absent engine gives null
        // and this line throws.
        BinaryMessenger messenger = FlutterEngineCache.getInstance().get("flutter_engine_id")
                .getDartExecutor().getBinaryMessenger();
        // Subscribing before the loop means scans print from the first command on; the cancel
        // command ends the subscription.
        messenger.listen("barcode_listener", new EventChannel.EventSink() {
            public void success(Object event) {
                System.out.println("barcode: " + event);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("barcode error: " + errorCode + " " + errorMessage);
            }
        });
        MethodChannel.Result reply = new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("reply: " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("reply error: " + errorCode + " " + errorMessage);
            }

            public void notImplemented() {
                System.out.println("reply: not implemented");
            }
        };
        // Prints what the app broadcast while starting, such as its scanner settings.
        show();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // An empty line splits into one empty word and falls through to the usage text.
            String[] words = line.trim().split("\\s+");
            // Needs exactly four words: "scan com.scanner.broadcast data 123" sends action
            // com.scanner.broadcast with extra data="123".
            if (words[0].equals("scan") && words.length == 4) {
                app.sendBroadcast(new Intent(words[1]).putExtra(words[2], words[3]));
                // The command's own broadcast is now the newest record entry, so counting it here
                // keeps show() from printing it as one the app sent.
                broadcastsShown++;
            } else if (words[0].equals("decode") && words.length == 2) {
                // Calls the registered Datalogic read listeners directly on this thread, with no
                // looper step.
                BarcodeManager.read(words[1]);
            } else if (words[0].equals("call") && words.length >= 3) {
                Map<String, Object> arguments = new HashMap<>();
                // "allowReset=false" gives Boolean false, "sendKey=FOCUS" the string "FOCUS", a
                // word without "=" maps to "", and the limit of 2 keeps later "=" in the value, so
                // "a=b=c" gives a → "b=c".
                for (int i = 3; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    String value = pair.length > 1 ? pair[1] : "";
                    arguments.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
                }
                messenger.invokeMethod(words[1], words[2], arguments, reply);
            } else if (line.trim().equals("cancel")) {
                messenger.cancel("barcode_listener");
            } else if (line.trim().equals("swipe")) {
                // Acts as the system removing the task, handing over the app's launch intent as
                // the removed task's intent.
                service.get().onTaskRemoved(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            } else {
                System.out.println("usage: scan ACTION EXTRA VALUE | decode TEXT | call CHANNEL METHOD [key=value ...] | cancel | swipe");
            }
            // The first show() prints what the command caused at once; idleFor then runs
            // main-looper tasks due within one second, such as the 500 ms stop after a swipe or
            // the 1000 ms exit after closeApp, and the second show() prints their effects.
            show();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show();
        }
        // Runs the activity's teardown once input ends.
        activity.pause().stop().destroy();
    }

    // Prints the broadcasts the app sent and the tones it played since last time.
    private void show() {
        // The record spans the whole session and includes this class's own sends, so only entries
        // past the cursor are printed.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
            Intent intent = broadcasts.get(broadcastsShown);
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        for (; tonesShown < tones.size(); tonesShown++) {
            ShadowToneGenerator.Tone tone = tones.get(tonesShown);
            System.out.println("tone: " + tone.type() + " for " + tone.duration().toMillis() + " ms");
        }
    }
}
