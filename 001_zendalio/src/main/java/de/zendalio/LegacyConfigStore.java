package de.zendalio;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Typed accessors over fixed keys. License data, service plan infos, version ring, auto update and
 * SSH tunnels go to the persistent store. Instance name, expert mode, compression, progress lists,
 * the temp backup switch and transcription settings go to the transient store.
 */
@Component
public class LegacyConfigStore extends SettingsHolder {

    /**
     * Used in both stores under the same name; the transient and the persistent flag are separate
     * values.
     */
    private static final String INITIALIZED_KEY = "INITIALIZED";
    private static final String LAST_INSTANCE_NAME_KEY = "LAST_INSTANCE_NAME";
    private static final String LICENSE_KEY_KEY = "LICENSE_KEY";
    /**
     * Distinct from LICENSE_IS_VALID_KEY: this one flags the key as valid, the other the license.
     * The two stored names must stay different.
     */
    private static final String LICENSE_VALID_KEY_KEY = "LICENSE_VALID_KEY";
    private static final String LICENSE_EXPIRY_KEY = "LICENSE_EXPIRY";
    private static final String LICENSE_IS_EXPIRED_KEY = "LICENSE_IS_EXPIRED";
    private static final String LICENSE_USER_LIMIT_KEY = "LICENSE_USER_LIMIT";
    private static final String LICENSE_IS_OVER_USER_LIMIT_KEY = "LICENSE_IS_OVER_USER_LIMIT";
    private static final String LICENSE_USED_USERS_KEY = "LICENSE_USED_USERS";
    private static final String LICENSE_DETAILS_KEY = "LICENSE_DETAILS";
    private static final String LICENSE_FEATURES_KEY = "LICENSE_FEATURES";
    private static final String LICENSE_IS_VALID_KEY = "LICENSE_IS_VALID";
    private static final String SERVICE_PLAN_INFOS_KEY = "SERVICE_PLAN_INFOS";
    private static final String VERSION_RING_KEY = "VERSION_RING";
    private static final String EXPERT_MODE_KEY = "EXPERT_MODE";
    private static final String AUTO_UPDATE_KEY = "AUTO_UPDATE";
    /**
     * Only a prefix. The stored key is this plus the list id, so id "42" gives "PROGRESS_LIST_42".
     */
    private static final String PROGRESS_LIST_PREFIX_KEY = "PROGRESS_LIST_";
    private static final String COMPRESSION_KEY = "COMPRESSION";
    private static final String SSH_TUNNEL_CONFIGS_KEY = "SSH_TUNNEL_CONFIGS";
    private static final String DISABLE_TEMP_BACKUP_KEY = "DISABLE_TEMP_BACKUP";
    private static final String TRANSCRIPTION_SETTINGS_KEY = "TRANSCRIPTION_SETTINGS";

    /**
     * Constructor used by Spring injection.
     */
    @Autowired
    public LegacyConfigStore(ModuleContextFactory moduleContextFactory) {
        super(moduleContextFactory);
    }

    /**
     * For use without Spring: builds its own factory from the given environment.
     */
    public LegacyConfigStore(ModuleEnvironment moduleEnvironment) {
        super(new ModuleContextFactory(moduleEnvironment));
    }

    /**
     * Setzt alle transienten Daten zurück.
     */
    public void clearTransientSettings() {
        // Removes every key in the transient store, not only the keys named in this class.
        transientStore.clear();
    }

    /**
     * Setzt alle persistenten Daten zurück.
     */
    public void clearPersistentSettings() {
        // Removes every key in the persistent store, including all license data and SSH tunnel
        // configurations.
        persistentStore.clear();
    }

    /**
     * Gibt den Wert des Attributs {@code initialized} zurück.
     *
     * @return boolean
     */
    public boolean isInitializedTransient() {
        return transientStore.getBoolean(INITIALIZED_KEY);
    }

    /**
     * Setzt den Wert des Attributs {@code initialized}.
     *
     * @param initialized boolean
     */
    public void setInitializedTransient(boolean initialized) {
        // Writes the transient flag only; isInitializedPersistent is not affected.
        transientStore.setIfChanged(INITIALIZED_KEY, initialized);
    }

    /**
     * Gibt den Wert des Attributs {@code initialized} zurück.
     *
     * @return boolean
     */
    public boolean isInitializedPersistent() {
        return persistentStore.getBoolean(INITIALIZED_KEY);
    }

    /**
     * Setzt den Wert des Attributs {@code initialized}.
     *
     * @param initialized boolean
     */
    public void setInitializedPersistent(boolean initialized) {
        // Writes the persistent flag only; isInitializedTransient is not affected.
        persistentStore.setIfChanged(INITIALIZED_KEY, initialized);
    }

