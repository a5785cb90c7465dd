package ch.renrorex.grouper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The group a case was classified into (single label) or its groups (multilabel), with the path
 * of decisions that led there.
 */
public class GrouperResult {
	/** The group that the Batchgrouper maps to TARDOC: cases in it are not paid by flat rates. */
	private static final String NOT_REIMBURSED_BY_FLATRATES = "NO.ambP";

	/** Null for a multilabel result. */
	public final String group;
	public final List<String> groups;
	public final List<GrouperDecision> decisionPath;
	public final Map<String, Set<String>> explanation;

	public GrouperResult(String group, List<GrouperDecision> decisionPath, Map<String, Set<String>> explanation) {
		this.group = group;
		this.groups = Collections.singletonList(group);
		this.decisionPath = decisionPath;
		this.explanation = explanation;
	}

	public GrouperResult(List<String> groups, List<GrouperDecision> decisionPath, Map<String, Set<String>> explanation) {
		this.group = null;
		this.groups = groups;
		this.decisionPath = decisionPath;
		this.explanation = explanation;
	}

	public boolean isReimbursedByFlatrates() {
		return !NOT_REIMBURSED_BY_FLATRATES.equals(group);
	}
}
