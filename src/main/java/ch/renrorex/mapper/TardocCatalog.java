/*
 * Loads a TARDOC catalog from JSON into entries that hold tax points in hundredths, a side flag,
 * master codes and an ordered rule list, and later prices a patient case's positions with them.
 * Entries of code type "group" are not stored themselves. Their rules are gathered while reading
 * and, once every entry is loaded, the same rule instances are appended to each member code's
 * entry. An entry's validate checks the side, then the masters, then runs its rules in order.
 * calculateAmount multiplies tax points by a taxpoint value and writes the result back onto each
 * priced position.
 */
package ch.renrorex.mapper;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;
import ch.renrorex.VersionHelper;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcs.JSONUtil;
import ch.renrorex.mapper.rules.AgeRule;
import ch.renrorex.mapper.rules.CumulationRule;
import ch.renrorex.mapper.rules.MaxNumberRule;
import ch.renrorex.mapper.rules.OnlyIfRule;
import ch.renrorex.mapper.rules.SemiDecidableMaxNumberRule;
import ch.renrorex.mapper.rules.TardocRule;
import ch.renrorex.mapper.rules.UndecidableRule;
import ch.renrorex.util.Tuple;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TardocCatalog implements Serializable {
    private static final long serialVersionUID = -7263900934311005455L;

    /**
     * One catalog code with its tax points in hundredths, whether a side is required, the master
     * codes of which one must be present, and the rules applied in list order during validation.
     */
    public static class TardocCatalogEntry implements Serializable {
        public final String code;
        public final String shortCode;
        public final List<TardocRule> rules;
        public final int taxpointsAL;
        public final int taxpointsIPL;
        public final boolean hasSide;
        public final List<String> masters;

        public TardocCatalogEntry(String code, int taxpointsAL, int taxpointsIPL, boolean hasSide,
                List<String> masters) {
            this.code = code;
            this.shortCode = Code.cleanCode(code);
            this.taxpointsAL = taxpointsAL;
            this.taxpointsIPL = taxpointsIPL;
            this.rules = new ArrayList<>();
            this.hasSide = hasSide;
            // Masters are cleaned and copied into an immutable list, so the contains check in
            // validate compares against cleaned codes.
            this.masters = ImmutableList.copyOf(masters.stream().map(Code::cleanCode).collect(Collectors.toList()));
        }

        public TardocCatalogEntry(String code, int taxpointsAL, int taxpointsIPL, boolean hasSide) {
            this.code = code;
            this.shortCode = Code.cleanCode(code);
            this.taxpointsAL = taxpointsAL;
            this.taxpointsIPL = taxpointsIPL;
            this.rules = new ArrayList<>();
            this.hasSide = hasSide;
            // With no masters given, the list is empty and validate skips the master check
            // entirely.
            this.masters = new ArrayList<>();
        }

        public void addRule(TardocRule rule) {
            this.rules.add(rule);
        }

        /**
         * Returns the position as left by the last rule, which may be a different object than the
         * one passed in, or null when any check drops it; each drop is recorded in the log.
         */
        public Tarpo validate(Tarpo tarpo, Service service, PatientCase sessionPatientCase,
                List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession,
                List<Tarpo> validatedTarposForSession) {

            // The side check comes first, so an entry that needs a side drops a position with a
            // null, NONE or UNKNOWN side before masters or rules are looked at.
            if (hasSide && (tarpo.side == null || tarpo.side == Side.NONE || tarpo.side == Side.UNKNOWN)) {
                // missing side for tardoc item that requires side
                log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_DELETE,
                        "Missing or unknown side", serviceLongCode,
                        tarpo.code, tarpo.sessionNumber, tarpo.side, tarpo.date));
                return null;
            }

            if (!masters.isEmpty()) {
                // check if master service is present
                boolean masterFound = false;
                // The search covers whatever TardocRule.getRelevantTarpos returns from the
                // validated and the added positions of the session, and it stops at the first code
                // found in the masters list.
                for (Tarpo other : TardocRule.getRelevantTarpos(validatedTarposForSession, addedTarposForSession,
                        tarpo)) {
                    if (masters.contains(other.code)) {
                        masterFound = true;
                        break;
                    }
                }
                if (!masterFound) {
                    // This entry records the entry's code and the service's session, side and
                    // date, not those of the position.
                    log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.MISSING_MASTER,
                            "Missing master code: " + String.join(", ", masters), serviceLongCode,
                            code, service.sessionNumber, service.side, service.date));
                    return null;
                }
            }

            // Each rule receives the previous rule's output, and the first null ends validation.
            // Group rules are appended after an entry's own rules, so they run last.
            for (TardocRule rule : rules) {
                tarpo = rule.apply(tarpo, sessionPatientCase, log, serviceLongCode, addedTarposForSession, this,
                        validatedTarposForSession);
                if (tarpo == null) {
                    return null;
                }
            }
            return tarpo;
        }

        /**
         * return the amount of tax points for this tarpo
         * 
         * @param tarpo
         * @return total number of tax points
         */
        public int calculateTaxpoints(Tarpo tarpo) {
            // The cast drops any fractional part of the number. Example: number 2 with 1050 AL and
            // 320 IPL hundredths gives 2 * 1370 = 2740 hundredths.
            return ((int) tarpo.number) * (taxpointsAL + taxpointsIPL);
        }

    }

    /**
     * Each entry is reachable under both its raw code and its cleaned code; both keys map to the
     * same object.
     */
    private Map<String, TardocCatalogEntry> entries = new HashMap<>();
    private int applicationYear;

    public void addEntry(TardocCatalogEntry entry) {
        // When the cleaned code equals the raw code, both puts write the same key. A later entry
        // that shares a key replaces the earlier one for that key.
        entries.put(entry.shortCode, entry);
        entries.put(entry.code, entry);
    }

    public TardocCatalogEntry getEntry(String code) {
        return entries.get(code);
    }

    public int size() {
        // An entry whose code is already clean occupies one key, others two.
        return (int) entries.values().stream().distinct().count();
    }

    public int getApplicationYear() {
        return applicationYear;
    }

    private void setApplicationYear(int applicationYear) {
        this.applicationYear = applicationYear;
    }

    public static TardocCatalog readCatalog(File catalogFile) throws IOException, ParseError {
        JsonObject jsonFromFile = JSONUtil.readJsonObject(catalogFile);

        // read minimum compatible tarifmatcher version
        // if not set, assume 1.2.0
        String tarifmatcherVersion = jsonFromFile.has("min_tarifmatcher_version") ?
                jsonFromFile.get("min_tarifmatcher_version").getAsString() : "1.2.0";

        // Version compatibility is checked before any entry is read, so an incompatible file
        // yields no catalog at all.
        if (!VersionHelper.isCompatible(tarifmatcherVersion)) {
            throw new ParseError("Incompatible tarifmatcher version: " + tarifmatcherVersion + " (current: "
                    + VersionHelper.CURRENT_VERSION + ")");
        }

        TardocCatalog catalog = new TardocCatalog();

        // A missing or JSON-null application year falls back to 2026.
        int applicationYear = (jsonFromFile.has("application_year") && !jsonFromFile.get("application_year").isJsonNull())
                ? jsonFromFile.get("application_year").getAsInt()
                : 2026;
        catalog.setApplicationYear(applicationYear);

        JsonArray jsonEntries = jsonFromFile.getAsJsonArray("entries");

        // Maps a group code to its member codes and its rules; applying them is deferred until all
        // entries are read, because members may appear later in the file.
        Map<String, Tuple<List<String>, List<TardocRule>>> serviceGroupRules = new HashMap<>();

        for (int i = 0; i < jsonEntries.size(); i++) {
            JsonObject jsonEntry = jsonEntries.get(i).getAsJsonObject();

            String codeType = jsonEntry.get("codeType").getAsString();
            boolean isGroup = codeType.equals("group");
            // tax points are stored in hundredths
            JsonElement alEntry = jsonEntry.get("taxpointsAL");
            // Example: 12.345 becomes Math.round(1234.5) = 1235; a missing or null value counts as
            // 0.
            int taxpointsAL = (alEntry == null || alEntry.isJsonNull()) ? 0
                    : (int) Math.round(alEntry.getAsDouble() * 100.0);
            JsonElement iplEntry = jsonEntry.get("taxpointsIPL");
            int taxpointsIPL = (iplEntry == null || iplEntry.isJsonNull()) ? 0
                    : (int) Math.round(iplEntry.getAsDouble() * 100.0);
            // hasSide and masters are read only for non-group entries; groups always get false and
            // an empty list.
            boolean hasSide = !isGroup && jsonEntry.get("hasSide").getAsBoolean();
            List<String> masters = new ArrayList<>();
            if (!isGroup) {
                JsonArray jsonMasters = jsonEntry.getAsJsonArray("masters");
                for (int j = 0; j < jsonMasters.size(); j++) {
                    masters.add(jsonMasters.get(j).getAsString());
                }
            }

            // Group entries are built as well, but only to collect their rules through addRule.
            TardocCatalogEntry entry = new TardocCatalogEntry(jsonEntry.get("code").getAsString(), taxpointsAL,
                    taxpointsIPL, hasSide, masters);

            JsonArray jsonRules = jsonEntry.getAsJsonArray("rules");

            // Member codes are read only for groups and stay empty for ordinary entries.
            List<String> tardocGroupCodes = new ArrayList<>();
            if (isGroup) {
                JsonArray tardocs = jsonEntry.getAsJsonArray("tardocs");
                for (int j = 0; j < tardocs.size(); j++) {
                    tardocGroupCodes.add(tardocs.get(j).getAsString());
                }
            }

            for (int j = 0; j < jsonRules.size(); j++) {
                JsonObject jsonRule = jsonRules.get(j).getAsJsonObject();
                String ruleType = jsonRule.get("type").getAsString();

                switch (ruleType) {
                case "OnlyIfRule":
                    entry.addRule(new OnlyIfRule(
                            jsonRule.get("description").getAsString(),
                            jsonRule.get("condition").getAsString()));
                    break;
                case "AgeRule":
                    // A JSON-null tolerance counts as 0.
                    int tolerance = jsonRule.get("tolerance").isJsonNull() ? 0 : jsonRule.get("tolerance").getAsInt();
                    entry.addRule(new AgeRule(
                            jsonRule.get("description").getAsString(),
                            jsonRule.get("condition").getAsString(), tolerance));
                    break;
                case "MaxNumberRule":
                    String context = jsonRule.get("context").getAsString();
                    entry.addRule(new MaxNumberRule(
                            jsonRule.get("description").getAsString(),
                            jsonRule.get("maxNumber").getAsInt(),
                            context));
                    break;
                // This rule type always uses the session context, whatever the JSON says.
                case "SemiDecidableMaxNumberRule":
                    entry.addRule(new SemiDecidableMaxNumberRule(
                            jsonRule.get("description").getAsString(),
                            jsonRule.get("maxNumber").getAsInt(),
                            "session"));
                    break;
                case "UndecidableRule":
                    entry.addRule(new UndecidableRule(
                            jsonRule.get("description").getAsString()));
                    break;
                case "CumulationRule":
                    List<String> codes = new ArrayList<>();
                    JsonArray jsonCodes = jsonRule.getAsJsonArray("codes");
                    // The context defaults to session when the rule has no context key.
                    String cumulationContext = "session";
                    if (jsonRule.has("context")) {
                        cumulationContext = jsonRule.get("context").getAsString();
                    }
                    for (int k = 0; k < jsonCodes.size(); k++) {
                        codes.add(jsonCodes.get(k).getAsString());
                    }
                    entry.addRule(new CumulationRule(codes, jsonRule.get("cumulationType").getAsString(), cumulationContext));
                    break;

                default:
                    // One unknown rule type aborts the whole load.
                    throw new ParseError("Unknown rule type: " + ruleType);
                }
            }

            if (!isGroup) {
                catalog.addEntry(entry);
            } else {
                // Group codes never enter the entries map, so getEntry on a group code returns
                // null.
                serviceGroupRules.put(jsonEntry.get("code").getAsString(), new Tuple<>(tardocGroupCodes, entry.rules));
            }
        }

        // Each group's rule instances are first told their group code and member list, then shared
        // by reference with every member entry, so any state a rule keeps is common to all its
        // members.
        for (String serviceGroup : serviceGroupRules.keySet()) {
            Tuple<List<String>, List<TardocRule>> group = serviceGroupRules.get(serviceGroup);
            for (TardocRule rule : group.second) {
                rule.setServiceGroup(serviceGroup, group.first);
            }
            for (String code : group.first) {
                TardocCatalogEntry entry = catalog.getEntry(code);
                // A member must be an ordinary catalog entry; a code missing from the catalog,
                // including another group's code, aborts the load.
                if (entry == null) {
                    throw new ParseError("TARDOC code " + code + " from group " + serviceGroup + " not found in catalog.");
                }
                for (TardocRule rule : group.second) {
                    entry.addRule(rule);
                }
            }
        }

        return catalog;
    }

    /**
     * compute the amount of the patient case based on the given taxpoint value
     * 
     * @param patientCase
     * @param taxpointValue
     * @return total amount of all tarpos
     */
    public double calculateAmount(PatientCase patientCase, double taxpointValue) {
        // Besides summing, this overwrites the amount field of every TARDOC position whose code is
        // in the catalog.
        double amount = 0.0;
        for (Tarpo tarpo : patientCase.getTarpos()) {
            // Only tariff "007" positions are priced from the catalog; all others are summed as
            // they stand.
            if (!tarpo.tariff.equals("007")) {
                amount += tarpo.amount; // non-TARDOC tarpos keep their existing amount
                continue;
            }
            TardocCatalogEntry entry = getEntry(tarpo.code);
            // A code not in the catalog adds nothing, and that position's amount is left
            // unchanged.
            if (entry == null) {
                continue;
            }
            // The factor 0.01 undoes the hundredths scaling. Example: 2740 hundredths at a
            // taxpoint value of 0.9 gives 2740 * 0.9 * 0.01 = 24.66.
            tarpo.amount = entry.calculateTaxpoints(tarpo) * taxpointValue * 0.01;
            amount += tarpo.amount;
        }
        return amount;
    }
}
