package ch.renrorex.grouper;

import java.util.Map;
import java.util.Set;

/**
 * One node passed while grouping, with the used flags that explain why it was taken.
 */
public class GrouperDecision {
	public final String nodeId;
	public final String name;
	public final Map<String, Set<String>> explanation;

	public GrouperDecision(String nodeId, String name, Map<String, Set<String>> explanation) {
		this.nodeId = nodeId;
		this.name = name;
		this.explanation = explanation;
	}
}
