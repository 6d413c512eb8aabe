/*
 * Transcribes base64-encoded 16-bit mono PCM audio to text with Android's on-device speech
 * recognizer, as a Capacitor plugin call. transcribe checks platform support, reads the arguments
 * and hands off to run on the main looper. run points the recognizer at the read end of a pipe,
 * writes the audio into the other end from a background thread, and joins the top result of each
 * segment into one string. A shared done flag settles the call at most once, whether through final
 * results, an error or the timeout.
 */
package com.gallatro.opencommunicate;

import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "Transcriber")
public class TranscriberPlugin extends Plugin {

  @PluginMethod
  public void transcribe(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        !SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
      // On-device recognition needs Android 13+ and an on-device engine;
      // otherwise return an empty transcript.
      call.resolve(new JSObject().put("text", ""));
      return;
    }
    // A missing "pcm" decodes to zero bytes, so only the trailing silence is written.
    byte[] pcm = Base64.decode(call.getString("pcm", ""), Base64.DEFAULT);
    // Each sample is two bytes, so at the default 16000 Hz one second is 32000 bytes; a 64000-byte
    // recording is 2 seconds, giving a 32000-byte silence tail and a 32-second fallback timeout.
    int rate = call.getInt("rate", 16000);
    String language = call.getString("language", "en-US");

    // SpeechRecognizer must be created and driven from the main thread, so all recognizer work
    // happens in run.
    new Handler(Looper.getMainLooper()).post(() -> run(call, pcm, rate, language));
  }

  private void run(PluginCall call, byte[] pcm, int rate, String language) {
    ParcelFileDescriptor[] pipe;
    try {
      // Feed the audio through a pipe instead of the microphone; the write
      // side runs on its own thread.
      pipe = ParcelFileDescriptor.createPipe();
    } catch (IOException e) {
      call.reject("Could not pass the recording on: " + e.getMessage());
      return;
    }
    SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
    StringBuilder text = new StringBuilder();
    // Shared by finish, onError and the delayed timeout so whichever fires first settles the call
    // and the rest do nothing.
    AtomicBoolean done = new AtomicBoolean(false);
    Handler main = new Handler(Looper.getMainLooper());

    Runnable finish = () -> {
      if (done.getAndSet(true)) return;
      // Tear down only once; later callbacks find done set and return.
      recognizer.destroy();
      try {
        pipe[0].close();
      } catch (IOException ignored) {
      }
      call.resolve(new JSObject().put("text", text.toString().trim()));
    };

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    recognizer.setRecognitionListener(new RecognitionListener() {
      // Keeps only the top-ranked hypothesis and skips blank ones, e.g. segments "hello " then
      // "world" give "hello world".
      private void add(Bundle b) {
        List<String> results =
            b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results != null && !results.isEmpty() && !results.get(0).trim().isEmpty()) {
          text.append(text.length() > 0 ? " " : "").append(results.get(0).trim());
        }
      }

      @Override
      public void onSegmentResults(Bundle b) {
        add(b);
      }

      @Override
      public void onEndOfSegmentedSession() {
        finish.run();
      }

      @Override
      public void onResults(Bundle b) {
        add(b);
        finish.run();
      }

      // No match or a speech timeout still resolves, keeping whatever text
      // came in so far.
      @Override
      public void onError(int error) {
        // Once any text has arrived, every error resolves with that text instead of rejecting.
        if (text.length() > 0 || error == SpeechRecognizer.ERROR_NO_MATCH
            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
          finish.run();
          return;
        }
        // If finish already ran, for example through the timeout, a late error is dropped here.
        if (done.getAndSet(true)) return;
        // For these two language errors a model download is requested with the same intent, and
        // the caller is told to retry rather than given a code.
        boolean downloading = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
        if (downloading) recognizer.triggerModelDownload(intent);
        recognizer.destroy();
        try {
          pipe[0].close();
        } catch (IOException ignored) {
        }
        call.reject(downloading
            ? "the language is downloading; try again once it is in"
            : "speech recognition failed (" + error + ")");
      }

      @Override
      public void onReadyForSpeech(Bundle p) {}

      @Override
      public void onBeginningOfSpeech() {}

      @Override
      public void onRmsChanged(float v) {}

      @Override
      public void onBufferReceived(byte[] b) {}

      @Override
      public void onEndOfSpeech() {}

      @Override
      public void onPartialResults(Bundle p) {}

      @Override
      public void onEvent(int type, Bundle p) {}
    });
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    // The recognizer reads audio from the pipe's read end; finish and onError close it.
    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0]);
    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
    intent.putExtra(
        RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, rate);
    intent.putExtra(
        RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
    recognizer.startListening(intent);

    new Thread(() -> {
      // The auto-closing stream closes the write end after the last byte, so the reader sees end
      // of input; write failures, such as the read end already being closed, are swallowed.
      try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
        out.write(pcm);
        // A trailing second of silence ends the final utterance.
        out.write(new byte[rate * 2]);
      } catch (IOException ignored) {
      }
    })
        .start();
    // If the recognizer hangs, resolve anyway after the audio length plus 30 seconds.
    main.postDelayed(finish, pcm.length * 1000L / (rate * 2L) + 30000L);
  }
}
