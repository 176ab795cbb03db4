/*
 * Turns Chinese text into pinyin with pinyin4j, in three forms: full lowercase pinyin without
 * tones, first letters only, or every first-letter combination that polyphonic characters allow.
 * getPinyinCombinations gets each character's readings through getCharPinyin and expands them with
 * cartesianProduct. The other methods work character by character on their own. Only characters
 * from U+4E00 to U+9FA5 are converted; the others are copied or replaced, depending on the method.
 */
package com.jalvirix.common.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 汉字库
 */
public class PinyinUtil {

    /**
     * 获取汉字string的所有拼音组合
     * 
     * @param str
     *            汉字字符串列表
     */
    public static List<Set<String>> toPolyphoneSets(List<String> str) {
        List<Set<String>> li = new ArrayList<Set<String>>();
        for (int i = 0; i < str.size(); i++) {
            // Builds one set per input string, in the same order as the list.
            li.add(getPinyinCombinations(str.get(i).toString()));
        }
        return li;
    }

    /**
     * 获取汉字字符串的所有拼音组合
     * 
     * @param hanzi
     *            汉字
     */
    public static Set<String> getPinyinCombinations(String hanzi) {
        // 将汉字转整char数组
        char[] chars = hanzi.toCharArray();
        // 声明存储每个汉字音标的二维数组
        String[][] charHanyuPinyin = new String[hanzi.length()][];
        // 遍历获取char数组中每个汉字的音标
        for (int i = 0; i < chars.length; i++) {
           char str = chars[i]; // 获取单个汉字
            // 判断输入的汉字是否是符合匹配的utf8
            if (String.valueOf(str).matches("[\\u4E00-\\u9FA5]+")) {
                // 获取指定汉字的所有的拼音
                String[] tmp = getCharPinyin(str);
                // 获取所有拼音的首字母
                charHanyuPinyin[i] = new String[tmp.length];
                for (int m = 0; m < tmp.length; m++) {
                    // Keeps just the first letter of each reading, so readings that share an
                    // initial produce duplicates, which the final HashSet removes.
                    charHanyuPinyin[i][m] = tmp[m].substring(0, 1);
                }
            } else if ((str >= 'A' && str <= 'Z') || (str >= 'a' && str <= 'z') || (str >= '0' && str <= '9')
                    || (str == '*')) {
                charHanyuPinyin[i] = new String[] { String.valueOf(chars[i]) };
            } else {
                // Any other character becomes the fixed marker string, so that marker appears
                // inside every combination for this input.
                charHanyuPinyin[i] = new String[] { "null!" };
            }
        }
        // 获取所有的拼音组合
        String[] s = cartesianProduct(charHanyuPinyin);
        // 将所有的拼音组合存放到set集合
        return new HashSet<String>(Arrays.asList(s));
    }

    /**
     * 获取汉字string转换为汉语拼音的全拼，默认小写
     */
    @SuppressLint("DefaultLocale")
    public static String getPinyin(String s) {
        // 将汉字转整char数组
        char[] chars = s.toCharArray();
        String[] temp = new String[chars.length];
        HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
        // 设置将汉字转换成小写拼音
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // 设置将士转换成无声调拼音搜索方便
        outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // 设置ü用v表示
        outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        String pinyin = "";
        try {
            // 遍历判断每个是否是汉字
            for (char ser : chars) {
                // 判断字符是否是符合条件的Utf8编码
                if (Character.toString(ser).matches("[\\u4E00-\\u9FA5]+")) {
                    // 开始转换汉字
                    pinyin += PinyinHelper.toHanyuPinyinStringArray(ser, outputFormat)[0];
                } else {
                    pinyin += Character.toString(ser);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // 出错时返回已转换的部分
            Log.e("getPinYin error.", e.toString());
        }
        return pinyin;
    }

    /**
     * 获取指定汉字的所有拼音
     * 
     * @param hanzi
     * @return 拼音数组，出错时为null
     */
    public static String[] getCharPinyin(char hanzi) {
        String[] pinyins = null;
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            // 判断是否是可匹配的汉字
            if (Character.toString(hanzi).matches("[\\u4E00-\\u9FA5]+")) {
                // Gives all readings in lowercase without tones, with ü written as v. Non-Chinese
                // input gets a one-element array holding the character itself, and pinyins stays
                // null if the format is rejected.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(hanzi, format);
            } else {
                pinyins = new String[] { String.valueOf(hanzi) };
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            Log.e("getPinYin error.", e.toString());
        }
        return pinyins;
    }

    /**
     * 获取汉子string转换为汉语拼音首字母
     */
    public static String getHeadLetters(String str) {
        String convert = "";
        for (int j = 0; j < str.length(); j++) {
            char word = str.charAt(j);
            // PinyinHelper.toHanyuPinyinStringArray将一个汉字转换为拼音，返回字符串数组，支持多音字，
            // 拼音与音调连在一起，如果字符非汉字，返回null
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (pinyinArray != null) {
                // 如果是汉字则转换拼音，并取第一个字符
                convert += pinyinArray[0].charAt(0);
            } else {
                // 如果不是汉字则直接拼接
                convert += word;
            }
        }
        return convert;
    }

    /**
     * 将字符串按默认编码的字节转换为十六进制字符串
     */
    public static String toHexString(String chines) {
        String hexString = "";
        StringBuffer sb = new StringBuffer();
        // getBytes() uses the platform default charset, so the output depends on it. Bytes are
        // printed without zero padding: 0x0A becomes "a" while 0xE4 becomes "e4".
        byte[] by = chines.getBytes();
        for (int i = 0; i < by.length; i++) {
            sb.append(Integer.toHexString(by[i] & 0xff));
        }
        hexString = sb.toString();
        return hexString;
    }

    /**
     * 多个字符串数组的排列组合
     * 
     * @param arrays
     * @return 所有组合
     */
    private static String[] cartesianProduct(String[][] arrays) {
        // count is the number of combinations, the product of all array lengths. An empty inner
        // array makes it 0 and the result empty, while no arrays at all give 1.
        int count = 1;
        for (int i = 0; i < arrays.length; i++) {
            count *= arrays[i].length;
        }
        String[] combination = new String[count];
        for (int i = 0; i < count; i++) {
            String tmpStr = "";
            int days = 1;
            for (int j = 0; j < arrays.length; j++) {
                days *= arrays[j].length;
                // Reads index i as a mixed-radix number, with the first array as the most
                // significant digit. For [[a,b],[x,y,z]], count is 6. For i = 4, j = 0 gives days
                // 2 and 4/3 % 2 = 1, so b; j = 1 gives days 6 and 4/1 % 3 = 1, so y; the result is
                // "by".
                tmpStr += arrays[j][(i / (count / days)) % arrays[j].length];
            }
            combination[i] = tmpStr;
        }
        return combination;
    }

}
