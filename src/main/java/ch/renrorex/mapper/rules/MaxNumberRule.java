/*
 * Caps a tarpo's quantity at a maximum, optionally scaled by its master tarpos or shared with its
 * service group; an excess tarpo is replaced by a copy carrying the reduced number, and the change
 * is logged.
 */
package ch.renrorex.mapper.rules;

import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import java.util.List;

public class MaxNumberRule extends TardocRule {	
	private enum Context {
		SESSION,
		SIDE,
		NUMBER_MASTER		
	}
	
	public final int maxNumber;
	public final Context context;
	
	public MaxNumberRule(String description, int maxNumber, String contextString) {
		super(description);
		this.maxNumber = maxNumber;
		context = Context.valueOf(contextString.toUpperCase());
	}
	
	@Override
	public Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession) {
		int maxNumber = this.maxNumber;
		// With NUMBER_MASTER the limit is maxNumber times the summed numbers of master tarpos
		// among the relevant ones: limit 2 with masters of number 1 and 2 gives 6, and no master
		// gives 0.
		if (this.context == Context.NUMBER_MASTER) {
			int numMaster = 0;
			for (Tarpo addedTarpo: getRelevantTarpos(validatedTarposForSession, addedTarposForSession, tarpo)) {
				if (entry.masters.contains(addedTarpo.code)) numMaster = (int) (numMaster + addedTarpo.number);
			}			
			maxNumber = this.maxNumber * numMaster;
		}				
		double thisTarpoNumber = tarpo.number;
		if (isGroupLevel) {
			thisTarpoNumber = tarpo.number + validatedTarposForSession.stream().filter(t -> tardocsInGroup.contains(t.code)).mapToDouble(t -> t.number).sum();
		}
		if (thisTarpoNumber > maxNumber) {			
			double newNumber = maxNumber;
			// At group level the tarpo gets only what remains of the limit: limit 4, group tarpos
			// already validated 3 and this tarpo 2 make 5, giving a new number of 1.
			if (isGroupLevel) newNumber = maxNumber - thisTarpoNumber + tarpo.number;			
			log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_UPDATE, this.description + " (" + (int)tarpo.number + " => " + (int)newNumber + ")", serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));						
			tarpo = new Tarpo(tarpo, newNumber);
		}
		return tarpo;
	}
}
