/*
 * Builds a classification system with a surgical table and one node that uses it, then checks it,
 * groups two cases and inspects the decision explanation. A second, broken system shows the check
 * reporting a parse error and an unknown variable per node, in node order.
 */
package ch.renrorex.grouper.interpreter;

import static ch.renrorex.TestPcs.group;
import static ch.renrorex.TestPcs.leaf;
import static ch.renrorex.TestPcs.node;
import static ch.renrorex.TestPcs.pcs;
import static ch.renrorex.TestPcs.read;
import static ch.renrorex.TestPcs.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.PCSError;
import ch.renrorex.grouper.PatientClassificationSystem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;


class PcsNodeLogicTest {

	@Test
	void nodeLogicGroupsCasesAndExplainsTheDecision() throws Exception {
		PatientClassificationSystem pcs = read(pcs(false, 2026,
				table("surgical", "AA.00.0010"),
				node("surgery", 1, "services in table (surgical) and diagnoses in list (K40*) # hernia", leaf("S", 1)),
				leaf("OTHER", 2)));
		assertEquals(List.of(), pcs.check());

		PatientCase surgery = group(pcs, "1;50;M;I10|K40.9;;AA.00.0010|BB.00.0010");
		assertEquals("S", surgery.getGrouperResult().group);
		// Index 1 of the path is the surgery node, after root. Its explanation holds only the
		// elements that matched, so I10 and BB.00.0010 are absent.
		assertEquals(Map.of("services", Set.of("AA.00.0010"), "diagnoses", Set.of("K40.9")),
				surgery.getGrouperResult().decisionPath.get(1).explanation);
		// Without the surgical service the node is false, so the case falls through to OTHER.
		assertEquals("OTHER", group(pcs, "2;50;M;K40.9;;BB.00.0010").getGrouperResult().group);

		PatientClassificationSystem broken = read(pcs(false, 2026, "",
				node("a", 1, "age_years >", leaf("A", 1)), node("b", 2, "weight > 3", leaf("B", 1)), leaf("OTHER", 3)));
		List<PCSError> errors = broken.check();
		assertEquals(2, errors.size(), errors.toString());
		// "age_years >" ends at column 12, where an expression is expected.
		assertTrue(errors.get(0).message.contains("PARSE_ERROR: Parse logic error: line 1, column 12: expected 'expression'"), errors.toString());
		assertTrue(errors.get(1).message.contains("UNKNOWN_VARIABLE: Unknown variable: weight"), errors.toString());
	}
}
