/*
 * Base of the Tardoc validation rules: each rule's apply receives a tarpo and its session context
 * and returns the tarpo, a replacement or null. A rule may be bound to a service group, whose
 * cleaned codes subclasses use to count group tarpos, and getRelevantTarpos builds the list of
 * tarpos a rule compares against.
 */
package ch.renrorex.mapper.rules;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.mapper.MapperLogEntry;
import ch.renrorex.mapper.TardocCatalog;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class TardocRule implements Serializable {
	public final String description;
	
	protected boolean isGroupLevel = false;
	protected String serviceGroup;
	protected Set<String> tardocsInGroup;
	

	public TardocRule(String description) {
		this.description = description;
	}
	
	public abstract Tarpo apply(Tarpo tarpo, PatientCase sessionPatientCase, List<MapperLogEntry> log, String serviceLongCode, List<Tarpo> addedTarposForSession, TardocCatalog.TardocCatalogEntry entry, List<Tarpo> validatedTarposForSession);
	
	public void setServiceGroup(String serviceGroup, List<String> tardocsInGroup) {		
		isGroupLevel = true;
		this.serviceGroup = serviceGroup;		
		this.tardocsInGroup = ImmutableSet.copyOf(tardocsInGroup.stream()
				.map(c -> Code.cleanCode(c))
				.collect(Collectors.toList()));
	}
	
	public String getServiceGroup() {
		return serviceGroup;
	}
	
	/**
	 * Returns the validated tarpos followed by the added tarpos that come after current, found by
	 * identity: added [a, current, b] contributes only b, and if current is absent none are added.
	 */
	public static List<Tarpo> getRelevantTarpos(List<Tarpo> validatedTarposForSession, List<Tarpo> addedTarposForSession, Tarpo current) {
		List<Tarpo> relevantTarpos = new ArrayList<Tarpo>(validatedTarposForSession);
		boolean beforeThis = true;
		for (Tarpo addedTarpo: addedTarposForSession) {
			if (beforeThis) {
				if (addedTarpo == current) {
					beforeThis = false;
				}
			} else {
				relevantTarpos.add(addedTarpo);
			}
		}
		return relevantTarpos;
	}
}
