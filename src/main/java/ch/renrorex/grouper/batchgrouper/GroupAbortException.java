package ch.renrorex.grouper.batchgrouper;

/**
 * Ends a batch grouping run; the exit code tells why.
 */
public class GroupAbortException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exitCode;

	public GroupAbortException(int exitCode) {
		super("Batch grouping aborted with exit code " + exitCode);
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}
}
