package com.dranerel.garudaindonesiaairlines.validator;

import java.util.regex.Pattern;

/**
 * E-mail format check: a local part of letters, digits, '_', '-', '+' and single dots, an '@',
 * and a domain whose last label has at least two letters.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	public static boolean isValid(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
