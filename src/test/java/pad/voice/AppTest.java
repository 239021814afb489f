/*
 * Base class for the Robolectric UI tests. receiver launches a separate JVM running
 * stubs/Receiver.java, and a daemon thread copies its merged output lines into the printed queue.
 * received then polls that queue while idling the main looper, so Main's posted work keeps running
 * during the wait. start stores the receiver's pairing code before building Main, and connected
 * chains both and waits for Main.connected. stopReceiver kills the process after each test, and
 * the static helpers drive dialogs and find buttons by text prefix.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app and the receiver stand-in from stubs/, and waits for what each one shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Process receiver;
  /**
   * Pairing code taken from the receiver's "pairing code: " line; it stays null when no receiver
   * was started, so start then leaves the stored pairing untouched.
   */
  String code;
  final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

  void receiver(String... options) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Receiver.java");
    for (String option : options) builder.command().add(option);
    // Merging stderr into stdout puts error lines in printed as well, where received skips them
    // unless one starts with the requested prefix.
    receiver = builder.redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(receiver.getInputStream()))) {
        for (String line; (line = lines.readLine()) != null;) printed.add(line);
      } catch (Exception ignored) {}
    });
    // A daemon thread does not keep the test JVM alive if it is still blocked on readLine when the
    // tests finish.
    reader.setDaemon(true);
    reader.start();
    // Blocks for up to 20 seconds until the pairing line appears, so receiver returns only once
    // the process has printed a code to pair with.
    code = received("pairing code: ").substring("pairing code: ".length());
  }

  @After public void stopReceiver() throws Exception {
    if (receiver != null) { receiver.destroy(); receiver.waitFor(); }
  }

  /** The next line the receiver printed that starts with prefix; earlier lines are dropped. */
  String received(String prefix) throws Exception {
    // Polls in 50 ms slices rather than one long take, so idle runs between polls and Main can
    // handle replies on the main looper while the test waits.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      idle();
      String line = printed.poll(50, TimeUnit.MILLISECONDS);
      if (line != null && line.startsWith(prefix)) return line;
    }
    throw new AssertionError("receiver printed no " + prefix);
  }

  /** Starts Main as the launcher does, already paired with the receiver when one runs. */
  Main start() {
    // commit writes synchronously, so the code is stored before the activity is built and set up
    // on the next line.
    if (code != null) prefs().edit().putString("pair", code).commit();
    return Robolectric.buildActivity(Main.class).setup().get();
  }

  Main connected(String... options) throws Exception {
    receiver(options);
    Main main = start();
    until(() -> main.connected);
    return main;
  }

  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Unlike received, a timeout ends through fail with a fixed message; the 20 ms sleep gives
   * background threads time to change the state being checked.
   */
  static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      idle();
      Thread.sleep(20);
    }
  }

  static String text(TextView view) { return view.getText().toString(); }

  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  static void click(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(); }

  /** The first button under root whose text begins with label. */
  static Button button(View root, String label) {
    // Depth-first, with children in index order, so the first match in that order wins; only the
    // prefix is compared, so "Undo" finds a key labelled "Undo ⌘ Z".
    if (root instanceof Button && text((Button) root).startsWith(label)) return (Button) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        Button found = button(((ViewGroup) root).getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  static void tap(View root, String label) {
    Button found = button(root, label);
    assertNotNull("no button " + label, found);
    found.performClick();
    idle();
  }
}
