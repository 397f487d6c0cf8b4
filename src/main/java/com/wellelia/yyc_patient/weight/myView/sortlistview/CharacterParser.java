/*
 * Turns each character of a string into a lowercase initial letter and appends the results in
 * order. Characters below 128 pass through unchanged. Characters listed in a small override table
 * come next. The rest are encoded as GBK and their two-byte code is looked up in a sorted table of
 * range starts. Anything that matches none of these is kept as it is.
 */
package com.wellelia.yyc_patient.weight.myView.sortlistview;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母: "张三" -> "zs"。
 * GB2312一级汉字(区位码16-55区)按拼音排序, 用各声母第一个字的编码作边界即可查出首字母;
 * 二级汉字和常见多音字姓氏查下面的小表; 其余字符原样保留。
 */
public class CharacterParser {

    // GBK(与GB2312相同)编码的边界, 与 LETTERS 一一对应, 最后一个是一级汉字的结束
    private static final int[] BOUNDARIES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
            0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    /**
     * There are 23 letters and 24 boundaries: letter i covers codes from BOUNDARIES[i] up to, but
     * not including, BOUNDARIES[i + 1].
     */
    private static final String LETTERS = "abcdefghjklmnopqrstwxyz";
    // 常见姓氏: 多音字按姓氏读音, 以及不在一级字库中的字
    private static final String SURNAME_TABLE = "单s解x仇q区o查z翟z闫y覃q缪m亓q邝k佘s晏y臧z窦d芮r邰t郗x";

    /**
     * A single shared instance is created eagerly when the class loads. It keeps no state between
     * calls apart from the charset.
     */
    private static CharacterParser characterParser = new CharacterParser();
    private Charset mCharset = Charset.forName("GBK");

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /**
     * @param strChinese 中文字符串
     * @return 每个汉字换成拼音首字母(小写)后的字符串
     */
    public String getSelling(String strChinese) {
        StringBuilder sbSelling = new StringBuilder();
        for (int i = 0; i < strChinese.length(); i++) {
            sbSelling.append(getFirstLetter(strChinese.charAt(i)));
        }
        return sbSelling.toString();
    }

    private char getFirstLetter(char c) {
        if (c < 128) {
            // ASCII passes through unchanged, so "A1" comes back as "A1".
            return c;
        }
        // The table alternates a character and its letter, so the letter is always at the index
        // right after the match. It is checked before the GBK ranges so its entries override the
        // range lookup.
        int intIndex = SURNAME_TABLE.indexOf(c);
        if (intIndex != -1) {
            return SURNAME_TABLE.charAt(intIndex + 1);
        }
        byte[] bytes = String.valueOf(c).getBytes(mCharset);
        // A character that does not encode to exactly two GBK bytes is returned unchanged.
        if (bytes.length != 2) {
            return c;
        }
        // Masking with 0xFF undoes the sign extension of Java's signed bytes before the high byte
        // is shifted and the low byte is added in.
        int intCode = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        for (int i = 0; i < LETTERS.length(); i++) {
            if (intCode >= BOUNDARIES[i] && intCode < BOUNDARIES[i + 1]) {
                return LETTERS.charAt(i);
            }
        }
        return c;
    }
}
