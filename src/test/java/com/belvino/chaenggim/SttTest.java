package com.belvino.chaenggim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class SttTest extends BridgeTestCase {

    @Test
    public void ocrReadsTheKoreanLinesInAPhoto() throws Exception {
        // photo.png comes from the test resources and is sent base64-encoded as "data". Reading it
        // needs the tesseract program with Korean data on the machine.
        byte[] photo = getClass().getResourceAsStream("/photo.png").readAllBytes();
        JSONObject answer = call("Stt", "ocr", "{\"data\":\"" + Base64.getEncoder().encodeToString(photo) + "\"}");
        // The expected text is two recognised lines joined by one newline; its content is written
        // as escapes.
        assertEquals("\uc57d \uba39\uc744 \uc2dc\uac04\n\ubb3c \ud55c \uc794 \ub9c8\uc2dc\uae30", answer.getJSONObject("data").getString("text"));
    }

    @Test
    public void ocrRejectsNoDataAndBytesThatAreNoImage() throws Exception {
        assertFalse(call("Stt", "ocr", "{}").getBoolean("success"));
        // By default Robolectric decodes any bytes into a bitmap. Turning that off makes bytes
        // that are no image fail to decode, so the plug-in must reject them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertFalse(call("Stt", "ocr", "{\"data\":\"bm90IGFuIGltYWdl\"}").getBoolean("success"));
    }

    private ShadowTextToSpeech engine() {
        // The plug-in's engine is taken to be the last TextToSpeech created.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speakReadsKoreanInPartsUnderTheEnginesLimitAndIsDoneWithTheLastPart() throws Exception {
        // Korean must be listed as available, or the shadow does not take it as the language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        String id = send("Stt", "speak", "{\"text\":\"" + "\uac00".repeat(9000) + "\"}");
        // The shadow never calls onInit itself, so nothing is spoken until the test reports that
        // the engine started.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        assertEquals(Locale.KOREAN, engine().getCurrentLanguage());
        // The 9000 characters are spoken as 3990 + 3990 + 1020 = 9000, each part under the
        // engine's input limit.
        assertEquals(List.of(3990, 3990, 1020), engine().getSpokenTextList().stream().map(String::length).collect(Collectors.toList()));
        // QUEUE_ADD queues each part behind the one before, instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        assertTrue(answer(id).getJSONObject("data").getBoolean("done"));
    }

    @Test
    public void speakRejectsWhenTheEngineFailsToStart() throws Exception {
        String id = send("Stt", "speak", "{\"text\":\"a\"}");
        // An engine that fails to start turns the waiting speak into a rejection.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        settle();
        assertFalse(answer(id).getBoolean("success"));
    }

    @Test
    public void stopSpeakStopsTheEngineAndTheWaitingSpeakIsDone() throws Exception {
        // onInit is never fired, so this speak is still waiting when stopSpeak arrives.
        String speak = send("Stt", "speak", "{\"text\":\"a\"}");
        assertTrue(call("Stt", "stopSpeak", "{}").getBoolean("success"));
        assertTrue(engine().isStopped());
        // Stopping resolves the waiting speak with done true instead of leaving it unanswered.
        assertTrue(answer(speak).getJSONObject("data").getBoolean("done"));
    }

    @Test
    public void openAppStartsAnInstalledAppAsItsOwnTask() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registers com.example.notes with a MAIN/LAUNCHER activity, so the package counts as
        // installed and has an entry point.
        packages.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(notes, launcher);
        assertTrue(call("Stt", "openApp", "{\"pkg\":\"com.example.notes\"}").getJSONObject("data").getBoolean("installed"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
        // FLAG_ACTIVITY_NEW_TASK must be set on the intent that starts the other app.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openAppOpensTheStorePageOfAMissingAppAndRejectsNoPackage() throws Exception {
        assertFalse(call("Stt", "openApp", "{\"pkg\":\"com.example.gone\"}").getJSONObject("data").getBoolean("installed"));
        assertEquals("market://details?id=com.example.gone", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(call("Stt", "openApp", "{}").getBoolean("success"));
    }

    private ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private String transcribe() throws Exception {
        // 3200 zero bytes are 1600 samples of 16-bit mono sound, 0.1 s at 16000 Hz. Each call
        // rewrites the same file in the cache folder.
        File recording = new File(activity.getCacheDir(), "recording.pcm");
        Files.write(recording.toPath(), new byte[3200]);
        return send("Stt", "transcribe", "{\"path\":\"" + recording + "\"}");
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        // One candidate under RESULTS_RECOGNITION, the form the plug-in reads from each segment.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    @Test
    public void transcribeJoinsWhatTheOnDeviceRecognizerHearsInEachSegment() throws Exception {
        String id = transcribe();
        Intent asked = recognizer().getLastRecognizerIntent();
        // The intent describes the file: Korean, 16-bit PCM, 16000 Hz, one channel, read as a
        // segmented session.
        assertEquals("ko-KR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, 0));
        assertEquals(16000, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
        assertEquals(1, asked.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 0));
        assertEquals(RecognizerIntent.EXTRA_AUDIO_SOURCE, asked.getStringExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
        recognizer().triggerOnSegmentResults(heard("\uc57d"));
        // An empty segment adds nothing, so the three segments give two words joined by one space,
        // not two.
        recognizer().triggerOnSegmentResults(heard(""));
        recognizer().triggerOnSegmentResults(heard("\uba39\uae30"));
        recognizer().triggerOnEndOfSegmentedSession();
        settle();
        assertEquals("\uc57d \uba39\uae30", answer(id).getJSONObject("data").getString("text"));
    }

    @Test
    public void transcribeAnswersNoMatchWithWhatWasHeardAndOtherErrorsAndAnEndedEarlierCallWithTheirCode() throws Exception {
        String id = transcribe();
        recognizer().triggerOnSegmentResults(heard("\uc57d"));
        // NO_MATCH after a heard segment resolves with the text so far, not with an error.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settle();
        assertEquals("\uc57d", answer(id).getJSONObject("data").getString("text"));

        id = transcribe();
        // LANGUAGE_UNAVAILABLE rejects with code NO_LANG and also triggers a download of the
        // recognition model.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        settle();
        assertEquals("NO_LANG", answer(id).getJSONObject("error").getString("code"));
        assertNotNull(recognizer().getLatestModelDownloadIntent());

        id = transcribe();
        // Starting a second transcription ends the first with ERR_ plus ERROR_CLIENT. Other errors
        // use the same form: ERROR_SERVER gives ERR_4.
        String second = transcribe();
        assertEquals("ERR_" + SpeechRecognizer.ERROR_CLIENT, answer(id).getJSONObject("error").getString("code"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER);
        settle();
        assertEquals("ERR_" + SpeechRecognizer.ERROR_SERVER, answer(second).getJSONObject("error").getString("code"));
    }

    @Test
    public void transcribeRejectsNoPathAMissingFileAndAPhoneWithoutOnDeviceRecognition() throws Exception {
        // With no path, or a path to no file, the call is rejected.
        assertFalse(call("Stt", "transcribe", "{}").getBoolean("success"));
        assertFalse(call("Stt", "transcribe", "{\"path\":\"/no/such.pcm\"}").getBoolean("success"));
        // The same missing path now gives NO_ONDEVICE, so the on-device check comes before the
        // file check.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertEquals("NO_ONDEVICE", call("Stt", "transcribe", "{\"path\":\"/no/such.pcm\"}").getJSONObject("error").getString("code"));
    }
}
