/*
 * Wraps call list entries for serialization; the no-argument constructor starts with an immutable
 * empty list, while the other constructor and the setter store the passed list as is.
 */
package de.zendalio;

import java.util.Collections;
import java.util.List;

@SerializedData
public class CallList {

	private List<CallListEntry> callListEntries;

	public CallList() {
		callListEntries = Collections.emptyList();
	}

	public CallList(List<CallListEntry> callListEntries) {
		this.callListEntries = callListEntries;
	}

	public List<CallListEntry> getCallListEntries() {
		return callListEntries;
	}

	public void setCallListEntries(List<CallListEntry> callListEntries) {
		this.callListEntries = callListEntries;
	}

}
