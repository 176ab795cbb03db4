/*
 * Checks identity numbers in the 15- and 18-character format of Chinese resident ID cards.
 * validate runs the checks in a fixed order: length, digits, conversion of 15 digits to 18, area
 * code, birth date and check character. It stops at the first failure and leaves that failure's
 * message for getErrorMessage. computeCheckCode writes into the shared digits array, so one
 * instance should not be used by several threads at once.
 */
package com.jalvirix.common.utils;

import java.util.HashMap;

public class IdCardValidator {

	/**
	 * Scratch space that computeCheckCode fills with the first 17 digits; only indices 0 to 16 are
	 * used.
	 */
	private int[] digits = new int[18]; // 个位数字（0-9）
	/**
	 * The weighted sum of the 17 digits modulo 11 indexes checkChars. The value 10 at index 2 is
	 * written as "X".
	 */
	final int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; // 加权因子
	final int[] checkChars = {1, 0, 10, 9, 8, 7, 6, 5, 4, 3, 2};//检验码

	private static String[] areaCodes = { "11", "12", "13", "14", "15", "21",
			"22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42",
			"43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62",
			"63", "64", "65", "71", "81", "82", "91" };

	private static HashMap<String, Integer> monthDays;

	private static HashMap<String, String> areaCodeMap;

	static {
		monthDays = new HashMap<String, Integer>();
		monthDays.put("01", 31);
		// February maps to null, which tells isValidBirthDate to apply the leap-year rule.
		monthDays.put("02", null);
		monthDays.put("03", 31);
		monthDays.put("04", 30);
		monthDays.put("05", 31);
		monthDays.put("06", 30);
		monthDays.put("07", 31);
		monthDays.put("08", 31);
		monthDays.put("09", 30);
		monthDays.put("10", 31);
		monthDays.put("11", 30);
		monthDays.put("12", 31);
		areaCodeMap = new HashMap<String, String>();
		for (String areaCode : areaCodes) {
			// Only the keys matter: the map acts as a set of accepted two-digit prefixes.
			areaCodeMap.put(areaCode, null);
		}
	}

