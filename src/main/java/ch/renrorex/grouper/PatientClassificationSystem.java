package ch.renrorex.grouper;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.interpreter.PcsNode;
import ch.renrorex.grouper.interpreter.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A patient classification system: a tree of nodes from the start node, the tables and the
 * variables its logic uses. ClassificationSystemReader fills it and then marks it ready, after
 * which the node logic cannot change.
 */
public class PatientClassificationSystem {

	String version;
	String id;
	String name;
	Integer applicationYear;
	Integer dataYear;
	boolean multilabel;
	String description;
	String classVariableName;
	String grouperHash;
	PcsNode startNode;
	boolean ready;
	private final Map<String, Table> tableMap = new LinkedHashMap<>();
	private final Map<String, Expression.ExpressionType> variables = new LinkedHashMap<>();

	public String getVersion() {
		return version;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getApplicationYear() {
		return applicationYear;
	}

	public Integer getDataYear() {
		return dataYear;
	}

	public boolean isMultilabel() {
		return multilabel;
	}

	public String getDescription() {
		return description;
	}

	public String getClassVariableName() {
		return classVariableName;
	}

	public String getGrouperHash() {
		return grouperHash;
	}

	public PcsNode getStartNode() {
		return startNode;
	}

	/** Tables in the order they were read. */
	public Collection<Table> getTables() {
		return tableMap.values();
	}

	public Map<String, Table> getTableMap() {
		return tableMap;
	}

	/** Variables by name, in the order they were added. */
	public Map<String, Expression.ExpressionType> getVariables() {
		return variables;
	}

	public void addVariable(String name, Expression.ExpressionType type) {
		variables.put(name, type);
	}

	/**
	 * @return the chapter entry node with this chapter code anywhere in the tree, or null
	 */
	public PcsNode getChapterNodeByCode(String chapterCode) {
		return findChapterNode(startNode, chapterCode);
	}

	private static PcsNode findChapterNode(PcsNode node, String chapterCode) {
		if (node.isChapterEntry() && chapterCode.equals(node.getChapterCode())) {
			return node;
		}
		for (PcsNode child : node.getChildren()) {
			PcsNode found = findChapterNode(child, chapterCode);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** True once every node is prepared; node logic is frozen from then on. */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Checks the whole tree, the logic of every node included.
	 * @return the errors found, empty for a valid system
	 */
	public List<PCSError> check() {
		List<PCSError> errors = new ArrayList<>();
		startNode.check(errors);
		return errors;
	}

	/**
	 * Classifies the case and sets its grouper result.
	 */
	public void evaluate(PatientCase pc) {
		evaluate(pc, null);
	}

	/**
	 * @param nodeResults null to ignore, or a map to be filled with the case ids that reached each node
	 */
	public void evaluate(PatientCase pc, Map<String, Set<String>> nodeResults) {
		if (multilabel) {
			// the leaves reached append their groups to this empty result
			pc.setGrouperResult(new GrouperResult(new ArrayList<>(), null, null));
		}
		startNode.evaluate(pc, new ArrayList<>(), null, nodeResults);
	}

	/**
	 * Trims and lower-cases a variable name; with mapAliases, also maps the aliases the case
	 * encoder accepts onto the names the case parser knows, e.g. "Age" gives "age_years".
	 */
	public static String normalizedVariableName(String name, boolean mapAliases) {
		if (name == null) {
			return null;
		}
		String normalized = name.trim().toLowerCase();
		if (!mapAliases) {
			return normalized;
		}
		switch (normalized) {
			case "case_number":
			case "key":
				return "id";
			case "age":
				return "age_years";
			case "adm_date":
				return "entry_date";
			case "diagnosis":
				return "main_diagnosis";
			default:
				return normalized;
		}
	}
}
