// Replacement of the separator finder, built on emoji-java: the separators of a message are its emojis.
package com.text.util;

import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

public final class AudioSeparators {
    private AudioSeparators() {
    }

    /**
     * The distinct emojis of text, in order of first appearance, each quoted for use as a regex.
     */
    public static List<String> find(String text) {
        List<String> separators = new ArrayList<>();
        for (String emoji : new LinkedHashSet<>(EmojiParser.extractEmojis(text)))
            separators.add(Pattern.quote(emoji));
        return separators;
    }
}
