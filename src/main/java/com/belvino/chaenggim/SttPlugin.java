/*
 * Gives the web layer native helpers: WebView text zoom, Korean text reading from a base64 photo
 * with ML Kit, Korean speech output, opening another app or its store page, and on-device Korean
 * transcription of a recorded file on Android 13 and later. The text recognizer is made on first
 * use and kept. The speech engine and the single waiting speak call are shared by speak, say,
 * resolveSpeak and stopSpeak on the UI thread. Transcription runs on the main looper with one
 * recognizer and listener per session, replacing any earlier one, while a separate recognizer
 * fetches a missing Korean model.
 */
package com.belvino.chaenggim;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 온디바이스 음성→글자 + 문자 읽기(ML Kit) 함께 제공.
 * 안드로이드 13+ 기종에서는 녹음 파일을 음성 인식 서비스로 변환합니다.
 */
@CapacitorPlugin(name = "Stt")
public class SttPlugin extends Plugin {

    /**
     * Recognizer of the current transcription session; the session's close destroys it and sets it
     * to null.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Listener of the latest session, kept so a new transcription can end the previous one.
     */
    private RecognitionListener recognitionListener;
    private SpeechRecognizer modelDownloader;
    private TextRecognizer textRecognizer;
    private TextToSpeech tts;
    /**
     * Set only after the engine reports a successful start; until then speak builds a new engine.
     */
    private boolean ttsReady = false;
    /**
     * The speak call still waiting for its speech to end; at most one is held, and resolveSpeak
     * settles it.
     */
    private PluginCall speakCall;

