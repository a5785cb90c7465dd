/*
 * Maps the LKAAT services of a patient case to TARDOC positions (tarpos) one session at a time,
 * and logs every rejection and every mapping. map groups the services by session and builds a
 * per-session PatientCase with the resolved birth date and age. Each service then runs through the
 * mappings of its ServiceCatalog entry, and every code they produce is checked against the
 * TardocCatalog. The TardocCatalogEntry of each proposal validates it in order; accepted tarpos go
 * both into the result and into the given patient case. Finally each accepted tarpo is linked to
 * the tarpo of its reference service.
 */
package ch.renrorex.mapper;

import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;
import ch.renrorex.casemaster.Session;
import ch.renrorex.util.Tuple;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Mapper implements Serializable {

	private ServiceCatalog serviceCatalog;
	private TardocCatalog tardocCatalog;
	private static final long serialVersionUID = 6529685098267757690L;

	public Mapper(ServiceCatalog serviceCatalog, TardocCatalog tardocCatalog) {
		this.serviceCatalog = serviceCatalog;
		this.tardocCatalog = tardocCatalog;
	}

	/**
	 * Changes the given case: calculateAge fills in its age fields and every accepted tarpo is
	 * added to it. A RuntimeException is thrown if a mapping produces a code that is absent from
	 * the TARDOC catalog.
	 */
	public MapperResult map(PatientCase patientCase) {
		List<Tarpo> addedTarpos = new ArrayList<>();
		List<MapperLogEntry> log = new ArrayList<>();

		// A case with non-positive quantities is not mapped at all; the result holds only this log
		// entry and no tarpos.
		if (patientCase.hasInvalidCodes()) {
			log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.NEGATIVE_NUMBER, "The patient case " + patientCase.getId() + " contains negative or zero values in the 'number / quantity' fields in the tarpos or the services variable (probably Storno/Cancellation or other correction positions). All positions must be balanced before mapping.", null, null, null, null, null));
			return new MapperResult(patientCase, addedTarpos, log);
		}

		/* Remember the given age and birthdate before calculateAge() completes them.
		 */
		LocalDate providedBirthDate = patientCase.getBirthDate();
		Integer providedAgeYears = patientCase.getAgeYears();
		Integer providedAgeMonths = patientCase.getAgeMonths();
		Integer providedAgeDays = patientCase.getAgeDays();
		patientCase.calculateAge();
		
		/* If no birthdate is given but ageDays, fall back on ageDays.
		 * It is only allowed if ageYears is undefined/0
		 */
		LocalDate sessionBirthDate = providedBirthDate;
		if (sessionBirthDate == null // no birthdate
				&& providedAgeDays != null // but ageDays
				&& (providedAgeYears == null || providedAgeYears == 0) // and patient is under 1
				&& patientCase.getEntryDate() != null // and entryDate 
				) {
			// E.g. ageDays 10 and no birth date give a birth date ten days before the entry date.
			sessionBirthDate = patientCase.getEntryDate().minusDays(providedAgeDays);
		}
		
		/* If an age of at least one year is given but no birthdate, use the birthdate calculated from the patient case.
		 */
		if (sessionBirthDate == null && providedAgeYears != null && providedAgeYears >= 1) {
			// This reads the birth date after calculateAge has run, so it is whatever that call
			// derived from the given age.
			sessionBirthDate = patientCase.getBirthDate();
		}
		
		List<Session> sessions = patientCase.groupServicesBySession();

		for (Session session : sessions) {
			// Each session gets its own case, with the session date as entry date, so ages are
			// computed as of that session.
			PatientCase sessionPatientCase = new PatientCase();
			sessionPatientCase.setSex(patientCase.getSex());
			sessionPatientCase.setBirthDate(sessionBirthDate);
			sessionPatientCase.setEntryDate(session.date);
			sessionPatientCase.setServices(session.getServices());
			
			sessionPatientCase.setAgeDays(providedAgeDays);
			sessionPatientCase.setAgeMonths(providedAgeMonths);
			sessionPatientCase.setAgeYears(providedAgeYears);
			
			// With both a birth date and a session date, the age is recomputed for the session.
			// Without a session date, any age field still missing is taken from the whole case as
			// completed by calculateAge. With a session date but no birth date, only the provided
			// age values are used.
			if (sessionBirthDate != null && session.date != null) {
				sessionPatientCase.calculateAge();
			} else if (session.date == null) {
				if (sessionPatientCase.getAgeDays()==null) {
					sessionPatientCase.setAgeDays(patientCase.getAgeDays());
				}
				if (sessionPatientCase.getAgeMonths()==null) {
					sessionPatientCase.setAgeMonths(patientCase.getAgeMonths());
				}
				if (sessionPatientCase.getAgeYears()==null) {
					sessionPatientCase.setAgeYears(patientCase.getAgeYears());
				}
			}

			List<Tuple<Tarpo, Service>> sessionMapping = new ArrayList<>();
			Map<String, Service> servicesByUniqueIdentifier = new HashMap<String, Service>();
			Set<Service> skipServices = new HashSet<>();

			for (Service service : session.getServices()) {
				// Services listed in an earlier mapping's servicesToBeSkipped are not mapped
				// themselves; this affects only services that come later in the session's order.
				if (skipServices.contains(service)) {
					continue;
				}
				ServiceCatalog.ServiceCatalogEntry entry = serviceCatalog.getEntry(service.code);
				if (entry == null) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.LKAAT_VALIDATION_NOT_FOUND, null, service.code, null, service.sessionNumber, service.side, service.date));
					continue;
				}
				// P and PZ services are only logged as triggers and never produce tarpos.
				if (entry.type == ServiceCatalog.LkaatType.P || entry.type == ServiceCatalog.LkaatType.PZ) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.LKAAT_VALIDATION_TRIGGER, null, entry.code, null, session.number, service.side, service.date));
					continue;
				}
				if (service.side == Side.B) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.TARDOC_VALIDATION_DELETE, "Side B is not allowed for codes that are mapped to TARDOC. See TARDOC GI-17.", service.code, null, service.sessionNumber, service.side, service.date));
					continue;
				}
				// This flag is passed to each mapping, which drops the side when it is set; it
				// also decides the side logged for a duplicate.
				boolean deleteSide = !entry.hasSide;
				String key = service.getUniqueIdentifier(serviceCatalog);
				// Only the first service with a given unique identifier is mapped; later ones are
				// logged as duplicates and skipped.
				if (servicesByUniqueIdentifier.containsKey(key)) {
					log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.LKAAT_VALIDATION_DUPLICATE, null, service.code, null, service.sessionNumber, deleteSide ? Side.NONE : service.side, service.date));
					continue;
				}
				servicesByUniqueIdentifier.put(key, service);

				for (LkaatToTardocMapping mapping : entry.mappings) {
					LkaatToTardocMapping.LkaatToTardocMappingResult result = mapping.map(service, sessionPatientCase, deleteSide);
					for (Tarpo tarpo : result.addedTarpos) {
						TardocCatalog.TardocCatalogEntry tardocEntry = tardocCatalog.getEntry(tarpo.code);
						if (tardocEntry == null) {
							// A missing TARDOC code aborts the whole map call, not just this
							// service.
							throw new RuntimeException("Mapper configuration exception: TARDOC " + tarpo.code + " not found in TARDOC catalog. This is probably due to mismatching LKAAT and TARDOC catalogs.");
						}
						sessionMapping.add(new Tuple<>(tarpo, service));
						log.add(new MapperLogEntry(MapperLogEntry.MapperLogEntryLevel.INFO, null, entry.code, tardocEntry.code, session.number, service.side, service.date));
					}
					if (result.servicesToBeSkipped != null) {
						skipServices.addAll(result.servicesToBeSkipped);
					}
				}
			}

			// Validate
			List<Tarpo> addedTarposForSession = sessionMapping.stream().map(e -> e.first).collect(Collectors.toList());
			List<Tarpo> validatedTarpos = new ArrayList<>();
			List<Tuple<Tarpo, Service>> validatedMapping = new ArrayList<>();
			for (Tuple<Tarpo, Service> mapping : sessionMapping) {
				Tarpo tarpo = mapping.first;
				Service service = mapping.second;

				ServiceCatalog.ServiceCatalogEntry entry = serviceCatalog.getEntry(service.code);
				TardocCatalog.TardocCatalogEntry tardocEntry = tardocCatalog.getEntry(tarpo.code);
				// validate sees every proposal of the session plus the tarpos already accepted
				// before this one, so the order of sessionMapping can change outcomes; a null
				// return drops the proposal.
				Tarpo tarpoValid = tardocEntry.validate(tarpo, service, sessionPatientCase, log, entry.code, addedTarposForSession, validatedTarpos);
				if (tarpoValid != null) {
					addedTarpos.add(tarpoValid);
					// Accepted tarpos are also appended to the input case, not only to the result.
					patientCase.addTarpo(tarpoValid);
					validatedTarpos.add(tarpoValid);
					validatedMapping.add(new Tuple<>(tarpoValid, service));
				}
			}
			
			// set reference tarpo
			Map<Service, Tarpo> backMapping = new HashMap<>();
			// Each causing service maps to the first accepted tarpo it produced, in validation
			// order, because putIfAbsent keeps the earliest.
			for (Tarpo tarpo : validatedTarpos) {
				for (Service causingService : tarpo.getServices()) {
					backMapping.putIfAbsent(causingService, tarpo);
				}
			}
			for (Tuple<Tarpo, Service> mapping : validatedMapping) {
				// The reference service is the first non-null one among the tarpo's causing
				// services, or else the mapped service's own. If that service produced no accepted
				// tarpo in this session, the reference tarpo is null.
				Service referenceService = mapping.first.getServices().stream().map(Service::getReferenceService).filter(Objects::nonNull).findFirst().orElse(mapping.second.getReferenceService());
				mapping.first.setReferenceTarpo(referenceService != null ? backMapping.get(referenceService) : null);
			}
			
		}

		return new MapperResult(patientCase, addedTarpos, log);
	}
	
	/**
	 * Runs map on a PatientCase built by the copy constructor, so the tarpos and computed ages are
	 * added to that new instance.
	 */
	public MapperResult mapByValue(PatientCase patientCase) {
		PatientCase pc = new PatientCase(patientCase);
		return map(pc);
	}

}
