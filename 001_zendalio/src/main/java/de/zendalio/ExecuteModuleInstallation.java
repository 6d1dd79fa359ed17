package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@ApiModel
@FpEvent("ExecuteModuleInstallation")
public class ExecuteModuleInstallation {
  /** Request id of the installation request. */
  public String requestId;

  /** Modul, das den Auftrag ausgelöst hat. */
  public String executorModuleId;

  /** Zu installierendes Modul. */
  public String targetModuleId;

  /** Zielversion. */
  public int targetVersion;

  /** Ob ein Downgrade erlaubt ist. */
  public boolean allowDowngrade;

  /** Akteur bzw. technischer Auslöser. */
  public String requestedBy;

  /**
   * targetVersion above is an int, while the accepted and executed events hold previous and
   * installed versions as Long.
   */
  public ExecutionTrigger trigger;
  public String timerName;
}
