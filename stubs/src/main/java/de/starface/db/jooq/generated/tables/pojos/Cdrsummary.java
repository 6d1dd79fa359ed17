/* Stand-in for the PBX host's generated jOOQ POJO of cdrsummary (filled by jOOQ by column name). */
package de.starface.db.jooq.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class Cdrsummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long callid;
    private Integer cdraccountid;
    private Integer calleraccountid;
    private String callernumber;
    private String callername;
    private Integer calledaccountid;
    private String callednumber;
    private String calledname;
    private Long starttime;
    private Long ringingtime;
    private Long linktime;
    private Long callresulttime;
    private Boolean incoming;
    private Boolean answered;
    private Boolean hasvoicemail;
    private Long duration;
    private String answeredbyusername;
    private Integer callresultcausedby;
    private String comment;
    private String commentauthor;
    private LocalDateTime commentmodified;
    private Boolean calledback;
    private String calledbackauthor;
    private LocalDateTime calledbackmodified;
    private Boolean deleted;

    public Long getId() { return id; }
    public Long getCallid() { return callid; }
    public Integer getCdraccountid() { return cdraccountid; }
    public Integer getCalleraccountid() { return calleraccountid; }
    public String getCallernumber() { return callernumber; }
    public String getCallername() { return callername; }
    public Integer getCalledaccountid() { return calledaccountid; }
    public String getCallednumber() { return callednumber; }
    public String getCalledname() { return calledname; }
    public Long getStarttime() { return starttime; }
    public Long getRingingtime() { return ringingtime; }
    public Long getLinktime() { return linktime; }
    public Long getCallresulttime() { return callresulttime; }
    public Boolean getIncoming() { return incoming; }
    public Boolean getAnswered() { return answered; }
    public Boolean getHasvoicemail() { return hasvoicemail; }
    public Long getDuration() { return duration; }
    public String getAnsweredbyusername() { return answeredbyusername; }
    public Integer getCallresultcausedby() { return callresultcausedby; }
    public String getComment() { return comment; }
    public String getCommentauthor() { return commentauthor; }
    public LocalDateTime getCommentmodified() { return commentmodified; }
    public Boolean getCalledback() { return calledback; }
    public String getCalledbackauthor() { return calledbackauthor; }
    public LocalDateTime getCalledbackmodified() { return calledbackmodified; }
    public Boolean getDeleted() { return deleted; }
}
