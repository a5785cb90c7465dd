package ch.renrorex.mapper;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Tarpo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class LkaatToTardocMapping implements Serializable {
	
	/**
	 * Non-static inner class, so it needs an enclosing mapping instance. Mapper iterates
	 * addedTarpos without a null check, so it must not be null. servicesToBeSkipped may be null.
	 */
	public class LkaatToTardocMappingResult {
		public final Set<Service> servicesToBeSkipped;
		public final List<Tarpo> addedTarpos;
		
		public LkaatToTardocMappingResult(List<Tarpo> addedTarpos, Set<Service> servicesToBeSkipped) {
			this.addedTarpos = addedTarpos;
			this.servicesToBeSkipped = servicesToBeSkipped;
		}
	}

	/**
	 * Maps a LKAAT service to one or several TARDOC services.
	 * <p>
	 * The tardoc code(s) that will be suggested MUST already be in the TardocCatalog,
	 * otherwise the Mapper fails with a configuration exception.
	 * @param service the LKAAT service to map
	 * @param patientCase the patient case of the session
	 * @param deleteSide whether the side is dropped from the created tarpos
	 * @return the TARPO entries to be taken into account by the Mapper and the services it should skip
	 * (see also {@link Mapper#map(PatientCase) Mapper.map()} )
	 */
	protected abstract LkaatToTardocMappingResult map(Service service, PatientCase patientCase, boolean deleteSide);
	
	
	/**
	 * The tarpo id joins the non-null ids of the causing services in argument order. For example,
	 * ids A and B give "A_B". With no ids at all the tarpo id is null, not an empty string.
	 */
	protected static void setCausingServices(Tarpo tarpo, Service ...services) {
		List<Service> causingServices = Arrays.asList(services);
		tarpo.setServices(causingServices);
		String id = causingServices.stream()
				.map(Code::getId)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("_"));
		tarpo.setId(id.isEmpty() ? null : id);
	}
}
