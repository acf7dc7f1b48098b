/*
 * Converts single Chinese characters to pinyin through pinyin4j, using one shared output format
 * set to upper case without tone marks. Both isChinese and toPinyin go through toPinyinArray,
 * which turns a null result, an empty array and a rejected format into null, so "no reading" means
 * the same in both.
 */
package app.text.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of single Chinese characters, through pinyin4j.
 */
public class PinyinConverter {
    /**
     * Shared by every call; the static block below sets it up once, before any method can use it.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static boolean isChinese(char c) {
        return toPinyinArray(c) != null;
    }

    /** The first reading in upper case without tone; the character itself when it has none. */
    public static String toPinyin(char c) {
        String[] readings = toPinyinArray(c);
        // A character with several readings gives only its first one; a character with no reading,
        // such as 'A', comes back as "A".
        return readings != null ? readings[0] : String.valueOf(c);
    }

    private static String[] toPinyinArray(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings != null && readings.length > 0 ? readings : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