    /**
     * Gibt den letzten benutzten CTI-Instanznamen zurück.
     *
     * @return der Name als String
     */
    public String getLastInstanceName() {
        // Kept in the transient store, unlike the license values below.
        return transientStore.getString(LAST_INSTANCE_NAME_KEY);
    }

    /**
     * Speichert den letzten benutzten CTI-Instanznamen.
     *
     * @param lastInstanceName der Name als String
     */
    public void setLastInstanceName(String lastInstanceName) {
        transientStore.setIfChanged(LAST_INSTANCE_NAME_KEY, lastInstanceName);
    }

    /**
     * Gibt den Lizenzschlüssel zurück.
     *
     * @return der Schlüssel als String
     */
    public String getLicenseKey() {
        return persistentStore.getString(LICENSE_KEY_KEY);
    }

    /**
     * Speichert den Lizenzschlüssel.
     *
     * @param licenseKey der Schlüssel als String
     */
    public void setLicenseKey(String licenseKey) {
        persistentStore.setIfChanged(LICENSE_KEY_KEY, licenseKey);
    }

    /**
     * Gibt zurück, ob der gespeicherte Lizenzschlüssel als gültig eingestuft wurde.
     *
     * @return boolean
     */
    public boolean isLicenseKeyValid() {
        return persistentStore.getBoolean(LICENSE_VALID_KEY_KEY);
    }

    /**
     * Setzt, ob der gespeicherte Lizenzschlüssel als gültig eingestuft wurde.
     *
     * @param licenseKeyValid boolean
     */
    public void setLicenseKeyValid(boolean licenseKeyValid) {
        persistentStore.setIfChanged(LICENSE_VALID_KEY_KEY, licenseKeyValid);
    }

    /**
     * Gibt das Ablaufdatum des Schlüssels zurück.
     *
     * @return Das Ablaufdatum als long
     */
    public long getLicenseExpiry() {
        return persistentStore.getLong(LICENSE_EXPIRY_KEY);
    }

    /**
     * Setzt das Ablaufdatum für den Schlüssel.
     *
     * @param licenseExpiry Das Ablaufdatum als long
     */
    public void setLicenseExpiry(long licenseExpiry) {
        persistentStore.setIfChanged(LICENSE_EXPIRY_KEY, licenseExpiry);
    }

    /**
     * Gibt zurück, ob der gespeicherte Lizenzschlüssel als abgelaufen markiert ist.
     *
     * @return boolean
     */
    public boolean isLicenseExpired() {
        return persistentStore.getBoolean(LICENSE_IS_EXPIRED_KEY);
    }

    /**
     * Setzt, ob der gespeicherte Lizenzschlüssel als abgelaufen eingestuft wurde.
     * {@code true}, wenn bekannt ist, dass der Schlüssel abgelaufen ist, sonst {@code false}
     *
     * @param licenseExpired boolean
     */
    public void setLicenseExpired(boolean licenseExpired) {
        persistentStore.setIfChanged(LICENSE_IS_EXPIRED_KEY, licenseExpired);
    }

    /**
     * Gibt die maximale User Limit zurück.
     *
     * @return Die maximale Anzahl an User als {@link Integer}
     */
    public int getLicenseUserLimit() {
        return persistentStore.getInt(LICENSE_USER_LIMIT_KEY);
    }

    /**
     * Setzt die maximale User Limit.
     *
     * @param userLimit Die maximale Anzahl an User als {@link Integer}
     */
    public void setLicenseUserLimit(int userLimit) {
        persistentStore.setIfChanged(LICENSE_USER_LIMIT_KEY, userLimit);
    }

    /**
     * Gibt zurück, ob die Lizenz als über dem User Limit markiert ist.
     *
     * @return boolean
     */
    public boolean isLicenseOverUserLimit() {
        return persistentStore.getBoolean(LICENSE_IS_OVER_USER_LIMIT_KEY);
    }

    /**
     * Setzt, ob die Lizenz als über dem User Limit eingestuft wurde.
     * {@code true}, wenn das User Limit überschritten ist, sonst {@code false}
     *
     * @param licenseOverUserLimit boolean
     */
    public void setLicenseOverUserLimit(boolean licenseOverUserLimit) {
        persistentStore.setIfChanged(LICENSE_IS_OVER_USER_LIMIT_KEY, licenseOverUserLimit);
    }

    /**
     * Gibt die benutzte Anzahl an User der Lizenz zurück.
     *
     * @return Die benutzte Anzahl an User als {@link Integer}
     */
    public int getLicenseUsedUsers() {
        return persistentStore.getInt(LICENSE_USED_USERS_KEY);
    }

