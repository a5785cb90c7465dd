/*
 * Splits a service's count, together with the count of a service with the same code on the
 * opposite side of the same session case, into a both-sides TARDOC position for the paired part
 * and a one-side position for whatever is left over. The opposite-side service is returned as one
 * to skip, so it is not mapped a second time on its own.
 */
package ch.renrorex.mapper;

import ch.renrorex.Code;
import ch.renrorex.PatientCase;
import ch.renrorex.Service;
import ch.renrorex.Side;
import ch.renrorex.Tarpo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SideMapping extends LkaatToTardocMapping {

    public final String oneSideTardocCode;
    public final String bothSidesTardocCode;

    public SideMapping(String oneSideTardocCode, String bothSidesTardocCode) {
        // Both codes are stored cleaned, so every position this mapping creates carries the
        // cleaned form.
        this.oneSideTardocCode = Code.cleanCode(oneSideTardocCode);
        this.bothSidesTardocCode = Code.cleanCode(bothSidesTardocCode);
    }

    @Override
    protected LkaatToTardocMappingResult map(Service service, PatientCase sessionPatientCase, boolean deleteSide) {
        // map the service and its opposite-side counterpart to a both-sides TARDOC code
        // and a one-side TARDOC code for the remainder
        Side thisSide = service.side;
        // Any side other than L, including NONE or UNKNOWN, is paired against L.
        Side opposingSide = (thisSide == Side.L) ? Side.R : Side.L;
        Service oppositeSideService = sessionPatientCase.getServices().stream()
                .filter(s -> s.code.equals(service.code) && s.side == opposingSide).findFirst().orElse(null);

        int thisNumber = service.number;
        // Without a counterpart the opposite count is 0, so minNumber cannot be positive and no
        // both-sides position is made.
        int oppositeNumber = (oppositeSideService != null) ? oppositeSideService.number : 0;

        List<Tarpo> addedTarpos = new ArrayList<>();

        // Example: 3 on this side and 1 on the opposite side give a both-sides position of 1 and a
        // one-side position of 2 on this side.
        int minNumber = Math.min(thisNumber, oppositeNumber);
        if (minNumber > 0) {
            Tarpo tarpo = new Tarpo(bothSidesTardocCode, "007", minNumber, service.date, 0.0,
                    service.sessionNumber, Side.NONE);
            setCausingServices(tarpo, service, oppositeSideService);
            addedTarpos.add(tarpo);
        }

        // add tarpos for this side
        if (thisNumber > minNumber) {
            Tarpo tarpoThisSide = new Tarpo(oneSideTardocCode, "007", thisNumber - minNumber, service.date, 0.0,
                    service.sessionNumber, deleteSide ? Side.NONE : service.side);
            setCausingServices(tarpoThisSide, service);
            addedTarpos.add(tarpoThisSide);
        }
        // add tarpos for opposite side
        else if (oppositeNumber > minNumber) {
            // At most one one-side position is added, because minNumber equals one of the two
            // counts and so only one side can have a surplus.
            Tarpo tarpoOppositeSide = new Tarpo(oneSideTardocCode, "007", oppositeNumber - minNumber,
                    oppositeSideService.date, 0.0, oppositeSideService.sessionNumber,
                    deleteSide ? Side.NONE : oppositeSideService.side);
            setCausingServices(tarpoOppositeSide, oppositeSideService);
            addedTarpos.add(tarpoOppositeSide);
        }

        // Stays null rather than an empty set when no counterpart was found.
        Set<Service> servicesToBeSkipped = null;
        if (oppositeSideService != null) {
            servicesToBeSkipped = new HashSet<>();
            servicesToBeSkipped.add(oppositeSideService);
        }

        return new LkaatToTardocMappingResult(addedTarpos, servicesToBeSkipped);
    }

}
