/* Stand-in for the PBX host's report component: records the report events it is given. */
package de.starface.core.component.reporting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportComponent {

    /** Every event received, in order, for a run or test to read. */
    public final List<ReportEvent> events = new CopyOnWriteArrayList<>();

    public void onReportEvent(ReportEvent event) {
        events.add(event);
    }
}