    /**
     * Setzt die benutzte Anzahl an User der Lizenz.
     *
     * @param usedUsers Die benutzte Anzahl an User als {@link Integer}
     */
    public void setLicenseUsedUsers(int usedUsers) {
        persistentStore.setIfChanged(LICENSE_USED_USERS_KEY, usedUsers);
    }

    /**
     * Gibt die Details der Lizenz zurück.
     *
     * @return Die Details als {@link String}
     */
    public String getLicenseDetails() {
        return persistentStore.getString(LICENSE_DETAILS_KEY);
    }

    /**
     * Setzt die Details der Lizenz.
     *
     * @param details Die Details als {@link String}
     */
    public void setLicenseDetails(String details) {
        persistentStore.setIfChanged(LICENSE_DETAILS_KEY, details);
    }

    /**
     * Gibt die Features der Lizenz zurück.
     *
     * @return Eine Liste mit Features als {@link String}en
     */
    public List<String> getLicenseFeatures() {
        // Reads back the JSON array that setLicenseFeatures stores as one text.
        return persistentStore.getArray(LICENSE_FEATURES_KEY, String[].class);
    }

    /**
     * Speichert die Features der Lizenz.
     *
     * @param licenseFeatures Eine Liste mit Features als {@link String}en
     */
    public void setLicenseFeatures(List<String> licenseFeatures) {
        // The whole list is stored as one JSON text, not as separate values.
        persistentStore.putList(LICENSE_FEATURES_KEY, licenseFeatures);
    }

    /**
     * Gibt zurück, ob die Lizenz als valide markiert ist.
     *
     * @return boolean
     */
    public boolean isLicenseValid() {
        return persistentStore.getBoolean(LICENSE_IS_VALID_KEY);
    }

    /**
     * Setzt, ob der gespeicherte Lizenzschlüssel als valide eingestuft wurde.
     * {@code true}, wenn bekannt ist, dass der Schlüssel gültig ist, sonst {@code false}
     *
     * @param licenseValid boolean
     */
    public void setLicenseValid(boolean licenseValid) {
        persistentStore.setIfChanged(LICENSE_IS_VALID_KEY, licenseValid);
    }

    /**
     * Löscht die Service Plan Infos aus dem Modul-Store.
     */
    public void clearServicePlanInfos() {
        // Removes the key instead of storing an empty value.
        persistentStore.remove(SERVICE_PLAN_INFOS_KEY);
    }

    /**
     * Liest die gespeicherten Service Plan Infos als JSON.
     *
     * @return Die Service Plan Infos
     */
    public JsonNode getServicePlanInfos() {
        // Parses the JSON text written by setServicePlanInfos.
        return persistentStore.getAs(SERVICE_PLAN_INFOS_KEY, JsonNode.class);
    }

    /**
     * Ermöglicht das Setzen der Service Plan Infos.
     *
     * @param servicePlanInfos die Service Plan Infos als JSON
     */
    public void setServicePlanInfos(JsonNode servicePlanInfos) {
        // servicePlanInfos must not be null. Its toString() JSON text is what gets stored.
        persistentStore.setIfChanged(SERVICE_PLAN_INFOS_KEY, servicePlanInfos.toString());
    }

    /**
     * Gibt den Update-Kanal zurück.
     *
     * @return der {@link ReleaseChannel}, {@link ReleaseChannel#REL} wenn keiner gültig gespeichert ist
     */
    public ReleaseChannel getVersionRing() {
        final String stored = persistentStore.getString(VERSION_RING_KEY);
        // valueOf throws IllegalArgumentException for an empty or unknown name and
        // NullPointerException for null; both cases give REL.
        try {
            return ReleaseChannel.valueOf(stored);
        } catch (IllegalArgumentException | NullPointerException e) {
            return ReleaseChannel.REL;
        }
    }

    /**
     * Setzt den update Kanal.
     *
     * @param updateChannel {@link ReleaseChannel}
     */
    public void setVersionRing(ReleaseChannel updateChannel) {
        // Stored by constant name, so renaming a ReleaseChannel constant makes values stored under
        // the old name read back as REL. updateChannel must not be null.
        persistentStore.setIfChanged(VERSION_RING_KEY, updateChannel.name());
    }

    /**
     * Setzt, ob im Experten Modus gearbeitet wird.
     *
     * @param expertMode der gesetzte Status des Experten Modus. {@code true}, wenn der Experten Modus an ist, sonst {@code false}
     */
    public void setExpertMode(boolean expertMode) {
        transientStore.setIfChanged(EXPERT_MODE_KEY, expertMode);
    }

    /**
     * Gibt zurück ob im Experten Modus gearbeitet wird.
     *
     * @return {@code true}, wenn der Experten Modus an ist, sonst {@code false}
     */
    public boolean isExpertMode() {
        return transientStore.getBoolean(EXPERT_MODE_KEY);
    }

