// Stand-in for ML Kit's Korean recognizer options, which no registry reached here serves.
package com.google.mlkit.vision.text.korean;

public class KoreanTextRecognizerOptions {

    public static class Builder {
        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions();
        }
    }
}
