/*
 * Event record with public fields, sent and received as JSON through FpEventBus under the name
 * "ActionButtonEvent".
 */
package de.zendalio.core.fpevents.events.common;

import de.zendalio.ApiModel;
import de.zendalio.core.fpevents.FpEvent;

@ApiModel
@FpEvent("ActionButtonEvent")
public class ActionButtonEvent {

	public String moduleId;

	public String moduleName;

	public String buttonUuid;

	public int buttonIndex;

	public String buttonName;

	public int accountId;

	public long timestamp;

	public Object payload;
}
