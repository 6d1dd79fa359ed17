/*
 * Checks that a database connection can be opened through ModuleScopes and aborts module start
 * with DatabaseUnavailableException when it cannot. probeDatabase opens one connection and closes
 * it again at once. On SQLException, reportOutage writes a multi-line ERROR block and the thrown
 * exception carries the short text from buildOutageMessage. The static outageReported flag is
 * shared by every caller and keeps the block to one per outage. A successful probe clears the
 * flag, so the next failure logs the block again.
 */
package de.zendalio;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks whether the module can obtain a database connection. If it cannot,
 * an explanatory ERROR block is written to the log once per outage and a
 * {@link DatabaseUnavailableException} is thrown, aborting the module start.
 */
public final class DatabaseHealthProbe {

    /**
     * True once an outage block has been logged and no successful probe has cleared it since.
     */
    private static final AtomicBoolean outageReported = new AtomicBoolean(false);

    private DatabaseHealthProbe() {
        // not instantiable
    }

    public static void probeDatabase(ModuleScopes moduleScopes, ModuleLogger log, String moduleName) {
        try (Connection ignored = moduleScopes.getConnection()) {
            // A successful open ends the outage, so the next failure logs the full block again.
            outageReported.set(false);
        } catch (SQLException e) {
            reportOutage(log, moduleName, e);
            throw new DatabaseUnavailableException(buildOutageMessage(moduleName, e), e);
        } catch (Throwable t) {
            log.trace("Module database health probe failed unexpectedly: " + t);
            // Without a connection the start is aborted here too.
            throw new DatabaseUnavailableException("Module database health probe failed unexpectedly: " + t, t);
        }
    }

    private static void reportOutage(ModuleLogger log, String moduleName, SQLException e) {
        // compareAndSet lets only the first failing caller after a reset write the block; repeated
        // or concurrent failures return here and only get the exception.
        if (!outageReported.compareAndSet(false, true)) {
            return;
        }
        final String who = StringUtils.isBlank(moduleName) ? "Dieses Modul" : moduleName;
        final String code = e.getSQLState() != null ? e.getSQLState() : "?";
        final String detail = e.getMessage() != null ? e.getMessage() : e.toString();
        log.error("========== " + who + ": KEIN DATENBANKZUGRIFF (KEIN MODULFEHLER) ==========");
        log.error("Die STARFACE stellt diesem Modul aktuell KEINE Datenbank bereit.");
        log.error("Ursache (Derby SQLState " + code + "): " + detail);
        log.error("Folge: Einstellungen/Zustand koennen nicht gelesen oder gespeichert werden.");
        log.error("Die folgenden 'PersistenceException'-Meldungen sind nur Folgefehler hiervon.");
        log.error("MASSNAHME: STARFACE-Dienst neu starten (bzw. PBX neu starten).");
        log.error("Bleibt es nach dem Neustart bestehen: Plattenplatz/Rechte im");
        log.error("Modulverzeichnis (.../module/modules/repo/<modul-id>/var/) pruefen.");
        log.error("HINWEIS: Der Modulstart wird abgebrochen, bis wieder eine DB da ist.");
        log.error("===================================================================");
    }

    private static String buildOutageMessage(String moduleName, SQLException e) {
        // Same fallbacks as the log block: a blank module name becomes a generic subject and a
        // null SQLState becomes "?".
        final String who = StringUtils.isBlank(moduleName) ? "Dieses Modul" : moduleName;
        final String code = e.getSQLState() != null ? e.getSQLState() : "?";
        return who + ": Keine Datenbank von STARFACE verfuegbar (Derby "
                + code + ") - Modulstart abgebrochen, STARFACE-Dienst neu starten.";
    }
}
