/*
 * Compiles Medcodelogic expressions into an Interpreter with two fixed tables and the PatientCase
 * variable definitions. It evaluates them against cases parsed from semicolon lines by a parser
 * given the header id;age_years;sex;diagnoses;tarpos;services;drugs. Each test asserts, one
 * expression at a time, whether the expression holds for a case. Together they cover boolean
 * operators, comparisons with missing values, arithmetic, list and table matching, where filters,
 * dotted attributes, builtins, comments, case-insensitive keywords and used flags.
 */
package ch.renrorex.grouper.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.parser.Medcodelogic;
import ch.renrorex.grouper.parser.MedcodelogicActions;
import ch.renrorex.grouper.pcparsers.DynamicPatientCaseParser;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InterpreterTest {

	/**
	 * Table T is declared for services but also holds B02, which lets diagnoses match it. U holds
	 * only C30, which none of the cases have.
	 */
	private static final Map<String, Table> TABLES = Map.of(
			"T", new Table("T", "services", Set.of("AA.00.0010", "B02")),
			"U", new Table("U", "diagnoses", Set.of("C30")));

	/** 45 year old man: diagnoses, tarpos, services with sides and dates, drugs (D2 without dose first) */
	private static final String MAN = "1;45;M;A01.1|B.02|A02;T1:1:001:50|T2:3:001:150|T3:1:002:500;"
			+ "AA.00.0010:L:20240301|BB.00.0020::20240302|CC00.0030:R;D2|D1:A:oral:2";

	/**
	 * Each call uses a new parser, and convertHeader has to run before parse so the fields map to
	 * these variables.
	 */
	static PatientCase patientCase(String line) throws Exception {
		DynamicPatientCaseParser parser = new DynamicPatientCaseParser();
		parser.convertHeader("id;age_years;sex;diagnoses;tarpos;services;drugs");
		return parser.parse(line);
	}

	/**
	 * The tables and variable definitions are set on the interpreter before any evaluation.
	 */
	static Interpreter compile(String logic) throws Exception {
		Interpreter interpreter = new Interpreter(Medcodelogic.parse(logic, new MedcodelogicActions()));
		interpreter.setTables(TABLES);
		interpreter.setVariableDefinitions(PatientCase.VARIABLE_DEFINITIONS);
		return interpreter;
	}

	/**
	 * Passing false evaluates without explaining, so no used flags are recorded.
	 */
	static boolean eval(String logic, PatientCase pc) throws Exception {
		return compile(logic).evaluateToBoolean(pc, false);
	}

	/**
	 * The logic string is the failure message, so a failing assertion names the expression that
	 * failed.
	 */
	private static void assertAll(PatientCase pc, boolean expected, String... logics) throws Exception {
		for (String logic : logics) {
			assertEquals(expected, eval(logic, pc), logic);
		}
	}

	@Test
	void andOrAndListsAsConditions() throws Exception {
		PatientCase pc = patientCase(MAN);
		assertAll(pc, true, "age_years > 40 and sex = \"M\"", "age_years < 10 or sex = \"M\"",
				"sex = \"W\" or diagnoses in list (A01*) and age_years = 45", "diagnoses in list (B02)");
		assertAll(pc, false, "age_years > 40 and sex = \"W\"", "age_years < 10 or sex = \"W\"",
				"(sex = \"W\" or diagnoses in list (A01*)) and age_years = 46", "diagnoses in list (Z99)");
	}

	@Test
	void comparisonsAreFalseWithAMissingSide() throws Exception {
		PatientCase pc = patientCase(MAN);
		// The singular diagnosis is the first one, A01.1, and id compares as the string "1".
		assertAll(pc, true, "age_years >= 45", "age_years <= 45.0", "age_years != 44", "sex != 'W'",
				"diagnosis = \"A01.1\"", "date(\"20240301\") < date(\"20240302\")", "id = \"1\"");
		assertAll(pc, false, "age_years < 45", "sex > \"A\"", "diagnosis = \"A011\"", "date(\"20240302\") <= date(\"20240301\")");

		// The age field is empty, so every comparison with age is false, even age_years =
		// age_years and age_years != 1.
		PatientCase unknownAge = patientCase("2;;W;A01;;;");
		assertAll(unknownAge, false, "age_years < 200", "age_years != 1", "age_years = age_years", "age_days > 0",
				"birth_date < today", "date(\"2024\") < today");
		// Once a birth date is set, comparisons with it work.
		unknownAge.setBirthDate(LocalDate.of(1990, 5, 1));
		assertTrue(eval("birth_date < today and birth_date >= date(\"19900501\")", unknownAge));
	}

	@Test
	void arithmeticTakesNumbersAndMissingGivesMissing() throws Exception {
		PatientCase pc = patientCase(MAN);
		// With age 45: 45 * 2 - 10 / 5 = 90 - 2 = 88, and (45 + 5) / 10 = 5.
		assertAll(pc, true, "age_years * 2 - 10 / 5 = 88", "(age_years + 5) / 10 = 5", "age_years - 50 < 0");
		// A missing age makes the arithmetic missing, so even age_years * 0 = 0 is false.
		assertAll(patientCase("2;;W;;;;"), false, "age_years + 1 > 0", "age_years * 0 = 0");
	}

	@Test
	void inListMatchesCleanedCodesWithWildcards() throws Exception {
		PatientCase pc = patientCase(MAN);
		// Matching ignores case, dots and spaces: a01.1 matches A01.1, A0*1 matches the cleaned
		// A011, and "b 02" matches B.02. "not in list" keeps the elements that do not match, so A*
		// leaves B.02, which counts as true. Chained lists narrow step by step, so A* and then *2
		// leaves A02.
		assertAll(pc, true, "diagnoses in list (a01.1)", "diagnoses in list (A0*1)", "diagnoses in list (\"b 02\")",
				"services in list (CC.00.0030)", "diagnosis in list (A*)", "sex in list (M)",
				"diagnoses not in list (A*)", "diagnoses in list (A*) in list (*2)", "services in list (*.*20)");
		// Without a wildcard, A01 does not match A01.1. Excluding A* and B* leaves nothing, and
		// the main diagnosis A01.1 matches A01*, so those lines are false.
		assertAll(pc, false, "diagnoses in list (A01)", "diagnoses in list (A0*2*1)", "diagnoses not in list (A*, B*)",
				"diagnosis not in list (A01*)", "empty(diagnoses not in list (B*))");
	}

	@Test
	void inTableMatchesCodesOrTheirCleanedForm() throws Exception {
		PatientCase pc = patientCase(MAN);
		// diagnoses in table (T) holds through B.02 matching T's B02, even though T is declared
		// for services. A list of tables matches when any one of them contains the code.
		assertAll(pc, true, "services in table (T)", "diagnoses in table (T)", "diagnoses in table (U, T)",
				"diagnoses not in table (T)", "services not in table (U)");
		// T holds AA.00.0010, so services in table (T) is not empty.
		assertAll(pc, false, "diagnoses in table (U)", "tarpos in table (T, U)", "empty(services in table (T))");
	}

	@Test
	void whereFiltersByTheElementsSubAttributes() throws Exception {
		PatientCase pc = patientCase(MAN);
		assertAll(pc, true, "tarpos where (tariff = \"001\" and amount > 100)", "services where (side = \"L\")",
				"services where (date = date(\"20240302\"))", "diagnoses where (rank = 2 and code = \"B.02\")",
				// rank is the position in the variable's whole list, not in the filtered one
				"diagnoses in list (A*) where (rank = 3)", "drugs where (dose = 2) and tarpos where (number = 3)",
				// a name that is no sub-attribute is a variable
				"diagnoses where (age_years = 45)");
		// No used flags are set on the case yet, so "used" is false for every element.
		assertAll(pc, false, "diagnoses where (side = \"L\")", "tarpos where (tariff = \"002\" and amount < 500)",
				"diagnoses in list (B*) where (rank = 1)", "diagnoses where (used)",
				// a missing dose (NaN) compares false
				"drugs where (rank = 1 and (dose = 2 or dose != 2))");

		// used: among the used flags the case holds from the logic evaluated before
		pc.setUsedFlags(Map.of("diagnoses", Set.of("A01.1")));
		assertAll(pc, true, "diagnoses where (used and rank = 1)", "diagnoses where (not(used) and code = \"B.02\")");
		assertAll(pc, false, "diagnoses where (used and code = \"B.02\")", "services where (used)");
	}

	@Test
	void dottedAttributesGiveTheElementsValues() throws Exception {
		PatientCase pc = patientCase(MAN);
		// The tarpos amounts are 50, 150 and 500, and the numbers are 1, 3 and 1. T3's tariff 002
		// is not in the list 001, so "not in list" is true, and the highest diagnosis rank is 3.
		assertAll(pc, true, "max(tarpos.amount) = 500", "min(tarpos.number) = 1", "services.side in list (R)",
				"tarpos.tariff not in list (001)", "max(diagnoses.rank) = 3");
		assertAll(pc, false, "services.side in list (B)", "max(tarpos.amount) > 500");
	}

	@Test
	void builtinsNotEmptyMaxMinDatesDate() throws Exception {
		PatientCase pc = patientCase(MAN);
		// max and min skip D2's missing dose, so both give 2. 500 - 50 = 450. CC00.0030 has no
		// date, so dates of the CC services are empty, and 2024-02-29 is a valid leap day.
		assertAll(pc, true, "not(sex = \"W\")", "not(tags)", "empty(drugs in list (X*))", "not(empty(tarpos))",
				"max(drugs.dose) = 2 and min(drugs.dose) = 2",
				"max(tarpos.amount) - min(tarpos.amount) = 450", "not(empty(dates(services)))",
				"empty(dates(services in list (CC*)))", "date(\"20240229\") > date(\"20240228\")");
		assertAll(pc, false, "not(diagnoses)", "empty(services)",
				"empty(dates(tarpos where (tariff = \"001\")) ) and date(\"x\") = date(\"x\")");
		// The case has no drugs, so max and min of the doses make comparisons false.
		assertAll(patientCase("2;;W;;;;"), false, "max(drugs.dose) > 0", "min(drugs.dose) < 1");
	}

	@Test
	void commentsAndCaseInsensitiveKeywords() throws Exception {
		PatientCase pc = patientCase(MAN);
		assertAll(pc, true, "# line comment\nage_years = 1 /* block\n comment */ OR NOT(Empty(diagnoses IN LIST (a*))) # end",
				"diagnoses Not In List (B*) WHERE (rank = 1) aNd sex = 'M' /**/");
	}

	@Test
	void evaluateToBooleanSetsUsedFlagsOnlyWhenExplaining() throws Exception {
		PatientCase pc = patientCase(MAN);
		// This logic is true for MAN and is evaluated with and without explaining.
		Interpreter interpreter = compile("diagnoses in list (A*) and (services not in table (T) or sex = \"M\") and age_years > 1");
		assertTrue(interpreter.evaluateToBoolean(pc, false));
		assertNull(pc.getUsedFlags());

		assertTrue(interpreter.evaluateToBoolean(pc, true));
		// Only elements that made a condition true are flagged. A* matches A01.1 and A02, and
		// AA.00.0010 is in T, which leaves the other two services. Comparisons on sex and age add
		// no entry.
		assertEquals(Map.of("diagnoses", Set.of("A01.1", "A02"), "services", Set.of("BB.00.0020", "CC00.0030")), pc.getUsedFlags());

		// a fresh evaluation starts without flags, so one compiled logic serves every case
		PatientCase other = patientCase("2;30;W;B02;;;");
		// B02 fails the first and-operand, so only diagnoses appear, with an empty set; the
		// services test is not reached.
		assertFalse(interpreter.evaluateToBoolean(other, true));
		assertEquals(Map.of("diagnoses", Set.of()), other.getUsedFlags());
	}
}
