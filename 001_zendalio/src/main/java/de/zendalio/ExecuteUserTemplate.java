/*
 * Public-field request tagged @FpEvent that carries a template id, a list of account ids and a
 * flag for admins.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

import java.util.List;

@FpEvent("ExecuteUserTemplate")
@SerializedData
public class ExecuteUserTemplate {
    public String templateId;
    public List<Integer> accountIds;
    public boolean includeAdmins;
}
