/*
 * Compiles a node logic condition once at construction and evaluates it on the session's case for
 * each tarpo: true returns the tarpo unchanged, false appends a delete entry carrying the rule's
 * description and returns null so the tarpo is dropped.
 */
package ch.renrorex.mapper.rules;

import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.interpreter.Interpreter;
import ch.renrorex.grouper.parser.Medcodelogic;
import ch.renrorex.grouper.parser.MedcodelogicActions;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the tarpo only if its condition, written in the node logic language, holds for the
 * session's case.
 */
public class OnlyIfRule extends TardocRule {

	private final Interpreter condition;

	/**
	 * A syntax error in the source surfaces here as ParseError, so a bad condition fails when the
	 * rule is built rather than in apply.
	 */
	public OnlyIfRule(String description, String conditionLogicSrc) throws ParseError {
		super(description);
		// compiled once; the interpreter keeps no state per case
		this.condition = new Interpreter(Medcodelogic.parse(conditionLogicSrc, new MedcodelogicActions()));
		// Given an empty table map, the condition is evaluated against the case variables with no
		// tables defined.
		this.condition.setTables(new HashMap<>());
		this.condition.setVariableDefinitions(PatientCase.VARIABLE_DEFINITIONS);
	}

	@Override
	public Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession) {
		if (condition.evaluateToBoolean(sessionPatientCase, false)) {
			return tarpo;
		}
		log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_DELETE, description, serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));
		return null;
	}
}
