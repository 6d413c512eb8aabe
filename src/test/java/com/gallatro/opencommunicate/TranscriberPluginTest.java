/*
 * Checks TranscriberPlugin against ShadowSpeechRecognizer through the helpers of
 * TranscribeExample: the intent it builds, the audio it streams, how segments are joined, how
 * errors map to resolve or reject, and the timeout when the recognizer hangs. Each call of the
 * private transcribe helper clears the collected resolved texts and reject messages, so assertions
 * see only the latest call. Tests idle the main looper before asserting so the plugin's answers
 * arrive.
 */
package com.gallatro.opencommunicate;

import static android.os.Looper.getMainLooper;
import static com.gallatro.opencommunicate.TranscribeExample.segment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class TranscriberPluginTest {
  /**
   * Text field of each resolved result, in order.
   */
  private final List<String> resolved = new ArrayList<>();
  /**
   * Message of each rejection, in order.
   */
  private final List<String> rejected = new ArrayList<>();

  private ShadowSpeechRecognizer transcribe(byte[] pcm, boolean onDevice) throws Exception {
    resolved.clear();
    rejected.clear();
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(onDevice);
    // Fixed rate 8000 and language de-DE, which the first test reads back from the intent.
    return TranscribeExample.transcribe(
        pcm, 8000, "de-DE", r -> resolved.add(r.optString("text")), rejected::add);
  }

  private static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void streamsTheRecordingAndJoinsTheSegments() throws Exception {
    byte[] pcm = {1, 2, 3, 4, 5, 6};
    ShadowSpeechRecognizer engine = transcribe(pcm, true);
    Intent intent = engine.getLastRecognizerIntent();
    assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals(8000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
    // copyOf pads with zeros: the recording followed by one second of silence, 8000 Hz times two
    // bytes = 16000.
    byte[] expected = Arrays.copyOf(pcm, pcm.length + 16000);
    assertArrayEquals(expected, TranscribeExample.streamed(intent, expected.length));

    engine.triggerOnSegmentResults(segment("Hallo"));
    // A whitespace-only segment is dropped, so the words join with a single space.
    engine.triggerOnSegmentResults(segment("  "));
    engine.triggerOnSegmentResults(segment("Welt"));
    engine.triggerOnEndOfSegmentedSession();
    idle();
    assertEquals(List.of("Hallo Welt"), resolved);
    // The recognizer is destroyed once the session ends.
    assertTrue(engine.isDestroyed());
  }

  @Test
  public void resolvesEmptyWithoutOnDeviceRecognition() throws Exception {
    // Without on-device recognition no recognizer is made and the call resolves with empty text.
    assertNull(transcribe(new byte[2], false));
    assertEquals(List.of(""), resolved);
  }

  @Test
  public void errors() throws Exception {
    // No match is not a failure: the call resolves with empty text.
    transcribe(new byte[2], true).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    idle();
    assertEquals(List.of(""), resolved);

    ShadowSpeechRecognizer engine = transcribe(new byte[2], true);
    engine.triggerOnSegmentResults(segment("Hallo"));
    // A failure after segments still resolves with what was heard.
    engine.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    idle();
    assertEquals(List.of("Hallo"), resolved);

    engine = transcribe(new byte[2], true);
    engine.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
    idle();
    // A missing language starts a model download with the same intent and rejects the call.
    assertEquals(engine.getLastRecognizerIntent(), engine.getLatestModelDownloadIntent());
    assertEquals(List.of("the language is downloading; try again once it is in"), rejected);

    // transcribe cleared both lists, so only this call's rejection is seen; ERROR_CLIENT is code
    // 5.
    transcribe(new byte[2], true).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
    idle();
    assertEquals(List.of("speech recognition failed (5)"), rejected);
    assertEquals(List.of(), resolved);
  }

  @Test
  public void resolvesOnceAfterTheAudioLengthPlusThirtySecondsIfTheRecognizerHangs()
      throws Exception {
    // 16000 bytes at 8000 Hz and two bytes per sample is one second of audio, so the timeout falls
    // at 1 s + 30 s = 31000 ms.
    ShadowSpeechRecognizer engine = transcribe(new byte[16000], true);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30999));
    assertEquals(List.of(), resolved);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of(""), resolved);

    // After the timeout resolved, later callbacks change nothing: no second resolve and no reject.
    engine.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
    engine.triggerOnSegmentResults(segment("late"));
    engine.triggerOnEndOfSegmentedSession();
    idle();
    assertEquals(List.of(""), resolved);
    assertEquals(List.of(), rejected);
  }
}
