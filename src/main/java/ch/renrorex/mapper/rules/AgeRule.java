/*
 * Checks an OnlyIfRule condition against the patient's age shifted by a tolerance in days: a
 * positive tolerance moves the birth date later, so the patient is judged as that many days
 * younger.
 */
package ch.renrorex.mapper.rules;

import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import java.util.List;

public class AgeRule extends OnlyIfRule {
	
	private final int tolerance;
	
	public AgeRule(String description, String conditionLogicSrc, int tolerance) throws ParseError {
		super(description, conditionLogicSrc);		
		this.tolerance = tolerance;
	}

	@Override
	public Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession) {
		// A zero tolerance or a missing birth date passes the session case on unchanged.
		if (tolerance != 0 && sessionPatientCase.getBirthDate() != null) {
			// The shift is made on a new PatientCase built from the session case, and its stored
			// ages are cleared so calculateAge derives them from the shifted date.
			PatientCase patientCase = new PatientCase(sessionPatientCase);
			patientCase.setBirthDate(patientCase.getBirthDate().plusDays(tolerance));
			patientCase.setAgeDays(null);
			patientCase.setAgeMonths(null);
			patientCase.setAgeYears(null);			
			patientCase.calculateAge();
			return super.apply(tarpo, patientCase, log, serviceLongCode, addedTarposForSession, entry, validatedTarposForSession);			
		} else {
			return super.apply(tarpo, sessionPatientCase, log, serviceLongCode, addedTarposForSession, entry, validatedTarposForSession);
		}
	}
}
