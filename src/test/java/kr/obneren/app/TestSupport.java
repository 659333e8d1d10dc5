package kr.obneren.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What several tests set up the same way: a speech service on the device, and drained queues. */
final class TestSupport {
  private TestSupport() {}

  /** Installs a recognition service so SpeechRecognizer.isRecognitionAvailable is true, with the microphone allowed. */
  static void enableSpeech() {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
    shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** The windows the app has added over other apps, oldest first. */
  static List<View> windows() {
    ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
    return wm.getViews();
  }

  /** The view and everything under it, each parent before its children. */
  static List<View> views(View root) {
    List<View> out = new ArrayList<>();
    out.add(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
    }
    return out;
  }

  static Bundle results(String... said) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(said)));
    return bundle;
  }

  static List<Intent> startedServices() {
    List<Intent> out = new ArrayList<>();
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) out.add(i);
    return out;
  }

  static List<String> stoppedServices() {
    List<String> out = new ArrayList<>();
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
      out.add(i.getComponent().getClassName());
    }
    return out;
  }

  /** Runs what the app's own threads post to the main looper until done holds, for at most 5 s. */
  static void settleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
  }
}
