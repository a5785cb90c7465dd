/*
 * Maps one LKAAT service to a single tarpo with a fixed TARDOC code. The tarpo takes the service's
 * quantity, date and session, and keeps its side unless the catalog entry has none.
 */
package ch.renrorex.mapper;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;

import java.util.ArrayList;
import java.util.List;

public class OneToOneMapping extends LkaatToTardocMapping {

	public final String tardocCode;

	public OneToOneMapping(String tardocCode) {
		this.tardocCode = Code.cleanCode(tardocCode);
	}

	@Override
	protected LkaatToTardocMappingResult map(Service service, PatientCase patientCase, boolean deleteSide) {
		Tarpo tarpo = new Tarpo(tardocCode, "007", service.number, service.date, 0.0, service.sessionNumber, deleteSide ? Side.NONE : service.side);
		setCausingServices(tarpo, service);
		List<Tarpo> addedTarpos = new ArrayList<>();
		addedTarpos.add(tarpo);
		// No services are skipped; Mapper ignores the null set.
		return new LkaatToTardocMappingResult(addedTarpos, null);
	}

}
