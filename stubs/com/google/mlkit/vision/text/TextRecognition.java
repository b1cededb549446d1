// Stand-in for ML Kit's TextRecognition, which no registry reached here serves.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;

public class TextRecognition {

    /**
     * The options are ignored; ML Kit builds its recognizer from them.
     */
    public static TextRecognizer getClient(KoreanTextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
