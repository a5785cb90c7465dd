/*
 * Models one patient case: demographics, diagnoses, drugs, tariff positions, services and per-name
 * dynamic variables, plus the grouper result once it has been set. The main and secondary
 * diagnoses are stored separately, and a combined diagnoses list is cached lazily and cleared by
 * every diagnosis mutator. calculateAge fills in the missing ages and dates from whichever values
 * are present. groupServicesBySession and groupServicesByCode derive new groupings from the
 * services list without changing it. toString delegates to a shared encoder built from the
 * variable definitions and header variables.
 */
package ch.renrorex;

import ch.renrorex.casemaster.Session;
import ch.renrorex.grouper.GrouperResult;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.pcencoders.DynamicPatientCaseEncoder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatientCase implements Serializable {

    private static final long serialVersionUID = -4604659129283414330L;

    /**
     * Header variable names that are passed to the encoder used by toString.
     */
    public static final List<String> HEADER_VARS = ImmutableList.of(
            "id",
            "age_years",
            "sex",
            "diagnoses",
            "tarpos",
            "services"
    );

    /**
     * Maps each grouper variable name to its expression type. It is copied into an immutable map,
     * so later changes are impossible.
     */
    public static final Map<String, Expression.ExpressionType> VARIABLE_DEFINITIONS = ImmutableMap.copyOf(new HashMap<String, Expression.ExpressionType>() {
        private static final long serialVersionUID = -4165051034106213133L;

        {
            put("adm_mode", Expression.ExpressionType.STRING);
            put("id", Expression.ExpressionType.STRING);
            put("drg", Expression.ExpressionType.CODE);
            put("mdc", Expression.ExpressionType.CODE);
            put("age_days", Expression.ExpressionType.NUMBER);
            put("age_years", Expression.ExpressionType.NUMBER);
            put("age_months", Expression.ExpressionType.NUMBER);
            put("diagnoses", Expression.ExpressionType.LIST);
            put("diagnosis", Expression.ExpressionType.CODE);
            put("drugs", Expression.ExpressionType.LIST);
            put("tarpos", Expression.ExpressionType.LIST);
            put("services", Expression.ExpressionType.LIST);
            put("tags", Expression.ExpressionType.LIST);
            put("sex", Expression.ExpressionType.STRING);
            put("year", Expression.ExpressionType.NUMBER);
            put("entry_date", Expression.ExpressionType.DATE);
            put("birth_date", Expression.ExpressionType.DATE);
            put("ecw", Expression.ExpressionType.NUMBER);
            put("total_costs", Expression.ExpressionType.NUMBER);
            put("today", Expression.ExpressionType.DATE);
        }
    });

    /**
     * Shared static encoder built once from the definitions above. Every call to toString goes
     * through it.
     */
    private static final DynamicPatientCaseEncoder TOSTRING_ENCODER = new DynamicPatientCaseEncoder(VARIABLE_DEFINITIONS, HEADER_VARS);

    /**
     * Formats dates as eight digits, for example 2020-01-05 becomes "20200105".
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private GrouperResult grouperResult;
    private String id = "";
    private LocalDate entryDate = null;
    private LocalDate birthDate = null;
    private Integer ageYears = null;
    private String sex = "U";
    /**
     * Lazily built cache of the main diagnosis followed by the secondary diagnoses. It is null
     * whenever it must be rebuilt.
     */
    private List<Diagnosis> diagnoses;
    /**
     * Defaults to a diagnosis with an empty code, so the main diagnosis is not null unless it is
     * set to null.
     */
    private Diagnosis mainDiagnosis = new Diagnosis("");
    private List<Diagnosis> secondaryDiagnoses = new ArrayList<>();
    private List<Drug> drugs = new ArrayList<>();
    private List<Tarpo> tarpos = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private Map<String, Set<String>> usedFlags;
    private Integer ageDays = null;
    private Integer ageMonths = null;
    private Integer admWeight = null;
    private Map<String, String> dynamicStrings = new HashMap<>();
    private Map<String, Number> dynamicNumber = new HashMap<>();
    private Map<String, LocalDate> dynamicDate = new HashMap<>();
    private Map<String, List<? extends Object>> dynamicList = new HashMap<>();
    private String capitulum;
    /**
     * Years after this value make extractPathologyServices return nothing.
     */
    private static final int PATHOLOGY_EXCEPTION_LAST_APPLICATION_YEAR = 2026;

    public PatientCase() {

    }

    /**
     * The diagnosis, drug, tariff and service lists are rebuilt with their element copy
     * constructors, so edits to the copy do not reach the original's elements. grouperResult,
     * usedFlags and capitulum are not carried over and stay null. The diagnoses cache starts null
     * and is rebuilt on first use.
     */
    public PatientCase(PatientCase other) {
        if (other == null) {
            throw new IllegalArgumentException("other must not be null!");
        }
        admWeight = other.admWeight;
        ageDays = other.ageDays;
        ageMonths = other.ageMonths;
        ageYears = other.ageYears;
        id = other.id;
        birthDate = other.birthDate;
        entryDate = other.entryDate;
        sex = other.sex;
        // The new lists must exist before the add calls below append to them.
        drugs = new ArrayList<>(other.drugs.size());
        tarpos = new ArrayList<>(other.tarpos.size());
        services = new ArrayList<>(other.services.size());
        secondaryDiagnoses = new ArrayList<>(other.secondaryDiagnoses.size());
        for (Diagnosis diag : other.secondaryDiagnoses) {
            addSecondaryDiagnosis(new Diagnosis(diag));
        }
        mainDiagnosis = new Diagnosis(other.mainDiagnosis);
        for (Drug drug : other.drugs) {
            addDrug(new Drug(drug));
        }
        for (Tarpo tarpo : other.tarpos) {
            addTarpo(new Tarpo(tarpo));
        }
        for (Service service: other.services) {
            addService(new Service(service));
        }
        // Only the maps are new; the dates, numbers and strings inside them are shared with the
        // original.
        dynamicDate = new HashMap<>(other.dynamicDate);
        dynamicNumber = new HashMap<>(other.dynamicNumber);
        dynamicStrings = new HashMap<>(other.dynamicStrings);
        dynamicList = new HashMap<>(other.dynamicList.size());
        for (String key : other.dynamicList.keySet()) {
            // Each dynamic list gets its own ArrayList, but its elements are the same objects as
            // in the original.
            List<Object> newList = new ArrayList<>(other.dynamicList.get(key).size());
            for (Object o : other.dynamicList.get(key)) {
                newList.add(o);
            }
            dynamicList.put(key, newList);
        }
    }

    @Override
    public String toString() {
        return TOSTRING_ENCODER.encode(this);
    }

    public GrouperResult getGrouperResult() {
        return grouperResult;
    }

    public void setGrouperResult(GrouperResult grouperResult) {
        this.grouperResult = grouperResult;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDate getEntryDate() {
        return entryDate;
    }

    public String getFormattedEntryDate() {
        return formatDate(entryDate);
    }      

    public void setEntryDate(LocalDate entryDate) {
        this.entryDate = entryDate;
    }

    public static String formatDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return date.format(DATE_FORMATTER);
    }

    public String getFormattedBirthDate() {
        return formatDate(birthDate);
    }    
    
    public LocalDate getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public Integer getAgeYears() {
        return ageYears;
    }

    public void setAgeYears(Integer ageYears) {
        this.ageYears = ageYears;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        // Null or empty input maps to "U", and anything else is upper-cased, so "f" is stored as
        // "F".
        this.sex = sex == null || sex.isEmpty() ? "U" : sex.toUpperCase();
    }

    public Diagnosis getMainDiagnosis() {
        return mainDiagnosis;
    }

    public Diagnosis getDiagnosis() {
        return mainDiagnosis;
    }

    public void setMainDiagnosis(Diagnosis mainDiagnosis) {
        // Clearing the cache makes the next getDiagnoses call include the new main diagnosis.
        this.diagnoses = null;
        this.mainDiagnosis = mainDiagnosis;
    }

    public void setDiagnosis(Diagnosis diagnosis) {
        setMainDiagnosis(diagnosis);
    }

    public void setDrugs(List<Drug> drugs) {
        this.drugs = drugs;

    }

    public List<Drug> getDrugs() {
        return drugs;
    }

    public void setUsedFlags(Map<String, Set<String>> usedFlags) {
        this.usedFlags = usedFlags;
    }

    public Map<String, Set<String>> getUsedFlags() {
        return usedFlags;
    }

    public void setAgeDays(Integer ageDays) {
        this.ageDays = ageDays;
    }

    public Integer getAgeDays() {
        return ageDays;
    }

    public void setAgeMonths(Integer ageMonths) {
        this.ageMonths = ageMonths;
    }

    public Integer getAgeMonths() {
        return ageMonths;
    }

    /**
     * The cache is cleared only by the diagnosis setters and adders in this class. If the list
     * returned by getSecondaryDiagnoses is changed directly, the cached list is not rebuilt.
     */
    public List<Diagnosis> getDiagnoses() {
        if (diagnoses == null) {
            diagnoses = new ArrayList<>();
            diagnoses.add(mainDiagnosis);
            diagnoses.addAll(secondaryDiagnoses);
        }
        return diagnoses;
    }

    public void setSecondaryDiagnoses(List<Diagnosis> secondaryDiagnoses) {
        this.diagnoses = null;
        this.secondaryDiagnoses = secondaryDiagnoses;
    }

    public List<Diagnosis> getSecondaryDiagnoses() {
        return secondaryDiagnoses;
    }

    public void addSecondaryDiagnosis(Diagnosis diagnosis) {
        this.diagnoses = null;
        secondaryDiagnoses.add(diagnosis);
    }

    public void addDrug(Drug drug) {
        drugs.add(drug);
    }

    public void addTarpo(Tarpo tarpo) {
        tarpos.add(tarpo);
    }

    public void addService(Service service) {
        services.add(service);
    }

    public void addSecondaryDiagnosis(String diagnosisStr) {
        this.diagnoses = null;
        secondaryDiagnoses.add(new Diagnosis(diagnosisStr));
    }

    public String getCapitulum() {
        return capitulum;
    }

    public void setCapitulum(String capitulum) {
        this.capitulum = capitulum;
    }

    public String getDynamicString(String varName) {
        return dynamicStrings.get(varName);
    }

    public void setDynamicString(String varName, String value) {
        dynamicStrings.put(varName, value);
    }

    public Number getDynamicNumber(String varName) {
        return dynamicNumber.get(varName);
    }

    public void setDynamicNumber(String varName, Number value) {
        dynamicNumber.put(varName, value);
    }

    public LocalDate getDynamicDate(String varName) {
        return dynamicDate.get(varName);
    }

    public void setDynamicDate(String varName, LocalDate value) {
        dynamicDate.put(varName, value);
    }

    public List<? extends Object> getDynamicList(String varName) {
        return dynamicList.get(varName);
    }

    public void setDynamicList(String varName, List<? extends Object> value) {
        dynamicList.put(varName, value);
    }

    public List<Tarpo> getTarpos() {
        return tarpos;
    }

    public void setTarpos(List<Tarpo> tarpos) {
        this.tarpos = tarpos;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    /**
     * Requires setGrouperResult to have been called first, because grouperResult starts out null.
     */
    public boolean isReimbursedByFlatrates() {
        return grouperResult.isReimbursedByFlatrates();
    }

    /**
     * Returns sessions in the order they first appear. Each session is keyed by its number text
     * followed by its ISO date text, for example number 2 and 2020-01-05 give the key
     * "22020-01-05". A service that already carries a session registers that session under its key
     * and is added to it only if it is not already present. A service without a session joins the
     * session stored under its own key, or a new Session created from its number and date. Both
     * paths share one map, so the two kinds of service can end up in the same session.
     */
    public List<Session> groupServicesBySession() {
        Map<String, Session> sessionsMap = new HashMap<>();
        List<Session> sessions = new ArrayList<>();
        for (Service service : services) {
            String key;
            Session session = service.getSession();
            if (session != null) {
                String sessionNumberStr = session.number != null ? session.number.toString() : "";
                String dateStr = session.date != null ? session.date.toString() : "";                    
                key = sessionNumberStr + dateStr;
                if (!sessionsMap.containsKey(key)) {
                    sessionsMap.put(key, session);
                    sessions.add(session);
                }
                if (session.hasService(service)) {
                    // The continue skips the shared addService at the end of the loop, because
                    // this branch has already handled the service.
                    continue;
                } else {
                    session.addService(service);
                    continue;
                }
            } else {
                String sessionNumberStr = service.sessionNumber != null ? service.sessionNumber.toString() : "";
                String dateStr = service.date != null ? service.date.toString() : "";                    
                key = sessionNumberStr + dateStr;
                session = sessionsMap.get(key);
                if (session == null) {
                    session = new Session(service.sessionNumber, service.date);
                    sessionsMap.put(key, session);
                    sessions.add(session);
                }                
            }
            session.addService(service);
        }
        return sessions;
    }

    public void addService(String serviceString) {
        services.add(new Service(serviceString));
    }

    /**
     * Services are merged by code plus side, and their counts are summed. Each merged service
     * takes the date and session number of the latest service with that key. It is also moved to
     * the end of the result, so the services A:L×2, B, A:L×3 yield B followed by A:L×5.
     */
    public List<Service> groupServicesByCode() {
        Map<String, Service> servicesMap = new HashMap<>();
        List<Service> servicesGrouped = new ArrayList<>();
        for (Service service : services) {
            String key = service.code + service.side;
            Service previousService = servicesMap.get(key);                    
            if (previousService != null) {
                // remove matches through equals, which compares printed forms, so the previously
                // merged entry is found and dropped before its replacement is appended.
                servicesGrouped.remove(previousService);
            }
            Service groupedService = new Service(service.code, service.side, previousService == null ? service.number : service.number + previousService.number, service.date, service.sessionNumber);
            servicesMap.put(key, groupedService);
            servicesGrouped.add(groupedService);                                
        }
        return servicesGrouped;
    }
    
    /**
     * Fills only the fields that are still null, and the order of the steps matters. Ages are
     * computed first and only when both dates are known. If entryDate is derived later in the
     * method, the ages are not recomputed during this call.
     */
    public void calculateAge() {
        if (ageYears == null && birthDate != null && entryDate != null) {
            // The year difference is reduced by one when the birthday has not yet come in the
            // entry year. For birth 2000-06-15 and entry 2020-06-14 this gives 20 - 1 = 19.
            ageYears = entryDate.getYear() - birthDate.getYear();
            if (entryDate.getMonthValue()<birthDate.getMonthValue() || (entryDate.getMonthValue()==birthDate.getMonthValue() && entryDate.getDayOfMonth()<birthDate.getDayOfMonth())) {
                ageYears--;
            }
        }
        if (ageMonths == null && birthDate != null && entryDate != null) {
            // Month difference over whole years, reduced by one when the entry day of month is
            // earlier. The same dates give 240 - 1 = 239.
            ageMonths = 12*(entryDate.getYear() - birthDate.getYear()) + entryDate.getMonthValue() - birthDate.getMonthValue();
            if (entryDate.getDayOfMonth()<birthDate.getDayOfMonth()) {
                ageMonths--;
            }
        }
        if (ageDays == null && birthDate != null && entryDate != null) {
            ageDays = (int)(entryDate.toEpochDay() - birthDate.toEpochDay());
        }
        // With no entry date, it is derived from the birth date plus the age in years.
        if (entryDate == null && birthDate != null && ageYears != null) {
            entryDate = birthDate.plusYears(ageYears);
        }
        if (entryDate == null) {
            // set as earliest service date
            LocalDate earliest = null;
            for (Service service : services) {
                LocalDate date = service.date;
                if (date != null && (earliest == null || date.isBefore(earliest))) {
                    earliest = date;
                }                    
            }
            // Stays null when no service has a date.
            entryDate = earliest;
        }
        // The birth date is derived only after the entry date has had a chance to be filled from
        // the steps above.
        if (birthDate == null && ageYears != null && entryDate != null) {
            birthDate = entryDate.minusYears(ageYears);
        }
    }

    public boolean hasInvalidCodes() {
        for (Tarpo tarpo : tarpos) {
            // A negative amount, or a count of zero or less, counts as invalid. The same rule
            // without the amount check applies to services below.
            if (tarpo.amount < 0.0 || tarpo.number <= 0.0) {
                return true;
            }
        }
        for (Service service : services) {
            if (service.number <= 0) {
                return true;
            }
        }
        return false;        
    }
    
    public List<Service> extractPathologyServices() {
        return extractPathologyServices(PATHOLOGY_EXCEPTION_LAST_APPLICATION_YEAR);
    }
    
    /**
     * Returns a new list of the services whose specialty matches one of four fixed codes. The list
     * is empty when applicationYear is past the cutoff; the no-argument overload passes the cutoff
     * itself, so it always checks.
     */
    public List<Service> extractPathologyServices(int applicationYear) {
        List<Service> pathologyServices = new ArrayList<>();
        if (applicationYear>PATHOLOGY_EXCEPTION_LAST_APPLICATION_YEAR) {
            return pathologyServices;
        }
        for (Service service : services) {
            if ("M800.02".equals(service.getSpecialty())
                    || "M990.08".equals(service.getSpecialty())
                    || "M990.10".equals(service.getSpecialty())
                    || "M990.15".equals(service.getSpecialty())) 
            {
                pathologyServices.add(service);
            }
        }
        return pathologyServices;
    }

}
