/* Stand-in for the PBX host's voicebox list entry: id, name, mailbox number and owning account. */
package de.vertico.starface.persistence.databean.config.voicebox;

public class VoiceboxListItemBean {
    private final int id;
    private final String voiceboxName;
    private final String mailboxNumber;
    private final int accountId;

    public VoiceboxListItemBean(int id, String voiceboxName, String mailboxNumber, int accountId) {
        this.id = id;
        this.voiceboxName = voiceboxName;
        this.mailboxNumber = mailboxNumber;
        this.accountId = accountId;
    }

    public int getId() {
        return id;
    }

    public String getVoiceboxName() {
        return voiceboxName;
    }

    public String getMailboxNumber() {
        return mailboxNumber;
    }

    public int getAccountId() {
        return accountId;
    }
}
