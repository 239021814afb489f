/*
 * Runs offline Chinese speech recognition with Vosk, or plain microphone capture, on one
 * background thread. load unpacks the bundled model into app storage once and caches it. Each
 * start queues a task that records 16 kHz audio until stop, cancel or the time limit, then reports
 * the transcript or Base64 PCM through text, or a message through state. cancel drops any result,
 * while stop ends recording and still delivers it.
 */
package pad.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class Offline {
  /**
   * With one worker thread, queued sessions run one after another.
   */
  private static final ExecutorService pool = Executors.newSingleThreadExecutor();
  private static Model model;
  volatile boolean stop, cancel;

  static Model load(Context context) throws Exception {
    if (model != null) return model;
    File root = context.getFilesDir();
    // The marker is created only after every entry has been extracted, so an interrupted unpack is
    // repeated on the next load.
    File ready = new File(root, "cn-022.ready");
    if (!ready.exists()) {
      try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("cn.zip"))) {
        byte[] buffer = new byte[65536];
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
          if (entry.isDirectory()) continue;
          File output = new File(root, entry.getName());
          // Stops extraction when an entry's path resolves outside the files directory.
          if (!output.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")) throw new IOException();
          output.getParentFile().mkdirs();
          try (FileOutputStream stream = new FileOutputStream(output)) {
            for (int read; (read = zip.read(buffer)) > 0;) stream.write(buffer, 0, read);
          }
        }
      }
      ready.createNewFile();
    }
    return model = new Model(new File(root, "vosk-model-small-cn-0.22").getPath());
  }

  /**
   * Parses the Vosk result JSON and removes the spaces between recognized words; a missing text
   * field gives an empty string.
   */
  static String text(String result) throws Exception { return new JSONObject(result).optString("text").replace(" ", ""); }

  void start(Context context, boolean collectAudio, Runnable whenListening, Consumer<String> text, Consumer<String> state) {
    pool.execute(() -> {
      if (cancel) return;
      String failure = Language.tr("离线模型加载失败，可改用系统听写", "Offline model failed. Try system dictation.");
      // Raw audio collection needs no recognizer
      try (Recognizer recognizer = collectAudio ? null : new Recognizer(load(context), 16000f)) {
        if (cancel) return;
        // A stop that arrived while the model was loading ends the session before recording
        // begins.
        if (stop) { state.accept(Language.tr("离线模型已就绪，请再次开始说话", "Model ready. Please start speaking again.")); return; }
        failure = Language.tr("录音失败，请检查麦克风权限和占用", "Recording failed. Check microphone access.");
        // 1600 samples is 0.1 s. The buffer is at least 32000 bytes, which is one second of 16-bit
        // mono at 16 kHz, or twice the platform minimum if that is larger.
        int chunk = 1600, minimum = Math.max(32000, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minimum);
        StringBuilder transcript = new StringBuilder();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        try {
          record.startRecording();
          if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException();
          whenListening.run();
          short[] samples = new short[chunk];
          int recorded = 0;
          // At most two minutes of 16 kHz samples
          while (!stop && !cancel && recorded < 1920000) {
            int read = record.read(samples, 0, chunk);
            if (read <= 0) throw new IOException();
            recorded += read;
            if (collectAudio) {
              // Samples are stored as little-endian 16-bit PCM.
              ByteBuffer buffer = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
              buffer.asShortBuffer().put(samples, 0, read);
              audio.write(buffer.array());
            } else if (recognizer.acceptWaveForm(samples, read)) transcript.append(text(recognizer.getResult()));
          }
        } finally { record.release(); }
        if (cancel) return;
        if (collectAudio) {
          // 3200 bytes is 1600 samples, or 0.1 s of audio.
          if (audio.size() < 3200) state.accept(Language.tr("录音过短", "Recording too short"));
          else text.accept(Base64.getEncoder().encodeToString(audio.toByteArray()));
          return;
        }
        // Adds the words that came after the last utterance boundary reported by acceptWaveForm.
        transcript.append(text(recognizer.getFinalResult()));
        if (transcript.length() == 0) state.accept(Language.tr("没听清，请等麦克风就绪后再说话", "Wait until the microphone is ready."));
        else text.accept(transcript.toString());
      } catch (Exception | LinkageError ignored) {
        state.accept(failure);
      }
    });
  }
}
