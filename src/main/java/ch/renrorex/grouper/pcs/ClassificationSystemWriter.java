/*
 * Serialises a PatientClassificationSystem into one Gson JsonObject, and can write that object to
 * a file. compileJSON first writes the system's scalar properties, then the node tree from the
 * start node by depth-first recursion, then one object per table and one per variable, each under
 * its own array key. The writer keeps only the system passed at construction and reads from it
 * without changing it. writeToFile compiles the object and hands it to JSONUtil.
 */
package ch.renrorex.grouper.pcs;

import ch.renrorex.VersionHelper;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.interpreter.PcsNode;
import ch.renrorex.grouper.interpreter.Table;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

public class ClassificationSystemWriter {
	
	private PatientClassificationSystem pcs;
	
	public ClassificationSystemWriter(PatientClassificationSystem pcs) {
		this.pcs = pcs;
	}
	
	/**
	 * Each call builds a new object from the system's current contents. Synchronized makes
	 * concurrent calls on the same writer run one at a time.
	 */
	public synchronized JsonObject compileJSON() {
		
		JsonObject pcsJson = new JsonObject();
		
		patientClassificationSystemToJson(pcsJson);
		
		// The start node gets rank 1, and its whole subtree is written nested under children.
		pcsJson.add("start_node", pcsNodeToJson(pcs.getStartNode(), 1));
		
		JsonArray tablesJson = new JsonArray();
		for (Table table : pcs.getTables()) {
			tablesJson.add(tableToJson(table));
		}
		pcsJson.add("tables", tablesJson);
		
		JsonArray variablesJson = new JsonArray();
		for (Map.Entry<String, Expression.ExpressionType> var : pcs.getVariables().entrySet()) {
			variablesJson.add(variableToJson(var));
		}
		pcsJson.add("variables", variablesJson);
		
		return pcsJson;
		
	}

	private JsonElement variableToJson(Map.Entry<String, Expression.ExpressionType> var) {
		JsonObject variableJson = new JsonObject();
		variableJson.addProperty("field_name", var.getKey());
		// isarray is true only for the LIST type; variable_type is the type's toString in lower
		// case.
		variableJson.addProperty("isarray", var.getValue() == Expression.ExpressionType.LIST);
		variableJson.addProperty("variable_type", var.getValue().toString().toLowerCase());
		return variableJson;
	}

	private JsonElement tableToJson(Table table) {
		JsonObject tableJson = new JsonObject();
		tableJson.addProperty("name", table.name);
		tableJson.addProperty("table_type", table.type);
		// Gson turns the codes into a JSON tree; getAsJsonArray throws IllegalStateException if
		// they do not serialise to a JSON array.
		tableJson.add("codes", new Gson().toJsonTree(table.codes).getAsJsonArray());
		return tableJson;
	}

	/**
	 * Recursive: rank is the node's 1-based position among its siblings, so a node's third child
	 * gets rank 3, and each child starts counting its own children again at 1.
	 */
	private JsonElement pcsNodeToJson(PcsNode node, int rank) {
		JsonObject nodeJson = new JsonObject();

		nodeJson.addProperty("id", node.getId());

		PcsNode parent = node.getParent();
		// The root has no parent, so its parent_id is written as JSON null.
		nodeJson.addProperty("parent_id", parent == null ? null : parent.getId());
		nodeJson.addProperty("classname", node.getClassname());
		nodeJson.addProperty("chapter_entry", node.isChapterEntry());
		nodeJson.addProperty("chapter_code", node.getChapterCode());
		nodeJson.addProperty("logic", node.getLogicSource());
		nodeJson.addProperty("id", node.getId());
		
		nodeJson.addProperty("rank", rank);
		
		nodeJson.addProperty("is_goto", node.isGoto());

		JsonArray childrenJson = new JsonArray();
		int i = 1;
		for (PcsNode child : node.getChildren()) {
			childrenJson.add(pcsNodeToJson(child, i++));
		}
		nodeJson.add("children", childrenJson);

		return nodeJson;
	}



	private void patientClassificationSystemToJson(JsonObject pcsJson) {
		// The current version is written for every system, whatever version the system itself
		// reports.
		pcsJson.addProperty("min_tarifmatcher_version", VersionHelper.CURRENT_VERSION);
		pcsJson.addProperty("version", pcs.getVersion());
		pcsJson.addProperty("id", pcs.getId());
		pcsJson.addProperty("name", pcs.getName());
		// A missing year is written as an empty string rather than as null, and the same holds for
		// the data year below.
		pcsJson.addProperty("application_year", pcs.getApplicationYear() == null ? "" : pcs.getApplicationYear().toString());
		pcsJson.addProperty("year", pcs.getDataYear() == null ? "" : pcs.getDataYear().toString());
		pcsJson.addProperty("multilabel", pcs.isMultilabel());
		pcsJson.addProperty("description", pcs.getDescription());
		pcsJson.addProperty("class_variable_name", pcs.getClassVariableName());
		pcsJson.addProperty("grouper_hash", pcs.getGrouperHash());
	}
	
	

	/**
	 * Compiles the JSON again on every call; JSONUtil does the actual file write.
	 */
	public void writeToFile(File file) throws FileNotFoundException {
		JSONUtil.writeJsonElementToFile(compileJSON(), file);
	}
	
}
