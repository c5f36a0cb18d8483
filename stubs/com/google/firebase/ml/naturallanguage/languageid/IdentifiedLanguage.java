// Replacement of the Firebase ML language id result (same names): a language code and its confidence.
package com.google.firebase.ml.naturallanguage.languageid;

public final class IdentifiedLanguage {
    private final String languageCode;
    private final float confidence;

    public IdentifiedLanguage(String languageCode, float confidence) {
        this.languageCode = languageCode;
        this.confidence = confidence;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public float getConfidence() {
        return confidence;
    }
}
