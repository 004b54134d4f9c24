/*
 * Checks the e-mail and password rules from tables in which each row pairs an input with its
 * expected verdict. The input itself is the assertion message, so a failing row names itself.
 */
package com.dranerel.garudaindonesiaairlines.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The e-mail and password rules of the registration and profile forms. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

	@Test
	public void emailAndPasswordRules() {
		Object[][] emails = { { "budi.santoso+ga@mail.example.co", true }, { "budi@mail", false },
				{ "budi..s@mail.example", false }, { "budi@mail.c0m", false }, { "budi mail@example.org", false },
				{ null, false } };
		for (Object[] c : emails) {
			// String.valueOf lets the null row give the message "null" instead of throwing.
			assertEquals(String.valueOf(c[0]), c[1], EmailValidator.isValid((String) c[0]));
		}
		// By these rows, a password fails with only lowercase letters and a digit, or with
		// capitals but no digit or symbol, and null fails both checks.
		Object[][] passwords = { { "Secret1", true }, { "Secret!", true }, { "secret1", false }, { "Secrets", false },
				{ null, false } };
		for (Object[] c : passwords) {
			assertEquals(String.valueOf(c[0]), c[1], PasswordValidator.validatePassword((String) c[0]));
		}
	}
}