	/**
	 * 检验身份证号的长度
	 * 
	 * @param idCard
	 * @return
	 */
	public boolean hasValidLength(String idCard) {

		boolean isValid = false;
		int length = idCard.length();

		if ((length != 15 && length != 18)) {
			isValid = false;
			errorMessage = "错误：输入的身份证号不是15位和18位的";
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 检验身份证号首两位是否与行政区划代码相符
	 * 
	 * @param idCard
	 * @return
	 */
	public boolean isValidAreaCode(String idCard) {

		boolean isValid = false;
		String areaCode = idCard.substring(0, 2);

		if (areaCodeMap.containsKey(areaCode)) {
			isValid = true;
		} else {
			isValid = false;
			errorMessage = "错误：输入的身份证号的地区码(1-2位)[\"+areaCode+\"]不符合中国行政区划分代码规定(GB/T2260-1999)";
		}
		return isValid;
	}

	/**
	 * 检验身份证号中日期的日与月是否合理
	 * 
	 * @param idCard
	 * @return
	 */
	public boolean isValidBirthDate(String idCard) {

		boolean isValid = false;
		// Characters 6-10, 10-12 and 12-14 hold the year, month and day of the 18-character form.
		// A 15-digit number must therefore be converted first, as validate does.
		String monthCode = idCard.substring(10, 12);
		boolean isEighteenCode = false;
		if (18 == idCard.length()) {
			isEighteenCode = true;
		}
		if (!monthDays.containsKey(monthCode)) {
			isValid = false;
			errorMessage = "错误：输入的身份证号\"+(isEighteenCode?\"(11-12位)\":\"(9-10位)\")+\"不存在[\"+month+\"]月份,不符合要求(GB/T7408)";
		} else {
			isValid = true;
			String dayCode = idCard.substring(12, 14);
			Integer days = monthDays.get(monthCode);
			Integer year = Integer.valueOf(idCard.substring(6, 10));
			if (days != null) {// 非2月份：日的取值范围是1到该月天数
				if (Integer.valueOf(dayCode) > days
						|| Integer.valueOf(dayCode) < 1) {
					isValid = false;
					errorMessage = "错误：输入的身份证号\"+(isEighteenCode?\"(13-14位)\":\"(11-13位)\")+\"[\"+dayCode+\"]号不符合小月1-30天大月1-31天的规定(GB/T7408)";
				}
			} else {// 2月份要求月日的取值范围是：1-28或1-29(闰年)
				// Gregorian leap rule: 2000 allows day 29 and 1900 does not.
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {// 闰年的情况
					if (Integer.valueOf(dayCode) > 29
							|| Integer.valueOf(dayCode) < 1) {
						isValid = false;
						errorMessage = "错误：输入的身份证号\"+(isEighteenCode?\"(13-14位)\":\"(11-13位)\")+\"[\"+dayCode+\"]号在\"+year+\"闰年的情况下未符合1-29号的规定(GB/T7408)";
					}
				} else {// 平年的情况
					if (Integer.valueOf(dayCode) > 28
							|| Integer.valueOf(dayCode) < 1) {
						isValid = false;
						errorMessage = "错误：输入的身份证号\"+(isEighteenCode?\"(13-14位)\":\"(11-13位)\")+\"[\"+dayCode+\"]号在\"+year+\"平年的情况下未符合1-28号的规定(GB/T7408)";
					}
				}
			}
		}
		return isValid;
	}

	/** 检验身份证号码中是否为全十进制数字 */
	public boolean isAllDigits(String idCard) {

		boolean isValid = false;
		String needVerifyCode = "";
		if (idCard.length() == 15) {
			needVerifyCode = idCard.substring(0, 15);
		} else if (idCard.length() == 18) {
			// For 18 characters the last one is left out because it may be the letter X.
			needVerifyCode = idCard.substring(0, 17);
		}

		char[] codeChars = needVerifyCode.toCharArray();
		for (int i = 0; i < codeChars.length; i++) {
			if (codeChars[i] < '0' || codeChars[i] > '9') {
				isValid = false;
				// The message holds only the 1-based position of the first non-digit, for example
				// "3" for "11A...".
				errorMessage = "" + (i + 1) + "";
				return isValid;
			}
		}
		isValid = true;
		return isValid;
	}

	/** 存放错误信息 */
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	/** 检验身份证号是否合法 */
	public boolean validate(String idCard) {
		
		boolean isValid = false;
		// Cleared first, so a number that passes leaves an empty message and no earlier failure
		// remains.
		errorMessage = "";
		if (!hasValidLength(idCard)) {
			return false;
		}

		if (!isAllDigits(idCard)) {
			return false;
		}

		if (idCard.length() == 15) {
			idCard = convertToEighteen(idCard);
		}

		isValid = isValidAreaCode(idCard);
		if (!isValid) {
			return false;
		}

		isValid = isValidBirthDate(idCard);
		if (!isValid) {
			return false;
		}

		isValid = isValidCheckCode(idCard);
		if (!isValid) {
			return false;
		}

		return true;
	}

	/** 检验18位身份证的校验码是否正确 */
	public boolean isValidCheckCode(String idCard) {

		boolean isValid = false;
		String verifyCode = idCard.substring(17, 18);

		if ("".equals(verifyCode)) {
			idCard = idCard.replaceAll("", "");
			verifyCode = "";
		}
		// The check is a string comparison, so a lowercase x does not match the computed "X".
		if (verifyCode.equals(computeCheckCode(idCard))) {
			isValid = true;
		} else {
			isValid = false;
			errorMessage = "";
		}
		return isValid;
	}

	/**
	 * 计算18位身份证号码的校验码
	 * 
	 * @param idCard
	 *            身份证号
	 * @return 校验位数字
	 */
	public String computeCheckCode(String idCard) {

		String verifyCode = null;
		int checkCode = 0;
		if(idCard.length() == 18){
			// An 18-character input drops its own check character, so the sum covers exactly 17
			// digits.
			idCard = idCard.substring(0, 17);
		}
		if(idCard.length() == 17){
			for (int i = 0; i < 17; i++) {
				String bit = idCard.substring(i, i + 1);
	
				digits[i] = Integer.parseInt(bit);
			}
			int mods = 0;
			for (int i = 0; i < 17; i++) {
				mods += weights[i] * digits[i];
			}
			checkCode = mods % 11;
		}
		// For any other length checkCode stays 0. A sum modulo 11 of 0 gives "1", of 2 gives "X",
		// and of 3 gives checkChars[3], which is "9".
		if(checkCode == 2){
			verifyCode = "X";
		}else{
			verifyCode = String.valueOf(checkChars[checkCode]);
		}
		return verifyCode;
	}

	/** 将15位的身份证转成18位身份证 */
	public String convertToEighteen(String idCard) {

		// Inserts the century "19" after the six-digit area code to make 17 digits, then appends
		// the computed check character.
		String nineteen = idCard.substring(0, 6);
		nineteen = nineteen + "19";
		nineteen = nineteen + idCard.substring(6, 15);
		nineteen = nineteen + computeCheckCode(nineteen); // 最后一位
		
		return nineteen;
	}
}
