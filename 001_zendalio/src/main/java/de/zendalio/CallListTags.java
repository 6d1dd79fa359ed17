/*
 * Holds five public string constants, each a fixed lowercase word.
 */
package de.zendalio;

public class CallListTags {

	public static final String CALL_LIST = "calllist";

	public static final String SUMMARY = "summary";

	public static final String TRANSCRIPTION = "transcription";

	public static final String CALLBACK = "callback";

	public static final String COMMENT = "comment";

}
