/*
 * Converts a database call summary row into a CallListEntry. Each nullable column is replaced by
 * an empty string, zero or false, and the two modification timestamps become ISO local date-time
 * text, or an empty string when absent. The eight trailing strings and five durations are passed
 * as empty or zero placeholders. CallListService hands every mapped entry straight to
 * CallEntryEnricher.enrich, which fills those placeholders.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;

import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapping vom DB Entity auf das Anruf-Objekt der WebApp.
 */
@Component
public class CallEntryMapper {
    /**
     * ISO_LOCAL_DATE_TIME writes date and time without any offset or zone, separated by a "T".
     */
    private final static DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    @Autowired
    public CallEntryMapper() {
        // Needed for spring
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.registerModule(new JavaTimeModule());
    }

    public CallListEntry toCallEntry(Cdrsummary entity) {
        // Arguments are positional, so their order must match the CallListEntry constructor
        // exactly; a shift silently puts values in the wrong fields.
        return new CallListEntry(entity.getId(), entity.getCallid(),
                orZeroInt(entity.getCdraccountid()), orZeroInt(entity.getCalleraccountid()),
                orEmpty(entity.getCallernumber()), orEmpty(entity.getCallername()),
                orZeroInt(entity.getCalledaccountid()), orEmpty(entity.getCallednumber()),
                orEmpty(entity.getCalledname()),
                orZeroLong(entity.getStarttime()), orZeroLong(entity.getRingingtime()),
                orZeroLong(entity.getLinktime()), orZeroLong(entity.getCallresulttime()),
                orFalse(entity.getIncoming()), orFalse(entity.getAnswered()),
                orFalse(entity.getHasvoicemail()), orZeroLong(entity.getDuration()),
                orEmpty(entity.getAnsweredbyusername()), orZeroInt(entity.getCallresultcausedby()),
                orEmpty(entity.getComment()), orEmpty(entity.getCommentauthor()),
                entity.getCommentmodified() != null ? entity.getCommentmodified().format(isoDateTimeFormatter) : "",
                orFalse(entity.getCalledback()), orEmpty(entity.getCalledbackauthor()),
                entity.getCalledbackmodified() != null ? entity.getCalledbackmodified().format(isoDateTimeFormatter) : "",
                orFalse(entity.getDeleted()),
                // Felder, die später angereichert werden
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                // Dauern, die im CallEntryEnricher berechnet werden
                0L,
                0L,
                0L,
                0L,
                0L
        );
    }

        /**
         * Only null is replaced here. A null caller name becomes "", which enrich's trim check
         * treats as missing and turns into the "---" placeholder.
         */
        private static String orEmpty (String s){
            return s != null ? s : "";
        }

        /**
         * A missing account id becomes 0, so enrich's "> 0" test fails and it uses the stored name
         * instead of looking one up.
         */
        private static Integer orZeroInt (Integer i){
            return i != null ? i : 0;
        }

        /**
         * A missing ringing or link time becomes 0, which enrich's "<= 0" checks replace with the
         * link or result time.
         */
        private static Long orZeroLong (Long l){
            return l != null ? l : 0L;
        }

        private static Boolean orFalse (Boolean b){
            return b != null ? b : false;
        }
    }
