/*
 * Builds a PatientClassificationSystem from JSON, read from a file or passed as an object.
 * readJSON first checks min_tarifmatcher_version, then copies the metadata fields, then fills the
 * tables and variables, then reads the node tree. readNode walks the tree depth-first, links each
 * child to its parent and adds every node to one flat list. Only after the whole tree exists is
 * prepare called on each node, and the system is then marked ready. A version or variable-type
 * problem ends the read with a ParseError, so no half-built system is returned.
 */
package ch.renrorex.grouper;

import ch.renrorex.VersionHelper;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.interpreter.PcsNode;
import ch.renrorex.grouper.interpreter.Table;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcs.JSONUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a patient classification system in the JSON form ClassificationSystemWriter writes.
 */
public class ClassificationSystemReader {

	public PatientClassificationSystem readFromFile(File file) throws IOException, ParseError {
		return readJSON(JSONUtil.readJsonObject(file));
	}

	public PatientClassificationSystem readJSON(JsonObject json) throws ParseError {
		// if not set, assume 1.2.0, as the catalogs do
		String tarifmatcherVersion = json.has("min_tarifmatcher_version") ? json.get("min_tarifmatcher_version").getAsString() : "1.2.0";
		// The check runs before anything is built; without the key, the default "1.2.0" is the
		// version checked.
		if (!VersionHelper.isCompatible(tarifmatcherVersion)) {
			throw new ParseError("Incompatible tarifmatcher version: " + tarifmatcherVersion + " (current: " + VersionHelper.CURRENT_VERSION + ")");
		}

		PatientClassificationSystem pcs = new PatientClassificationSystem();
		pcs.version = getString(json, "version");
		pcs.id = getString(json, "id");
		pcs.name = getString(json, "name");
		pcs.applicationYear = getYear(json, "application_year");
		pcs.dataYear = getYear(json, "year");
		// An absent multilabel key means a single-label system.
		pcs.multilabel = json.has("multilabel") && json.get("multilabel").getAsBoolean();
		pcs.description = getString(json, "description");
		pcs.classVariableName = getString(json, "class_variable_name");
		pcs.grouperHash = getString(json, "grouper_hash");

		// tables and variables come first, since preparing a node compiles its logic against them
		for (JsonElement element : json.getAsJsonArray("tables")) {
			JsonObject tableJson = element.getAsJsonObject();
			// A LinkedHashSet drops repeated codes but keeps the order in which each code first
			// appears.
			Set<String> codes = new LinkedHashSet<>();
			for (JsonElement code : tableJson.getAsJsonArray("codes")) {
				codes.add(code.getAsString());
			}
			Table table = new Table(getString(tableJson, "name"), getString(tableJson, "table_type"), codes);
			// If two tables share a name, the later one replaces the earlier one in the map.
			pcs.getTableMap().put(table.name, table);
		}
		for (JsonElement element : json.getAsJsonArray("variables")) {
			JsonObject variableJson = element.getAsJsonObject();
			// isarray takes precedence: an array variable is LIST whatever its variable_type.
			// Otherwise, for example, "number" is upper-cased to NUMBER to match the
			// ExpressionType constant names.
			String type = variableJson.get("isarray").getAsBoolean() ? "LIST" : getString(variableJson, "variable_type").toUpperCase();
			try {
				pcs.addVariable(getString(variableJson, "field_name"), Expression.ExpressionType.valueOf(type));
			} catch (IllegalArgumentException e) {
				throw new ParseError("Unknown variable type '" + type + "' of variable " + variableJson);
			}
		}

		List<PcsNode> nodes = new ArrayList<>();
		pcs.startNode = readNode(json.getAsJsonObject("start_node"), pcs, nodes);
		// Nodes are prepared in pre-order, each parent before its children.
		for (PcsNode node : nodes) {
			node.prepare();
		}
		// ready is set last, after every node has been prepared.
		pcs.ready = true;
		return pcs;
	}

	/**
	 * Reads a node and its children, ordered by rank, and collects them all in nodes.
	 */
	private PcsNode readNode(JsonObject nodeJson, PatientClassificationSystem pcs, List<PcsNode> nodes) {
		PcsNode node = new PcsNode();
		node.setId(getString(nodeJson, "id"));
		// the system must be set before the logic
		node.setPatientClassificationSystem(pcs);
		node.setClassname(getString(nodeJson, "classname"));
		node.setChapterEntry(nodeJson.has("chapter_entry") && nodeJson.get("chapter_entry").getAsBoolean());
		node.setChapterCode(getString(nodeJson, "chapter_code"));
		node.setLogicSource(getString(nodeJson, "logic"));
		// The node is added before its children are read, which makes the list pre-order.
		nodes.add(node);

		List<JsonObject> children = new ArrayList<>();
		if (nodeJson.has("children")) {
			for (JsonElement child : nodeJson.getAsJsonArray("children")) {
				children.add(child.getAsJsonObject());
			}
		}
		// Children are attached in ascending rank, whatever their JSON order; ranks 3, 1, 2 give
		// the order 1, 2, 3. The sort is stable, so equal ranks keep their JSON order.
		children.sort(Comparator.comparingInt(child -> child.get("rank").getAsInt()));
		for (JsonObject child : children) {
			node.addChild(readNode(child, pcs, nodes));
		}
		return node;
	}

	/** Null when the key is absent or JSON null. */
	private static String getString(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// Both an absent key and JSON null give null; a JSON number is returned as its text.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	/** The writer writes a missing year as "". */
	private static Integer getYear(JsonObject json, String key) {
		String year = getString(json, key);
		// "2024" gives 2024. Text that is not a number throws NumberFormatException, and nothing
		// here catches it.
		return year == null || year.isEmpty() ? null : Integer.valueOf(year);
	}
}
