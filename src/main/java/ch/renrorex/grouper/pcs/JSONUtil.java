package ch.renrorex.grouper.pcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JSONUtil {

	/** Nulls are kept, so a file written reads back with the same keys. */
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/**
	 * Reads a UTF-8 file holding one JSON object.
	 * @throws JsonSyntaxException if the file is no JSON object
	 */
	public static JsonObject readJsonObject(File file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject()) {
				throw new JsonSyntaxException("Not a JSON object: " + file);
			}
			return element.getAsJsonObject();
		}
	}

	public static void writeJsonElementToFile(JsonElement element, File file) throws FileNotFoundException {
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			GSON.toJson(element, writer);
		}
	}
}
