package com.sysato.me.f.text;

import java.util.ArrayList;

/**
 * Static helper that flattens tokenized input into one lower-case string.
 */
public class TextFlattener{
    public TextFlattener() {
    }

    // Joins the tokens in lower case: pinyin for tokens of type 2, the plain text for the rest.
    public static String toPlainText(String input) {
        ArrayList<PinyinEngine.PinyinToken> tokens = PinyinEngine.getInstance().tokenize(input);
        StringBuilder builder = new StringBuilder();
        // A null or empty token list yields an empty string.
        if(tokens != null && tokens.size() > 0) {
            for (PinyinEngine.PinyinToken token : tokens) {
                if(2 == token.type) {
                    builder.append(token.pinyin);
                } else {
                    builder.append(token.text);
                }
            }
        }

        // Lower-casing covers pinyin and plain text alike and uses the default locale.
        return builder.toString().toLowerCase();
    }
}
