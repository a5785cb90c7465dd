/*
 * Holds the LKAAT service catalog that Mapper looks codes up in, and loads it from JSON. Each
 * entry records its type, whether it carries a side and its list of LkaatToTardocMapping objects.
 * Entries without explicit mappings get a default one-to-one mapping if their type is E, EZ or R.
 * readCatalog checks the file's version, reads the application year and builds one entry per JSON
 * element, registering it under both its code and its cleaned code.
 */
package ch.renrorex.mapper;

import ch.renrorex.Code;
import ch.renrorex.VersionHelper;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcs.JSONUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceCatalog implements Serializable {
	
	private static final long serialVersionUID = -5066311586937815891L;

	/**
	 * Mapper never maps P and PZ, it only logs them; N gets no default mapping.
	 */
	public enum LkaatType {
		P, PZ, E, EZ, R, N
	}

	public static class ServiceCatalogEntry implements Serializable {
		public final String code;
		public final String shortCode;
		public final LkaatType type;
		public final List<LkaatToTardocMapping> mappings;
		public final boolean hasSide;

		public ServiceCatalogEntry(String code, LkaatType type, boolean hasSide, List<LkaatToTardocMapping> mappings) {
			this.code = code;
			this.shortCode = Code.cleanCode(code);
			this.type = type;
			// A null list means default mappings: E, EZ and R map to their own cleaned code, while
			// P, PZ and N get an empty list. An explicit list, even an empty one, is used as
			// given.
			if (mappings == null) {
				this.mappings = new ArrayList<>();
				if (type == LkaatType.E || type == LkaatType.EZ || type == LkaatType.R) {
					this.mappings.add(new OneToOneMapping(shortCode));
				}
			} else {
				this.mappings = mappings;
			}
			this.hasSide = hasSide;
		}

		public ServiceCatalogEntry(String code, LkaatType type, boolean hasSide) {
			this(code, type, hasSide, null);
		}
	}

	private Map<String, ServiceCatalogEntry> entries = new HashMap<>();
	private int applicationYear;

	public void addEntry(ServiceCatalogEntry entry) {
		// Registering under both keys lets lookups work with either form; a later entry with the
		// same key replaces the earlier one for that key.
		entries.put(entry.shortCode, entry);
		entries.put(entry.code, entry);
	}

	public ServiceCatalogEntry getEntry(String code) {
		return entries.get(code);
	}

	public int size() {
		// addEntry stores each entry under one or two keys, so distinct entries are counted.
		return (int) entries.values().stream().distinct().count();
	}

	public int getApplicationYear() {
		return applicationYear;
	}
	
	private void setApplicationYear(int applicationYear) {
		this.applicationYear = applicationYear;
	}

	public static ServiceCatalog readCatalog(File catalogFile) throws IOException, ParseError {
		JsonObject jsonFromFile = JSONUtil.readJsonObject(catalogFile);
		
		// A file without a version field is treated as written for a fixed older version, which
		// must still pass the compatibility check.
		String tarifmatcherVersion = jsonFromFile.has("min_tarifmatcher_version") ? jsonFromFile.get("min_tarifmatcher_version").getAsString() : "1.2.0";
		if (!VersionHelper.isCompatible(tarifmatcherVersion)) {
			throw new ParseError("Incompatible tarifmatcher version: " + tarifmatcherVersion + " (current: " + VersionHelper.CURRENT_VERSION + ")");
		}
		
		ServiceCatalog catalog = new ServiceCatalog();
		// A missing or null application_year falls back to a fixed default year.
		int applicationYear = jsonFromFile.has("application_year") && !jsonFromFile.get("application_year").isJsonNull() ? jsonFromFile.get("application_year").getAsInt() : 2026;
		catalog.setApplicationYear(applicationYear);
		JsonArray jsonEntries = jsonFromFile.getAsJsonArray("entries");
		for (int i=0; i<jsonEntries.size(); i++) {
			JsonObject jsonEntry = jsonEntries.get(i).getAsJsonObject();
			try {
				// Entries carry a side unless hasSide is explicitly false.
				boolean hasSide = true;
				if (jsonEntry.has("hasSide") && !jsonEntry.get("hasSide").isJsonNull()) {
					hasSide = jsonEntry.get("hasSide").getAsBoolean();
				}
				List<LkaatToTardocMapping> mappings = null;
				if (jsonEntry.has("mappingType") && !jsonEntry.get("mappingType").isJsonNull()) {
					String mappingType = jsonEntry.get("mappingType").getAsString();
					// side_mapping is the only supported type. It needs mappingArguments with
					// oneSide and bothSides codes, and any other type name throws ParseError.
					switch (mappingType) {
					case "side_mapping":
						mappings = new ArrayList<>();
						JsonObject arguments = jsonEntry.getAsJsonObject("mappingArguments");
						String oneSideCode = arguments.get("oneSide").getAsString();
						String bothSidesCode = arguments.get("bothSides").getAsString();
						mappings.add(new SideMapping(oneSideCode, bothSidesCode));
						break;
					default:
						throw new ParseError("Unknown mapping type in JSON entry: " + jsonEntry);
					}
				}
				ServiceCatalogEntry entry = new ServiceCatalogEntry(jsonEntry.get("code").getAsString(), LkaatType.valueOf(jsonEntry.get("type").getAsString()), hasSide, mappings);
				catalog.addEntry(entry);
			} catch (IllegalArgumentException e) {
				throw new ParseError("Invalid LkaatType in JSON entry: " + jsonEntry);
			}
		}
		return catalog;
	}

}
