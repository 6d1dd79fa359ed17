/*
 * Sends module reports in two ways: as report events handed to the report component, and as mails
 * to the admin addresses or to one user. report and reportWithType fill defaults and funnel into
 * reportWithDetails. reportFormatted and reportWithMessage funnel into the synchronous
 * sendAdminMail. Every mail path reads the PBX setup's "lang" value as the mail locale.
 * Dependencies come either from Spring injection or from the beans of a module environment.
 */
package de.zendalio;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.core.component.reporting.ReportComponent;
import de.starface.core.component.utils.MailComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportNotifier {
    private final MailComponent mailComponent;
    private final PbxConfigurationService pbxConfigurationService;
    private final PersonAndAccountHandler personAndAccountHandler;
    private final ReportComponent reportComponent;

    @Autowired
    public ReportNotifier(
            MailComponent mailComponent,
            PbxConfigurationService pbxConfigurationService,
            PersonAndAccountHandler personAndAccountHandler,
            ReportComponent reportComponent
    ) {
        this.mailComponent = mailComponent;
        this.pbxConfigurationService = pbxConfigurationService;
        this.personAndAccountHandler = personAndAccountHandler;
        this.reportComponent = reportComponent;
    }

    public ReportNotifier(ModuleEnvironment environment) {
        this.mailComponent = environment.getBean(MailComponent.class);
        this.pbxConfigurationService = environment.getBean(PbxConfigurationService.class);
        this.personAndAccountHandler = environment.getBean(PersonAndAccountHandler.class);
        this.reportComponent = environment.getBean(ReportComponent.class);
    }

    public void report(String message) {
        // The null type and severity become MANUAL and INFO in reportWithDetails.
        this.reportWithType(message, null, null);
    }

    public void reportWithType(String message, ReportType type, ReportSeverity severity) {
        this.reportWithDetails(message, "", type, severity);
    }

    public void reportWithDetails(String message, String details, ReportType type, ReportSeverity severity) {
        // A null type falls back to MANUAL, a null severity to INFO and null details to the empty
        // string. Type and severity travel as their constant names, so ERROR and WARNING are sent
        // as "ERROR" and "WARNING".
        var actualType = Optional.ofNullable(type).orElse(ReportType.MANUAL);
        var actualSeverity = Optional.ofNullable(severity).orElse(ReportSeverity.INFO);
        reportComponent.onReportEvent(ReportEventFactory.newReportEvent(
            message,
            Optional.ofNullable(details).orElse(""),
            actualType.name(),
            actualSeverity.name()
        ));
    }

    public void reportFormatted(String moduleName, String action, String subAction, String message) {
        // Subject example: moduleName "Sync", action "Import" and subAction "Users" give "Sync
        // Report: Import - Users". A blank subAction drops the " - " part. The null sender picks
        // the default sender name.
        this.sendAdminMail(
                String.format("%s Report: %s", moduleName, action) + (StringUtils.isNotBlank(subAction) ? " - " + subAction : ""),
                message,
                null
        );
    }

    /**
     * Sendet Email an Admins.
     *
     * @param subject     Betreff
     * @param description Beschreibung
     */
    public void reportWithMessage(String subject, String description) {
        this.sendAdminMail(subject, description, null);
    }

    /**
     * Sendet Email an Admin
     * @param rawSubject Betreff
     * @param rawText Inhalt
     * @param rawFrom Absendername
     */
    public void sendAdminMail(String rawSubject, String rawText, String rawFrom) {
        // A blank subject or sender name is replaced by a fixed default, and blank text becomes
        // empty. null counts as blank here.
        String subject = StringUtils.isNotBlank(rawSubject) ? rawSubject : "STARFACE Module Report";
        String text = StringUtils.isNotBlank(rawText) ? rawText : "";
        String from = StringUtils.isNotBlank(rawFrom) ? rawFrom : "STARFACE Module Benachrichtigung";

        var configSetup = pbxConfigurationService.setup();
        // The cast requires the "lang" config value to be a Locale; a value of another type throws
        // ClassCastException before any mail is built.
        Locale lang = (Locale) ConfigUtil.configValue(configSetup, "lang");
        // Copying into a HashSet drops duplicate admin addresses. Unlike sendAdminMailAsync, an
        // empty set still goes on to mailTo and send.
        var admins = new HashSet<>(personAndAccountHandler.getAdminMailAdresses());
        mailComponent.mailTo(admins)
                .subject(subject)
                .text(text)
                .templateType(TemplateType.ADMIN)
                .locale(lang)
                .fromName(from)
                .send();
    }

    public void sendAdminMailAsync(String rawSubject, String rawText, String rawFrom) {
        String subject = StringUtils.isNotBlank(rawSubject) ? rawSubject : "STARFACE Module Report";
        String text = StringUtils.isNotBlank(rawText) ? rawText : "";
        String from = StringUtils.isNotBlank(rawFrom) ? rawFrom : "STARFACE Module Benachrichtigung";

        var configSetup = pbxConfigurationService.setup();
        Locale lang = (Locale) ConfigUtil.configValue(configSetup, "lang");
        var admins = new HashSet<>(personAndAccountHandler.getAdminMailAdresses());
        // With no admin addresses, no mail is built or queued and the method simply returns.
        if (admins.isEmpty()) {
            return;
        }
        mailComponent.mailTo(admins)
                .subject(subject)
                .text(text)
                .templateType(TemplateType.ADMIN)
                .locale(lang)
                .fromName(from)
                .sendAsync();
    }

    public void sendUserMail(String userEmail, String senderMail, String subject, String message) {
        // A blank recipient means nothing is sent. Subject and message are passed as given,
        // without defaults, and senderMail is used as the sender display name.
        if (StringUtils.isBlank(userEmail)) {
            return;
        }

        var configSetup = pbxConfigurationService.setup();
        Locale lang = (Locale) ConfigUtil.configValue(configSetup, "lang");
        mailComponent.mailTo(new String[]{userEmail})
                .subject(subject)
                .text(message)
                .templateType(TemplateType.USER)
                .locale(lang)
                .fromName(senderMail)
                .sendAsync();
    }


}
