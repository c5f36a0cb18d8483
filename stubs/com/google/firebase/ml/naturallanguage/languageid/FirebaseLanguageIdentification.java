// Replacement of Firebase ML language identification (same names), built on the optimaize
// language-detector: it runs on one worker thread and answers through a play-services Task.
package com.google.firebase.ml.naturallanguage.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseLanguageIdentification {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private static final TextObjectFactory TEXT_FACTORY = CommonTextObjectFactories.forDetectingShortCleanText();
    // Built on first use, on the one worker thread; reading all the profiles is slow.
    private static LanguageDetector detector;

    private static LanguageDetector getDetector() throws IOException {
        if (detector == null)
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        return detector;
    }

    /**
     * The likely languages of text, most likely first; "und" with confidence 1 when the text is
     * empty or no language is found.
     */
    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(final String text) {
        return Tasks.call(EXECUTOR, new Callable<List<IdentifiedLanguage>>() {
            @Override
            public List<IdentifiedLanguage> call() throws IOException {
                List<IdentifiedLanguage> languages = new ArrayList<>();
                if (!text.isEmpty()) {
                    // Every language the detector returns is kept. The library's default drops
                    // languages under 0.01 confidence.
                    for (DetectedLanguage language : getDetector().getProbabilities(TEXT_FACTORY.forText(text)))
                        languages.add(new IdentifiedLanguage(language.getLocale().getLanguage(), (float) language.getProbability()));
                }
                if (languages.isEmpty())
                    languages.add(new IdentifiedLanguage("und", 1f));
                return languages;
            }
        });
    }
}
