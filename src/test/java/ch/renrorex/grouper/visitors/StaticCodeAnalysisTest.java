/*
 * Parses Medcodelogic and runs StaticCodeAnalysis over the tree, with one table T and the
 * PatientCase variable definitions. Only the error types are compared. A valid expression using
 * most constructs must give no errors, and each faulty expression must give exactly one error of
 * its expected type.
 */
package ch.renrorex.grouper.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.interpreter.Table;
import ch.renrorex.grouper.parser.Medcodelogic;
import ch.renrorex.grouper.parser.MedcodelogicActions;
import ch.renrorex.grouper.visitors.MedcodeLogicError.MCLError;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StaticCodeAnalysisTest {

	private static List<MCLError> check(String logic) throws Exception {
		StaticCodeAnalysis checker = new StaticCodeAnalysis();
		// The tables and variable definitions are set before accept walks the tree.
		checker.setTables(Map.of("T", new Table("T", "services", Set.of("AA.00.0010"))));
		checker.setVariableDefinitions(PatientCase.VARIABLE_DEFINITIONS);
		Medcodelogic.parse(logic, new MedcodelogicActions()).accept(checker);
		return checker.getErrors().stream().map(error -> error.type).collect(Collectors.toList());
	}

	@Test
	void validLogicHasNoErrors() throws Exception {
		// This expression covers where, used, dotted attributes, arithmetic, dates, tables and
		// lists, none of which should raise an error.
		assertEquals(List.of(), check("not(diagnoses in list (A*) where (rank = 1 and not(used))) or diagnosis = \"A01\""
				+ " and max(tarpos.amount) >= age_years * 2 and entry_date < today and services not in table (T)"
				+ " and empty(dates(services where (side = \"L\" and date > date(\"20240101\")))) and sex in list (M)"));
	}

	@Test
	void eachKindOfErrorIsReported() throws Exception {
		// A name inside where that is not a sub-attribute is looked up as a variable, so nonsense
		// is an unknown variable. A number compared with a string, a date compared with a number
		// and a list match on a number are type mismatches.
		Map<String, MCLError> errors = Map.ofEntries(
				Map.entry("weight > 3", MCLError.UNKNOWN_VARIABLE),
				Map.entry("diagnoses where (nonsense)", MCLError.UNKNOWN_VARIABLE),
				Map.entry("services in table (T, X)", MCLError.UNKNOWN_TABLE),
				Map.entry("diagnoses.amount in list (A)", MCLError.UNKNOWN_SUB_ATTRIBUTE),
				Map.entry("diagnoses where (amount > 1)", MCLError.UNKNOWN_SUB_ATTRIBUTE),
				Map.entry("max(age_years) > 1", MCLError.WRONG_PARAMETERS),
				Map.entry("not(sex = \"M\", sex = \"W\")", MCLError.WRONG_PARAMETERS),
				Map.entry("age_years and sex = \"M\"", MCLError.TYPE_MISMATCH),
				Map.entry("sex + 1 > 2", MCLError.TYPE_MISMATCH),
				Map.entry("sex < \"M\"", MCLError.TYPE_MISMATCH),
				Map.entry("age_years = \"45\"", MCLError.TYPE_MISMATCH),
				Map.entry("entry_date > 3", MCLError.TYPE_MISMATCH),
				Map.entry("age_years in list (45)", MCLError.TYPE_MISMATCH),
				Map.entry("empty(diagnoses where (age_years))", MCLError.TYPE_MISMATCH));
		// Each expression is checked on its own against a one-element list, so an extra error
		// fails the test, and the unspecified order of the map does not matter.
		for (Map.Entry<String, MCLError> entry : errors.entrySet()) {
			assertEquals(List.of(entry.getValue()), check(entry.getKey()), entry.getKey());
		}
	}
}
