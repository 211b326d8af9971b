/*
 * Patterns for text messages: each starts with a marker (#NJ, #UJ, #AJ, #EJ, #DA) followed by
 * capture groups for a 32-char job id, a 13-digit timestamp and an acknowledge id.
 */
package de.ixmeTor.ACCApp.helper;

public class RegularExpressions {
	/**
	 * The character class also admits a literal '|' alongside lowercase letters and digits.
	 */
	private final static String JOB_ID = "([a-z|0-9]{32})";
	private final static String TIMESTAMP = "([0-9]{13})";
	private final static String ACKN_ID_MANDATORY = "([0-9]+)";
	private final static String ACKN_ID_OPTIONAL = "([0-9]*)";
	public final static String NEW_JOB_WITHOUT_ACKN_REGEX = "#NJ" + JOB_ID
			+ TIMESTAMP + "#(.*)";
	/**
	 * Replacing the trailing "#(.*)" inserts a mandatory acknowledge id between the timestamp and
	 * '#'.
	 */
	public final static String NEW_JOB_WITH_ACKN_REGEX = NEW_JOB_WITHOUT_ACKN_REGEX.replace("#(.*)", ACKN_ID_MANDATORY + "#(.*)");
	public final static String MESSAGE_GONE_REGEX = "#UJ" + JOB_ID
			+ TIMESTAMP + ACKN_ID_OPTIONAL + "#(.*)";
	public final static String USER_ACKNOWLEDGED_REGEX = "#AJ" + JOB_ID
			+ TIMESTAMP + ACKN_ID_OPTIONAL;
	public final static String ESCALATION_SUCCESSFUL_REGEX = "#EJ" + JOB_ID
			+ TIMESTAMP + ACKN_ID_OPTIONAL + "#(.*);(.*)";
	public final static String DATA_REGEX = "#DA([a-z|0-9|A-Z]*)#(.*)";
	/**
	 * Greedy .* spans from the first opening tag to the last closing tag.
	 */
	public final static String TCP_MESSAGE_REGEX = "<TCPMessage>.*</TCPMessage>";
}
