/*
 * Decides whether a Tardoc tarpo may stay in a session, given the other tarpos billed with it, a
 * code list and one of three cumulation types. apply gathers the relevant tarpos, in the side
 * context narrows them to the same side, and counts those whose code is in the list. It then
 * deletes the tarpo by returning null, or keeps it, and logs the outcome.
 */
package ch.renrorex.mapper.rules;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CumulationRule extends TardocRule {
	
	
	public enum CumulationType {
		E_NOT_COMBINABLE,
		X_ONLY_COMBINABLE_WITH,
		I_CAN_BE_COMBINED_WITH
	}
	
	public enum Context {
		SESSION,
		SIDE				
	}
	
	public static CumulationType getCumulationType(String code) {
		switch (code) {
			case "E":
				return CumulationType.E_NOT_COMBINABLE;
			case "X":
				return CumulationType.X_ONLY_COMBINABLE_WITH;
			case "I":
				return CumulationType.I_CAN_BE_COMBINED_WITH;
			default:
				throw new IllegalArgumentException("Unknown code: " + code);
		}
	}				
	
	private final CumulationType cumulationType;
	private final Set<String> codes;
	public final Context context;
	
	public CumulationRule(List<String> codes, String cumulationTypeStr) {
		// Without a context string the rule applies to the whole session.
		this(codes, cumulationTypeStr, "session");
	}
	
	public CumulationRule(List<String> codes, String cumulationTypeStr, String contextString) {				
		super("Cumulation rule");
		// Codes pass through Code.cleanCode before they are stored; an unknown type letter or
		// context name makes the constructor throw IllegalArgumentException.
		List<String> codesTemp = new ArrayList<String>();
		for (String code: codes) {
			codesTemp.add(Code.cleanCode(code));
		}		
		this.codes = ImmutableSet.copyOf(codesTemp);
		this.cumulationType = getCumulationType(cumulationTypeStr);		
		this.context = Context.valueOf(contextString.toUpperCase());
	}
	
	@Override
	public Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession) {
		List<Tarpo> relevantTarpos = getRelevantTarpos(validatedTarposForSession, addedTarposForSession, tarpo);
		// In the side context, a tarpo on the other side is outside the context: it neither
		// matches nor counts as relevant. A tarpo on side B is on either side.
		if (this.context == Context.SIDE) relevantTarpos.removeIf(t -> t.side != tarpo.side && t.side != Side.B && tarpo.side != Side.B);
		// Each relevant tarpo with a listed code adds one entry, so a repeated code is counted
		// once per tarpo.
		List<String> matchingCodes = new ArrayList<String>();
		for (Tarpo relevantTarpo: relevantTarpos) {
			if (codes.contains(relevantTarpo.code)) matchingCodes.add(relevantTarpo.code);
		}
		
		switch (this.cumulationType) {
			case E_NOT_COMBINABLE:
				if (matchingCodes.size() > 0) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_DELETE, "E: Not combinable with: " + matchingCodes, serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));						
					return null;
				}
				break;			
			// X keeps the tarpo only if every relevant tarpo has a listed code: three relevant
			// tarpos with two matches deletes it, while no relevant tarpos at all keeps it.
			case X_ONLY_COMBINABLE_WITH:
				if (matchingCodes.size() < relevantTarpos.size()) {					
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_DELETE, "X: Only combinable with: " + this.codes, serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));						
					return null;					
				}
				break;
			case I_CAN_BE_COMBINED_WITH:
				if (matchingCodes.size() > 0) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.INFO, "I: is combinable with: " + matchingCodes, serviceLongCode, entry.code, tarpo.sessionNumber, tarpo.side, tarpo.date));						
				}				
				break;			
			default:
				throw new IllegalArgumentException("Unknown cumulation type: " + this.cumulationType);								
		}
		return tarpo;
	}	
}
