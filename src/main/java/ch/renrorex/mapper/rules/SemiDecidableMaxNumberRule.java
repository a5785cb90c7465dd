package ch.renrorex.mapper.rules;

/**
 * A maximum number the mapper can check only within the session, though it may reach beyond it.
 */
public class SemiDecidableMaxNumberRule extends MaxNumberRule {

	public SemiDecidableMaxNumberRule(String description, int maxNumber, String context) {
		super(description, maxNumber, context);
	}
}
