package ch.renrorex.casemaster;

import ch.renrorex.Diagnosis;
import ch.renrorex.Drug;
import ch.renrorex.Service;
import ch.renrorex.Tarpo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * One session of a patient, read by Gson from the patient JSON by its field names. Lists the JSON
 * leaves out stay empty, since Gson runs the no-argument constructor.
 */
public class Session {
    public final Integer number;
    public final LocalDate date;
    private String specialty;
    private Diagnosis diagnosis;
    private List<Service> services = new ArrayList<>();
    private List<Tarpo> tarpos = new ArrayList<>();
    private List<Drug> drugs = new ArrayList<>();

    /**
     * Assigned by the Casemaster, not read from JSON.
     */
    private transient String capitulum;
    /**
     * Tags of sessions that form a treatment of their own; sorted, so the treatment identifier
     * does not depend on the order they were added in.
     */
    private transient SortedSet<String> separateTreatmentTags = new TreeSet<>();

    private Session() {
        this(null, null);
    }

    public Session(Integer number, LocalDate date) {
        this.number = number;
        this.date = date;
    }

    public LocalDate getDate() {
        return date;
    }

    public String getSpecialty() {
        return specialty;
    }

    public Diagnosis getDiagnosis() {
        return diagnosis;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<Tarpo> getTarpos() {
        return tarpos;
    }

    public List<Drug> getDrugs() {
        return drugs;
    }

    public void addService(Service service) {
        services.add(service);
    }

    /**
     * Services compare by their colon form.
     */
    public boolean hasService(Service service) {
        return services.contains(service);
    }

    public String getCapitulum() {
        return capitulum;
    }

    public void setCapitulum(String capitulum) {
        this.capitulum = capitulum;
    }

    public void addSeparateTreatmentTag(String tag) {
        separateTreatmentTags.add(tag);
    }

    public boolean hasSeparateTreatmentTag(String tag) {
        return separateTreatmentTags.contains(tag);
    }

    public void clearSeparateTreatmentTags() {
        separateTreatmentTags.clear();
    }

    /**
     * Sessions with the same identifier form one treatment: the capitulum followed by "_" and each
     * tag, e.g. "cap05_telmed_CI".
     */
    public String getTreatmentIdentifier() {
        StringBuilder identifier = new StringBuilder(String.valueOf(capitulum));
        for (String tag : separateTreatmentTags) {
            identifier.append('_').append(tag);
        }
        return identifier.toString();
    }
}
