package ch.renrorex;

/**
 * An ICD diagnosis or a Tessiner code.
 */
public class Diagnosis extends Code {

    private static final long serialVersionUID = -2795361946302412207L;

    public enum DiagnosisType {
        ICD,
        TESSINER_CODE
    }

    public final DiagnosisType type;

    public Diagnosis(String code) {
        this(code, DiagnosisType.ICD);
    }

    public Diagnosis(String code, DiagnosisType type) {
        super(code);
        this.type = type;
    }

    public Diagnosis(Diagnosis other) {
        this(other.code, other.type);
        copyFields(other);
    }

    /**
     * The code alone, as the case CSV holds it.
     */
    @Override
    public String toString() {
        return code;
    }
}
