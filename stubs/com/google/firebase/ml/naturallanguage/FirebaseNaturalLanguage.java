// Replacement of Firebase ML natural language (same names), built on the optimaize language-detector.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;

public final class FirebaseNaturalLanguage {
    private static final FirebaseNaturalLanguage INSTANCE = new FirebaseNaturalLanguage();
    private final FirebaseLanguageIdentification languageIdentification = new FirebaseLanguageIdentification();

    private FirebaseNaturalLanguage() {
    }

    /**
     * Needs no initialized FirebaseApp, unlike the library.
     */
    public static FirebaseNaturalLanguage getInstance() {
        return INSTANCE;
    }

    public FirebaseLanguageIdentification getLanguageIdentification() {
        return languageIdentification;
    }
}
