/*
 * Snapshots a call into public fields: its UUID as text, plus one CallLegInfo built from each
 * value in the call's leg map.
 */
package de.zendalio;

import de.starface.callhandling.callmodel.Call;

import java.util.List;
import java.util.stream.Collectors;

@ApiModel
public class CallInfo {
    public String id;
    public List<CallLegInfo> callLegs;

    public CallInfo(Call call) {
        this.id = call.getCallUuid().toString();
        this.callLegs = call.getAllCallLegs().values().stream()
            .map(CallLegInfo::new).collect(Collectors.toList());
    }
}
