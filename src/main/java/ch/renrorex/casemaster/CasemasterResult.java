/*
 * Bundles the cases, errors and warnings produced for one patient. Each is held as a Guava
 * immutable list copied at construction, so later changes to the caller's lists do not show
 * through.
 */
package ch.renrorex.casemaster;

import ch.renrorex.PatientCase;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CasemasterResult {
    public final ImmutableList<PatientCase> patientCases;
    public final ImmutableList<CasemasterError> errors;
    public final ImmutableList<CasemasterWarning> warnings;

    public CasemasterResult(final List<PatientCase> patientCases, final List<CasemasterError> errors) {
        // Without warnings, the warning list is empty.
        this(patientCases, errors, ImmutableList.of());
    }

    public CasemasterResult(final List<PatientCase> patientCases, final List<CasemasterError> errors,
            final List<CasemasterWarning> warnings) {
        this.patientCases = ImmutableList.copyOf(patientCases);
        this.errors = ImmutableList.copyOf(errors);
        this.warnings = ImmutableList.copyOf(warnings);
    }
}
