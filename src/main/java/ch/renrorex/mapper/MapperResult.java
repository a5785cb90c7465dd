package ch.renrorex.mapper;

import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;

import java.util.List;

/**
 * The mapped case, the TARDOC tarpos added to it and the log of the mapping.
 */
public class MapperResult {
	public final PatientCase patientCase;
	public final List<Tarpo> addedTarpos;
	public final List<MapperLogEntry> log;

	public MapperResult(PatientCase patientCase, List<Tarpo> addedTarpos, List<MapperLogEntry> log) {
		this.patientCase = patientCase;
		this.addedTarpos = addedTarpos;
		this.log = log;
	}
}
