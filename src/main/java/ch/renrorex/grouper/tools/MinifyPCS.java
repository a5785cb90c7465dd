/*
 * Command-line tool that reads a classification system file (first argument), removes comments
 * from the logic source of every node and writes the result to the second argument. It first
 * validates the input with a strict read, strips the comments on the raw JSON tree, reads that
 * tree into a system and serialises it again with ClassificationSystemWriter. It then puts back
 * the original variables array and adds valid_from.
 */
package ch.renrorex.grouper.tools;

import ch.renrorex.grouper.ClassificationSystemReader;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcs.ClassificationSystemWriter;
import ch.renrorex.grouper.pcs.JSONUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinifyPCS {

	static final Pattern COMMENT_OR_STRING = Pattern.compile(
		    "(\"(?:\\\\.|[^\"\\\\])*\"" + "|'(?:\\\\.|[^'\\\\])*')"
		  + "|#[^\\n\\r]*"
		  + "|/\\*(?:[^*]|\\*(?!/))*\\*/",
		  Pattern.DOTALL);

	public static String stripComments(String logicSource) {
		if (logicSource == null) {
			return null;
		}
		Matcher m = COMMENT_OR_STRING.matcher(logicSource);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String stringConstant = m.group(1);
			// Strings are written back unchanged, and quoteReplacement stops $ and \ from being
			// read as group references. Comments become one space so that the tokens on either
			// side stay apart.
			m.appendReplacement(sb, stringConstant == null ? " " : Matcher.quoteReplacement(stringConstant));
		}
		m.appendTail(sb);
		// Spaces and tabs before a line break are then dropped, blank lines removed and both ends
		// trimmed; e.g. "a = 1 # x\n\n b" becomes "a = 1\n b".
		return sb.toString().replaceAll("[ \\t]+(?=\\r?\\n)", "").replaceAll("(?m)^[ \\t]*\\r?\\n", "").trim();
	}

	private static void stripCommentsFromNode(JsonObject nodeJson) {
		JsonElement logic = nodeJson.get("logic");
		if (logic != null && !logic.isJsonNull()) {
			nodeJson.addProperty("logic", stripComments(logic.getAsString()));
		}
		JsonArray children = nodeJson.getAsJsonArray("children");
		if (children != null) {
			for (JsonElement child : children) {
				stripCommentsFromNode(child.getAsJsonObject());
			}
		}
	}

	public static void main(String[] args) throws IOException, ParseError {
		File pcsFile = new File(args[0]);
		File pcsFileOut = new File(args[1]);

		// Strict read, verifies the file is a valid PCS of this version
		new ClassificationSystemReader().readFromFile(pcsFile);

		JsonObject json = JSONUtil.readJsonObject(pcsFile);

		// keep the variables untouched
		JsonArray variables = json.getAsJsonArray("variables").deepCopy();

		stripCommentsFromNode(json.getAsJsonObject("start_node"));

		// The writer serialises this system, built from the stripped tree, so the node logic goes
		// out without comments.
		PatientClassificationSystem pcs = new ClassificationSystemReader().readJSON(json);

		if (pcs.getApplicationYear() == null) {
			throw new IllegalStateException("The PCS has no application year, valid_from cannot be set.");
		}

		JsonObject pcsJson = new ClassificationSystemWriter(pcs).compileJSON();
		// restore the untouched variables
		pcsJson.add("variables", variables);
		// valid_from is the first day of the application year in day.month.year form, which is why
		// a missing year aborts above.
		pcsJson.addProperty("valid_from", "01.01." + pcs.getApplicationYear());

		JSONUtil.writeJsonElementToFile(pcsJson, pcsFileOut);
	}
}