    /**
     * Gibt zurück, ob eine komprimierte Datei verwendet werden soll.
     *
     * @return der Status der Komprimierung als boolean
     */
    public boolean isCompression() {
        return transientStore.getBoolean(COMPRESSION_KEY);
    }

    /**
     * Setzt, ob eine komprimierte Datei verwendet werden soll.
     *
     * @param compression als boolean
     */
    public void setCompression(boolean compression) {
        transientStore.setIfChanged(COMPRESSION_KEY, compression);
    }

    /**
     * Gibt zurück ob das Modul sich selbst Updaten soll.
     *
     * @return {@code true}, wenn das Modul ein Update durchführen soll, sonst {@code false}
     */
    public boolean isAutoUpdate() {
        return persistentStore.getBoolean(AUTO_UPDATE_KEY);
    }

    /**
     * Setzt ob das Modul sich selbst Updaten soll.
     *
     * @param autoUpdate {@code true}, wenn das Modul ein Update durchführen soll, sonst {@code false}
     */
    public void setAutoUpdate(boolean autoUpdate) {
        persistentStore.setIfChanged(AUTO_UPDATE_KEY, autoUpdate);
    }

    /**
     * Speichert die mit der id identifizierte {@link List} in der Datenbank. Enthält die Liste mehr als 10 Elemente,
     * werden nur die ersten 10 gespeichert.
     *
     * @param id            als String
     * @param progressTrackerList als {@link List}
     */
    public void setProgressList(String id, List<ProgressTracker> progressTrackerList) {
        // Copies first, so the stored sublist is a view of the copy and the caller's list stays
        // unchanged. A null list throws here.
        final List<ProgressTracker> list = new ArrayList<>(progressTrackerList);
        // Example: 15 entries store only indices 0 to 9. Lists of 10 or fewer entries are stored
        // whole.
        if (progressTrackerList.size() > 10) {
            transientStore.putList(PROGRESS_LIST_PREFIX_KEY + id, list.subList(0, 10));
        } else {
            transientStore.putList(PROGRESS_LIST_PREFIX_KEY + id, list);
        }
    }

    /**
     * Gibt alle Elemente der mit der id identifizierten {@link List} in {@link List} zurück.
     *
     * @param id als String
     * @return die Daten als {@link List}
     */
    public List<ProgressTracker> getProgressList(String id) {
        // Builds the key the same way as setProgressList, so the id must match exactly.
        return transientStore.getArray(PROGRESS_LIST_PREFIX_KEY + id, ProgressTracker[].class);
    }

    /**
     * Gibt alle SSH-Tunnel Konfigurationen zurück. Falls keine SSH Tunnel Konfiguration enthalten ist, ist die List leer.
     *
     * @return Die SSH-Tunnel Konfigurationen.
     */
    public List<TunnelConfig> getSshTunnelConfigs() {
        return persistentStore.getArray(SSH_TUNNEL_CONFIGS_KEY, TunnelConfig[].class);
    }

    /**
     * Setzt die SSH-Tunnel Konfigurationen.
     *
     * @param sshTunnelConfigs Die SSH-Tunnel Konfiguration als List
     */
    public void setSshTunnelConfigs(List<TunnelConfig> sshTunnelConfigs) {
        persistentStore.putList(SSH_TUNNEL_CONFIGS_KEY, sshTunnelConfigs);
    }

    /**
     * Gibt zurück, ob in das Temp Verzeichnis gesichert werden darf.
     *
     * @return {@code true}, wenn nicht gesichert werden soll, sonst {@code false}
     */
    public boolean isDisableTempBackup() {
        // Inverted meaning: true forbids backups into the temp directory.
        return transientStore.getBoolean(DISABLE_TEMP_BACKUP_KEY);
    }

    /**
     * Setzt, ob in das Temp Verzeichnis gesichert werden darf.
     *
     * @param disableTempBackup {@code true}, wenn nicht gesichert werden soll, sonst {@code false}
     */
    public void setDisableTempBackup(boolean disableTempBackup) {
        transientStore.setIfChanged(DISABLE_TEMP_BACKUP_KEY, disableTempBackup);
    }

    /**
     * Liest die TranscriptionSettings aus der DB und deserialisiert sie in den übergebenen Typ.
     */
    public <T> T getTranscriptionSettings(Class<T> clazz) {
        // Reads the JSON under TRANSCRIPTION_SETTINGS from the transient store; clazz decides the
        // type it is read into.
        return transientStore.getAs(TRANSCRIPTION_SETTINGS_KEY, clazz);
    }

    public void clearTranscriptionSettings() {
        // Removes the key instead of storing an empty value.
        transientStore.remove(TRANSCRIPTION_SETTINGS_KEY);
    }
}
