package ch.renrorex.mapper.rules;

import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import java.util.List;

/**
 * A rule the mapper cannot decide from the case: the tarpo is kept and the rule is logged.
 */
public class UndecidableRule extends TardocRule {

	public UndecidableRule(String description) {
		super(description);
	}

	@Override
	public Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession) {
		log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.INFO, description, serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));
		return tarpo;
	}
}
