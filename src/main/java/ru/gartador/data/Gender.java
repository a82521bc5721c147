/*
 * Converts the three int gender codes to and from Web-API strings; all members are static and the
 * private constructor blocks instances.
 */
package ru.gartador.data;

import android.text.TextUtils;

/**
 * Пол человека
 */
public final class Gender {
	/**
	 * Пол неизвестен
	 */
	public static final int UNKNOWN = 0;
	/**
	 * Мужчина
	 */
	public static final int MALE = 1;
	/**
	 * Женщина
	 */
	public static final int FEMALE = 2;

	private Gender() {
	}

	/**
	 * Возвращает представление пола для использования в запросах к Web-API
	 */
	public static String getApiValue(int intGender) {
		// Unknown gives an empty string and any code besides 0, 1 or 2 gives null.
		switch (intGender) {
		case UNKNOWN:
			return "";
		case MALE:
			return "M";
		case FEMALE:
			return "F";
		default:
			return null;
		}
	}
	
	public static int parse(String apiGender) {
		// Null or empty means UNKNOWN; otherwise only m, M, f or F are accepted, and any other
		// text throws.
		if (TextUtils.isEmpty(apiGender)) {
			return UNKNOWN;
		} else if ("m".equals(apiGender) || "M".equals(apiGender)) {
			return MALE;
		} else if ("f".equals(apiGender) || "F".equals(apiGender)) {
			return FEMALE;
		} else {
			throw new IllegalArgumentException("Bad gender " + apiGender);
		}
	}
	
	public static String getApiValueEditProfile(int intGender) {
		switch (intGender) {
		case UNKNOWN:
			return "";
		case MALE:
			return "m";
		case FEMALE:
			return "w";
		default:
			return null;
		}
	}
}
