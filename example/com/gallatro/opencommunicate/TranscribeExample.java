/*
 * Drives TranscriberPlugin.transcribe under Robolectric as a page and host would, then plays the
 * recognizer's part through ShadowSpeechRecognizer. The transcribe helper packs Base64 PCM, rate
 * and language into a call, runs it and idles the main looper so the recognizer exists. streamed
 * drains the audio that the plugin writes to the intent's pipe, and segment builds the result
 * bundles that are fed back. TranscriberPluginTest reuses all three helpers.
 */
package com.gallatro.opencommunicate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

// Does the host's part; the recognizer hears the words in -Dwords, or fails with -Derror.
@RunWith(RobolectricTestRunner.class)
public class TranscribeExample {

  @Test
  public void transcribe() throws Exception {
    String file = System.getProperty("pcm");
    // Without -Dpcm an empty recording is sent.
    byte[] pcm = file == null ? new byte[0] : Files.readAllBytes(Paths.get(file));
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    ShadowSpeechRecognizer engine = transcribe(pcm, Integer.getInteger("rate"),
        System.getProperty("language"), result -> System.out.println("resolved: " + result),
        message -> System.out.println("rejected: " + message));
    Intent intent = engine.getLastRecognizerIntent();
    // Bytes per second at two bytes per sample: at 8000 Hz this is 16000. The plugin streams the
    // recording followed by that many bytes, so a 6-byte recording expects 16006.
    int second = intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0) * 2;
    int heard = streamed(intent, pcm.length + second).length;
    // For example, 16006 bytes at 16000 per second prints 1.00 s.
    System.out.printf("heard %d bytes, %.2f s%n", heard, heard / (double) second);
    if (System.getProperty("error") != null) {
      // Integer.getInteger reads the numeric code given with -Derror.
      engine.triggerOnError(Integer.getInteger("error"));
    } else {
      // Each space-separated word arrives as its own segment; an unset -Dwords yields one empty
      // segment.
      for (String word : System.getProperty("words", "").split(" ")) {
        engine.triggerOnSegmentResults(segment(word));
      }
      engine.triggerOnEndOfSegmentedSession();
    }
    // Runs work the plugin posted to the main looper, so its answer reaches the printing
    // consumers.
    shadowOf(getMainLooper()).idle();
  }

  /** Calls transcribe as the page and the host do (a null is left out); returns the recognizer. */
  static ShadowSpeechRecognizer transcribe(byte[] pcm, Integer rate, String language,
      Consumer<JSObject> onResolve, Consumer<String> onReject) throws Exception {
    // NO_WRAP keeps the Base64 on one line; a null language makes JSONObject drop the key.
    JSObject data = new JSObject().put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP))
        .put("language", language);
    // This is a separate statement because JSONObject.put(String, Object) returns a JSONObject,
    // not a JSObject. A null rate removes the key, so the plugin sees no rate.
    data.put("rate", rate);
    TranscriberPlugin plugin = new TranscriberPlugin();
    plugin.setContext(RuntimeEnvironment.getApplication());
    plugin.transcribe(new PluginCall(data, onResolve, onReject));
    // Lets work the plugin posted to the main looper run, so a recognizer exists before it is
    // looked up.
    shadowOf(getMainLooper()).idle();
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // Null when the plugin created no recognizer, as when on-device recognition is unavailable.
    return recognizer == null ? null : shadowOf(recognizer);
  }

  static Bundle segment(String top) {
    Bundle b = new Bundle();
    // One-entry list: the word is the only hypothesis of this segment.
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(top)));
    return b;
  }

  /** Reads the audio source up to expected bytes: in Robolectric a pipe is a file. */
  static byte[] streamed(Intent intent, int expected) throws Exception {
    ParcelFileDescriptor source = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
    FileInputStream in = new FileInputStream(source.getFileDescriptor());
    ByteArrayOutputStream audio = new ByteArrayOutputStream();
    // readAllBytes returns only what has been written so far, so this polls every 5 ms until the
    // expected bytes arrive or 10 s pass; on timeout fewer bytes come back.
    for (long end = System.currentTimeMillis() + 10000; audio.size() < expected
        && System.currentTimeMillis() < end; Thread.sleep(5)) {
      audio.write(in.readAllBytes());
    }
    return audio.toByteArray();
  }
}
