/* Stand-in for the PBX host's mail component: sends nothing, records every mail it is asked to send. */
package de.starface.core.component.utils;

import de.starface.core.component.utils.mailbranding.TemplateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailComponent {

    /** Every mail sent (send or sendAsync), in order. */
    public final List<Mail> sent = new CopyOnWriteArrayList<>();

    public Mail mailTo(Collection<String> recipients) {
        return new Mail(new ArrayList<>(recipients));
    }

    public Mail mailTo(String[] recipients) {
        return mailTo(Arrays.asList(recipients));
    }

    /** A mail being built; the fields are what the caller set. */
    public class Mail {
        public final List<String> recipients;
        public String subject;
        public String text;
        public TemplateType templateType;
        public Locale locale;
        public String fromName;
        public boolean async;

        Mail(List<String> recipients) {
            this.recipients = recipients;
        }

        public Mail subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Mail text(String text) {
            this.text = text;
            return this;
        }

        public Mail templateType(TemplateType templateType) {
            this.templateType = templateType;
            return this;
        }

        public Mail locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Mail fromName(String fromName) {
            this.fromName = fromName;
            return this;
        }

        public void send() {
            sent.add(this);
        }

        public void sendAsync() {
            async = true;
            sent.add(this);
        }
    }
}
