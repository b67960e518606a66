/*
 * Converts a string to lowercase pinyin without tones. Each non-ASCII character that pinyin4j can
 * romanize is replaced by its first reading, and every other character is kept.
 */
package com.sysato.me.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    public static String toPinyin(String chinese) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = chinese.toCharArray();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < chars.length; i++) {
            // Characters above 128 go to pinyin4j, and a character with several readings uses only
            // the first. A character with no reading is appended unchanged.
            if (chars[i] > 128) {
                try {
                    String[] pyArrays = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);

                    if (pyArrays != null && pyArrays.length > 0) {
                        buffer.append(pyArrays[0]);
                    } else {
                        buffer.append(chars[i]);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                buffer.append(chars[i]);
            }
        }

        // This also lowercases ASCII letters that were copied through, so Li明 becomes liming.
        return buffer.toString().toLowerCase();
    }
}
