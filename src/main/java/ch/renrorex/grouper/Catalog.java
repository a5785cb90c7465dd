package ch.renrorex.grouper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cost weight catalogue: tax points per group. The file is ';'-separated text with one header
 * line, then lines "group;tax_points" with a decimal point, e.g. "C05.10A;123.45".
 */
public class Catalog {

	/** Tax points in hundredths, so 123.45 is kept as 12345. */
	private final Map<String, Integer> taxPoints = new HashMap<>();

	public static Catalog readFromFile(File file) throws IOException {
		Catalog catalog = new Catalog();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] fields = line.split(";");
			try {
				catalog.taxPoints.put(fields[0].trim(), (int) Math.round(Double.parseDouble(fields[1].trim()) * 100.0));
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new IOException("Invalid line " + (i + 1) + " in cost weight catalogue " + file + ": " + line);
			}
		}
		return catalog;
	}

	/**
	 * @return the tax points of the group in hundredths, null for an unknown group
	 */
	public Integer getTaxPoints(String group) {
		return taxPoints.get(group);
	}
}
