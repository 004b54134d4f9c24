package com.dranerel.garudaindonesiaairlines.validator;

import java.util.regex.Pattern;

/**
 * Password complexity as the registration screen words it: "capital letters, number, and/or
 * special character", i.e. at least one capital letter plus at least one digit or character that
 * is not a letter or digit. Length and white space are checked by the caller.
 */
public class PasswordValidator {

	private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Z])(?=.*[^A-Za-z]).*$");

	public static boolean validatePassword(String password) {
		return password != null && PASSWORD_PATTERN.matcher(password).matches();
	}
}
