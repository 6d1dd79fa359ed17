package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

/**
 * Wird ausgelöst, sobald die Installationsanfrage eines Moduls angenommen wurde.
 */
@ApiModel
@FpEvent("ModuleInstallationAcceptedEvent")
public class ModuleInstallationAcceptedEvent {
  
  public String requestId;
  public String executorModuleId;
  public String executorModuleName;
  public long executorModuleVersion;
  public String targetModuleId;
  public int requestedVersion;
  /**
   * Boxed Long, so it can be null, unlike executorModuleVersion, a primitive long.
   */
  public Long previousVersion;
  
  /** Epoch millis when execution is scheduled */
  public long startsAt;
  public String requestedBy;
  
}
