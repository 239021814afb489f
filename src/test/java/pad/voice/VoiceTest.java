/*
 * Tests the voice input paths through Main's mic button, driven by dispatched touch events.
 * Desktop transcription (engine 2) sends audio from a scripted AudioRecord source to the receiver
 * and inserts the transcript it gets back. The system recognizer path needs a recognition service
 * registered with the package manager, and sends its result at once or on release. System
 * dictation goes through an activity result, and the offline engine (engine 0) reports a failure.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

public class VoiceTest extends AppTest {
  /**
   * Grants the microphone permission before each test, so the presses reach the recording paths.
   */
  @Before public void allowMicrophone() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  static void press(Main main, int action) {
    // Time, coordinates and meta state are all zero; only the action tells a press from a release.
    main.mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    idle();
  }

  static Bundle results(String text) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return bundle;
  }

  /** Makes a system recognition service known, as a phone with one installed has. */
  static ShadowSpeechRecognizer recognizer(Main main, Runnable press) throws Exception {
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
    shadowOf(main.getPackageManager()).addServiceIfNotPresent(service);
    // The intent filter on RecognitionService.SERVICE_INTERFACE lets package manager queries for
    // recognition services find this component.
    shadowOf(main.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    press.run();
    // Waits for both a created recognizer and Main's token, so the result triggered next can be
    // sent along with that token.
    until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null && main.token != null);
    return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test public void desktopTranscriptionSendsRecordedAudioAndInsertsTheReply() throws Exception {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
        // Sleeping size/16 ms paces reads at about 16 samples per millisecond, i.e. 16 kHz, so a
        // 300 ms hold yields roughly 4800 samples.
        try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
        // Alternating +1200 and -1200 gives the peak of 1200 that the transcript reports.
        for (int i = 0; i < size; i++) samples[offset + i] = (short) (i % 2 == 0 ? 1200 : -1200);
        return size;
      }
    });
    // engine 2 selects desktop transcription, as the status checked below names it.
    prefs().edit().putInt("engine", 2).putString("vocabulary", "Kubernetes\nGradle").commit();
    Main main = connected();
    until(() -> main.whisperReady);
    press(main, MotionEvent.ACTION_DOWN);
    received("request begin");
    until(() -> text(main.status).equals("Recording · Desktop transcription"));
    // Holds long enough for the transcript to report a duration of the form d.d seconds.
    Thread.sleep(300);
    press(main, MotionEvent.ACTION_UP);
    String transcript = received("transcribed: ").substring("transcribed: ".length());
    // The transcript echoes the duration, peak, language and joined vocabulary, which shows each
    // of them reached the receiver.
    assertTrue(transcript, transcript.matches("\\d\\.\\d s of audio, peak 1200, en, vocabulary Kubernetes, Gradle"));
    assertTrue(received("request text ").matches("request text " + transcript + " target=Terminal token=[-\\w]+ .*"));
    until(() -> text(main.status).equals("Inserted into Terminal"));
    assertEquals(transcript, text(main.draft));
  }

  @Test public void systemRecognizerSendsResultsWithTokenOrOnReleaseAndShowsErrors() throws Exception {
    prefs().edit().putBoolean("autoSend", true).commit();
    Main main = connected();
    until(() -> main.supportsSubmit);
    ShadowSpeechRecognizer held = recognizer(main, () -> press(main, MotionEvent.ACTION_DOWN));
    held.triggerOnResults(results("run the tests"));
    idle();
    // With autoSend on, a result that arrives during the press waits for the release instead of
    // being sent.
    assertEquals("Send on release", text(main.status));
    assertEquals("run the tests", text(main.draft));
    press(main, MotionEvent.ACTION_UP);
    // The release sends the draft followed by Enter.
    assertEquals("typed into Terminal: run the tests [Enter]", received("typed into "));
    until(() -> text(main.status).equals("Inserted and sent · Terminal"));

    main.autoSend = false;
    ShadowSpeechRecognizer next = recognizer(main, () -> press(main, MotionEvent.ACTION_DOWN));
    next.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    idle();
    // Error code 2, SpeechRecognizer.ERROR_NETWORK, is shown in parentheses after the message.
    assertEquals("Network error. Try keyboard dictation. (2)", text(main.status));
    press(main, MotionEvent.ACTION_UP);
  }

  @Test public void systemRecognizerResultIsSentAsText() throws Exception {
    Main main = connected();
    ShadowSpeechRecognizer speech = recognizer(main, () -> press(main, MotionEvent.ACTION_DOWN));
    // Here the result arrives after the release and is sent as text at once.
    press(main, MotionEvent.ACTION_UP);
    speech.triggerOnResults(results("hello"));
    assertTrue(received("request text ").matches("request text hello target=Terminal token=[-\\w]+ .*"));
    until(() -> text(main.status).equals("Inserted into Terminal"));
  }

  @Test public void systemDictationFillsTheDraftOrFallsBackToKeyboardVoice() {
    Main main = start();
    tap(main.page, "System dictation");
    Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
    Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("draft me")));
    shadowOf(main).receiveResult(asked, Activity.RESULT_OK, answer);
    assertEquals("draft me", text(main.draft));
    assertEquals("Draft saved. Review and tap Insert.", text(main.status));

    // With activity checking on, starting the dictation intent fails because no activity resolves
    // it, and that failure triggers the keyboard fallback.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    tap(main.page, "System dictation");
    assertEquals("No system dictation. Use the keyboard microphone.", ShadowToast.getTextOfLatestToast());
    assertEquals("Use the keyboard microphone, then tap Insert.", text(main.status));
  }

  @Test public void offlineEngineWithoutItsModelReportsTheFailure() throws Exception {
    // engine 0 is the offline engine; without its model, the press ends in the failure status.
    prefs().edit().putInt("engine", 0).commit();
    Main main = start();
    press(main, MotionEvent.ACTION_DOWN);
    until(() -> text(main.status).equals("Offline model failed. Try system dictation."));
    press(main, MotionEvent.ACTION_UP);
  }
}
