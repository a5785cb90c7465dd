/*
 * Parses faulty Medcodelogic strings and compares the ParseError message, which names the line and
 * column, with the exact expected text. Each message says what was expected and what was found, or
 * names an unknown function, an unexpected token or an unterminated comment or string.
 */
package ch.renrorex.grouper.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MedcodelogicTest {

	private static void assertParseError(String logic, String message) {
		// The message is compared in full, and the logic string is the failure message so a
		// failing case names itself.
		ParseError error = assertThrows(ParseError.class, () -> Medcodelogic.parse(logic, new MedcodelogicActions()), logic);
		assertEquals(message, error.getMessage(), logic);
	}

	@Test
	void parseErrorsNameLineColumnAndTheLabelExpected() {
		// Line and column count from 1. The second line, two spaces plus (sex = "M", is 12
		// characters long, so the end of input is at column 13.
		assertParseError("age_years > 1 and\n  (sex = \"M\"", "line 2, column 13: expected 'rparen' but found end of input");
		assertParseError("age_years > 1 and foo(1)", "line 1, column 19: unknown function foo");
		// age_years takes columns 1 to 9, so the 5 after the space sits at column 11.
		assertParseError("age_years 5", "line 1, column 11: unexpected '5'");
		assertParseError("diagnoses in list ()", "line 1, column 20: expected 'code' but found ')'");
		assertParseError("services in table (T, 1)", "line 1, column 23: expected 'table' but found '1)'");
		assertParseError("sex = 'M' and or age_years", "line 1, column 15: expected 'expression' but found 'or'");
		assertParseError("diagnoses not list (A)", "line 1, column 15: expected 'in' but found 'list'");
		assertParseError("diagnoses where age_years", "line 1, column 17: expected 'lparen' but found 'age_years'");
		assertParseError("# only a comment\n/* and", "line 2, column 1: unterminated block_comment");
		assertParseError("sex = \"M", "line 1, column 7: unterminated string");
		assertParseError("", "line 1, column 1: expected 'expression' but found end of input");
	}
}
