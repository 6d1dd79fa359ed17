package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Wird geworfen nachdem eine Anweisung des Auftrags ausgeführt wurde.
 */
@ApiModel
@FpEvent("ModuleInstallationExecutedEvent")
public class ModuleInstallationExecutedEvent {
  
  /**
   * Known values for the error field; error itself is a plain String, so other texts are not
   * excluded.
   */
  public static final String ERROR_INVALID_REQUEST = "INVALID_REQUEST";
  public static final String ERROR_SELF_INSTALLATION = "SELF_INSTALLATION";
  public static final String ERROR_VERSION_NOT_AVAILABLE = "VERSION_NOT_AVAILABLE";
  public static final String ERROR_DOWNGRADE_NOT_ALLOWED = "DOWNGRADE_NOT_ALLOWED";
  public static final String ERROR_INSTALL_FAILED = "INSTALL_FAILED";
  
  public String requestId;
  public String executorModuleId;
  public String targetModuleId;
  public String targetModuleName;
  
  /** Angeforderte Zielversion. */
  public int requestedVersion;
  
  /** Aktuell installierte Version vor dem Installationsversuch. */
  public Long previousVersion;
  
  /** Tatsächlich installierte Version nach erfolgreicher Installation. */
  public Long installedVersion;
  
  /**
   * success and changed are separate flags; installedVersion is a Long and can stay null.
   */
  public boolean success;
  public boolean changed;
  public String error;
  public String requestedBy;
  public ExecutionTrigger trigger;
  public String timerName;
}