    // --- 글자 크기 조절: 웹뷰 글자 배율(percent) 설정 ---
    @PluginMethod
    public void setTextZoom(final PluginCall call) {
        // Without percent the zoom falls back to 100.
        int pct = call.getInt("percent", 100);
        // WebView settings are changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                getBridge().getWebView().getSettings().setTextZoom(pct);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // --- 문자 읽기: 사진(base64) → 한글 글자 읽기 (온디바이스) ---
    @PluginMethod
    public void ocr(final PluginCall call) {
        String data = call.getString("data");
        if (data == null) { call.reject("\uc0ac\uc9c4 \ub370\uc774\ud130\uac00 \uc5c6\uc2b5\ub2c8\ub2e4"); return; }
        try {
            byte[] imageBytes = Base64.decode(data, Base64.DEFAULT);
            // decodeByteArray gives null when the bytes are no image, rejected just below;
            // malformed base64 throws and ends in the catch.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) { call.reject("\uc0ac\uc9c4\uc744 \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4"); return; }
            if (textRecognizer == null) {
                textRecognizer = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
            }
            // Rotation 0, so the bitmap is read as decoded.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            textRecognizer.process(image)
                .addOnSuccessListener(text -> {
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined by newlines in block order and the result trimmed, so a
                    // photo without text resolves with an empty string.
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            sb.append(line.getText()).append('\n');
                        }
                    }
                    JSObject r = new JSObject();
                    r.put("text", sb.toString().trim());
                    call.resolve(r);
                })
                .addOnFailureListener(e -> call.reject("\uae00\uc790 \uc77d\uae30 \uc624\ub958: " + e.getMessage()));
        } catch (Exception e) {
            call.reject("\uae00\uc790 \uc77d\uae30 \uc624\ub958: " + e.getMessage());
        }
    }

    // --- 문자 읽기: 한글 음성(TTS)으로 읽어주기 (길면 조각내서 이어 읽기 — 안드로이드는 글자수 제한 있음) ---
    private void resolveSpeak() {
        // The field is cleared before resolving, so each speak call resolves once whichever path
        // gets here first.
        PluginCall c = speakCall; speakCall = null;
        if (c != null) { JSObject r = new JSObject(); r.put("done", true); c.resolve(r); }
    }

    private void say(String text) {
        // The listener is set again on each say; only the utterance with id last resolves the
        // call, while an error on any chunk resolves it early.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { if ("last".equals(id)) resolveSpeak(); }
            @Override public void onError(String id) { resolveSpeak(); }
        });
        // Chunk size is the engine's input limit minus 10, but at least 200; with a 4000 limit,
        // 9000 characters become chunks of 3990, 3990 and 1020.
        int max = TextToSpeech.getMaxSpeechInputLength() - 10;
        if (max < 200) max = 200;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += max) {
            parts.add(text.substring(i, Math.min(text.length(), i + max)));
        }
        // Empty text still speaks one space, so a last utterance finishes and the call is settled.
        if (parts.isEmpty()) parts.add(" ");
        for (int i = 0; i < parts.size(); i++) {
            String id = (i == parts.size() - 1) ? "last" : ("p" + i);
            // The first chunk flushes whatever was being spoken; the rest queue behind it.
            tts.speak(parts.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, id);
        }
    }

    @PluginMethod
    public void speak(final PluginCall call) {
        final String text = call.getString("text", "");
        getActivity().runOnUiThread(() -> {
            resolveSpeak(); // 이전 읽기 요청은 끝난 것으로 처리하고 새로 읽음
            speakCall = call;
            // A ready engine is reused; otherwise one is built and the text is spoken from its
            // start callback.
            if (tts != null && ttsReady) { say(text); return; }
            // An engine still starting, or one that failed to start, is shut down before it is replaced.
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(getContext(), status -> {
                // On success the engine is set to Korean at 0.95 speed, marked ready and given
                // this call's text; on failure the waiting call is rejected.
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.KOREAN);
                    tts.setSpeechRate(0.95f);
                    ttsReady = true;
                    say(text);
                } else {
                    PluginCall c = speakCall; speakCall = null;
                    if (c != null) c.reject("\uc774 \ud3f0\uc5d0\uc11c \uc77d\uc5b4\uc8fc\uae30 \uc74c\uc131\uc744 \uc4f8 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
                }
            });
        });
    }

    @PluginMethod
    public void stopSpeak(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Stopping also resolves the waiting speak call with done true before this call
            // resolves.
            if (tts != null) tts.stop();
            resolveSpeak();
            call.resolve();
        });
    }

    // --- 다른 앱 열기: 패키지명 받아 해당 앱 실행 (없으면 스토어 열기) ---
    @PluginMethod
    public void openApp(PluginCall call) {
        String pkg = call.getString("pkg");
        if (pkg == null) { call.reject("\uc571 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4"); return; }
        try {
            PackageManager pm = getContext().getPackageManager();
            // A null launch intent means the package has no launchable activity, so a market link
            // for the package is opened instead.
            Intent launch = pm.getLaunchIntentForPackage(pkg);
            boolean installed = (launch != null);
            if (!installed) {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            }
            // Needed to start an activity in a new task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(launch);
            JSObject r = new JSObject();
            // installed says only whether a launch intent was found, not whether the store page
            // opened.
            r.put("installed", installed);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("\uc571\uc744 \uc5f4\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4: " + e.getMessage());
        }
    }

    @PluginMethod
    public void transcribe(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("\ub179\uc74c \ud30c\uc77c \uacbd\ub85c\uac00 \uc5c6\uc2b5\ub2c8\ub2e4"); return; }
        // Below Android 13 the call is rejected with code OLD_ANDROID, since the audio-source
        // extras used below need that release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.reject("\uc548\ub4dc\ub85c\uc774\ub4dc 13 \uc774\uc0c1\uc5d0\uc11c\ub9cc \uae00\uc790 \ubcc0\ud658\uc774 \ub429\ub2c8\ub2e4", "OLD_ANDROID");
            return;
        }
        // SpeechRecognizer must be created and driven on the main thread, so the session starts
        // there.
        new Handler(Looper.getMainLooper()).post(() -> startRecognition(call, path));
    }

    private void startRecognition(PluginCall call, String path) {
        try {
            // Without an on-device recognizer the call is rejected with NO_ONDEVICE.
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                call.reject("\uc774 \ud3f0\uc740 \ud3f0 \uc548 \uc74c\uc131 \uc778\uc2dd\uc744 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4", "NO_ONDEVICE");
                return;
            }
            Uri uri = Uri.parse(path);
            // path is a URI string; only its path part is opened, read-only, and a failure to open
            // ends in the catch below.
            File f = new File(uri.getPath());
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);

            final StringBuilder sb = new StringBuilder();
            // Only one recognition session runs at a time. An earlier one still running ends as a
            // client error, so that its file is closed and its call settles.
            if (recognitionListener != null) recognitionListener.onError(SpeechRecognizer.ERROR_CLIENT);
            if (speechRecognizer != null) speechRecognizer.destroy();
            speechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());

            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
            // The recording is read as raw 16-bit PCM at 16 kHz, mono, so the file is expected in
            // that format.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pfd);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            // Segmented mode delivers text per segment through onSegmentResults and ends with
            // onEndOfSegmentedSession.
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);

            recognitionListener = new RecognitionListener() {
                // Lets ok and bad settle the call once, whichever callback arrives first.
                boolean fin = false;

                void add(Bundle b) {
                    // Only the top hypothesis of each result is kept, joined by single spaces;
                    // empty results add nothing.
                    ArrayList<String> a = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (a != null && !a.isEmpty() && a.get(0) != null && !a.get(0).isEmpty()) {
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(a.get(0));
                    }
                }

                void close() {
                    // Releases the file descriptor, ignoring close errors, and destroys the
                    // session's recognizer.
                    try { pfd.close(); } catch (Exception ignored) {}
                    if (speechRecognizer != null) { speechRecognizer.destroy(); speechRecognizer = null; }
                }

                void ok() {
                    if (fin) return;
                    fin = true;
                    close();
                    JSObject r = new JSObject();
                    r.put("text", sb.toString());
                    call.resolve(r);
                }

                void bad(String msg, String code) {
                    if (fin) return;
                    fin = true;
                    close();
                    call.reject(msg, code);
                }

                @Override public void onSegmentResults(Bundle results) { add(results); }
                @Override public void onEndOfSegmentedSession() { ok(); }
                // A non-segmented finish adds its result and resolves.
                @Override public void onResults(Bundle results) { add(results); ok(); }

                @Override
                public void onError(int error) {
                    // No match or a speech timeout counts as success, resolving with whatever text
                    // was gathered, possibly empty.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        ok();
                        return;
                    }
                    // A missing Korean model starts a download through a separate recognizer and
                    // still rejects with NO_LANG, so the user retries later. A failure to start
                    // the download is ignored. The recognizer of the previous download is destroyed
                    // when the next one is made.
                    if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                        try {
                            if (modelDownloader != null) modelDownloader.destroy();
                            modelDownloader = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                            modelDownloader.triggerModelDownload(intent);
                        } catch (Exception ignored) {}
                        bad("\ud55c\uad6d\uc5b4 \uc74c\uc131 \uc778\uc2dd \ud30c\uc77c\uc744 \ud3f0\uc5d0 \ub0b4\ub824\ubc1b\ub294 \uc911\uc785\ub2c8\ub2e4. \uba87 \ubd84 \ub4a4 '\uae00\uc790\ub85c \ubc14\uafb8\uae30'\ub97c \ub2e4\uc2dc \ub20c\ub7ec \uc8fc\uc138\uc694.", "NO_LANG");
                        return;
                    }
                    // Any other error rejects with code ERR_ and the error number, so error 7
                    // gives ERR_7.
                    bad("\uc74c\uc131 \uc778\uc2dd \uc624\ub958(" + error + ")", "ERR_" + error);
                }

                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            };
            speechRecognizer.setRecognitionListener(recognitionListener);
            speechRecognizer.startListening(intent);
        } catch (Exception e) {
            // Any exception while starting, such as a missing file, rejects the call.
            call.reject("\uc74c\uc131 \uc778\uc2dd\uc744 \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4: " + e.getMessage());
        }
    }
}
