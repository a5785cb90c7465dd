package ch.renrorex.grouper.batchgrouper;

/**
 * A patient case could not be pre- or post-processed; the Batchgrouper skips it and goes on.
 */
public class PatientcaseProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PatientcaseProcessingException(String message) {
		super(message);
	}
}
