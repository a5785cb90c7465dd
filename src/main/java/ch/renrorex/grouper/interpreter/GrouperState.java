package ch.renrorex.grouper.interpreter;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.ast.Variable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of one evaluation of node logic for one patient case: the case, the used flags
 * collected so far, the element a where condition is evaluated for, and the value of the last
 * visited node.
 */
public class GrouperState {

	private final PatientCase patientCase;
	/** Per variable, the codes of the elements that an in list or in table selected */
	private final Map<String, Set<String>> usedFlags;
	/** The variable whose element a where condition is evaluated for, or null */
	private final String elementVariable;
	private final Object element;
	/** 1-based position of the element in its variable's list, null if unknown */
	private final Integer rank;
	private GrouperValue result;

	public GrouperState(PatientCase patientCase) {
		this(patientCase, new HashMap<>(), null, null, null);
	}

	private GrouperState(PatientCase patientCase, Map<String, Set<String>> usedFlags, String elementVariable, Object element, Integer rank) {
		this.patientCase = patientCase;
		this.usedFlags = usedFlags;
		this.elementVariable = elementVariable;
		this.element = element;
		this.rank = rank;
	}

	/**
	 * Returns a state for evaluating a where condition for one element; it shares the case and the
	 * used flags with this state.
	 */
	public GrouperState forElement(String variable, Object element, Integer rank) {
		return new GrouperState(patientCase, usedFlags, variable, element, rank);
	}

	public PatientCase getPatientCase() {
		return patientCase;
	}

	public Map<String, Set<String>> getUsedFlags() {
		return usedFlags;
	}

	/** Adds codes to the used flags of a variable (creating its entry even when there are none) */
	public void markUsed(String variable, Collection<String> codes) {
		usedFlags.computeIfAbsent(variable, v -> new HashSet<>()).addAll(codes);
	}

	public String getElementVariable() {
		return elementVariable;
	}

	public Object getElement() {
		return element;
	}

	public Integer getRank() {
		return rank;
	}

	/**
	 * @return true when a bare name means an attribute of the current where element
	 */
	public boolean isElementAttribute(String name) {
		Map<String, Variable> attributes = elementVariable == null ? null : Variable.subAttributes(elementVariable);
		return attributes != null && attributes.containsKey(name);
	}

	public GrouperValue getResult() {
		return result;
	}

	/** Sets and returns the value of the node just visited */
	public GrouperValue setResult(GrouperValue result) {
		this.result = result;
		return result;
	}
}
