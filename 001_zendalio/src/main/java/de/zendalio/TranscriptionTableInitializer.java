/*
 * Creates fp_transcriptions when it is absent, then adds each column declared in
 * TranscriptionTable that the existing table lacks. This lets new columns reach databases created
 * earlier. Both steps run inside one withContext call. Failures are logged rather than thrown, so
 * a schema problem does not abort the caller.
 */
package de.zendalio;

import de.starface.db.datasource.AbstractJooqRepository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jooq.Constraint;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Initializer for transcription database table
 */
@Component
public class TranscriptionTableInitializer extends AbstractJooqRepository {

    private final ModuleLogger logger;

    @Autowired
    public TranscriptionTableInitializer(ModuleLogger logger) {
        this.logger = logger;
    }

    /**
     * Create transcription table if it doesn't exist
     */
    public void createTable() {
        logger.debug("Attempting to create transcription table");
        // Errors are caught inside the lambda. The caller gets no signal of failure beyond the log
        // entry.
        withContext(context -> {
            try {
                createTableWithColumns(context);
                
                logger.info("Successfully created transcription table");
            } catch (Exception e) {
                // Catches failures of the CREATE statement, which also skips the column checks.
                // Per-column failures are caught further down and do not reach here.
                logger.errorWithStack("Failed to create transcription table", e);
            }
        });
    }

    /**
     * Compatibility method for different JOOQ versions using reflection
     * 
     * @param context DSL context
     * @deprecated Use standard JOOQ API directly
     */
    @SuppressWarnings("unused")
    @Deprecated
    private void createTableCompat(DSLContext context) {
        logger.debug("Using compatibility mode to create transcription table");
        
        try {
            // Create table if not exists first
            Method createTableMethod = context.getClass().getMethod("createTableIfNotExists", Table.class);
            createTableMethod.setAccessible(true);
            Object createTableStep = createTableMethod.invoke(context, TranscriptionTable.TRANSCRIPTIONS);
            

            Method columnsMethod = createTableStep.getClass().getMethod("columns", Field[].class);
            columnsMethod.setAccessible(true);

            Object columnsStep = columnsMethod.invoke(createTableStep, (Object) TranscriptionTable.TRANSCRIPTIONS.fields());

            Constraint[] constraints = new Constraint[] {
                    DSL.primaryKey(TranscriptionTable.TRANSCRIPTIONS.id)
            };
            
            Method constraintMethod = columnsStep.getClass().getMethod("constraints", Constraint[].class);
            constraintMethod.setAccessible(true);
            Object finalStep = constraintMethod.invoke(columnsStep, (Object) constraints);
            
            // Execute via reflection
            Method executeMethod = finalStep.getClass().getMethod("execute");
            executeMethod.setAccessible(true);
            executeMethod.invoke(finalStep);
            
            // Verify columns exist
            for (Field<?> field : TranscriptionTable.TRANSCRIPTIONS.fields()) {
                context.alterTable(TranscriptionTable.TRANSCRIPTIONS)
                        .addColumnIfNotExists(field)
                        .execute();
            }
        } catch (NoSuchMethodError | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.errorWithStack("Failed to create table: " + e.getMessage(), e);
        }
    }

    /**
     * Create table using standard JOOQ API (version specific)
     */
    private void createTableWithColumns(DSLContext context){
        // A no-op when the table already exists, which is why the column loop that follows is
        // needed to bring older tables up to date.
        context.createTableIfNotExists(TranscriptionTable.TRANSCRIPTIONS)
                .columns(TranscriptionTable.TRANSCRIPTIONS.fields())
                .constraints(DSL.primaryKey(TranscriptionTable.TRANSCRIPTIONS.id))
                .execute();
        
        logger.debug("Table created, verifying all columns exist");
        

        // Each column gets its own try block, so one failing ALTER does not stop the remaining
        // columns from being checked.
        for (Field<?> field : TranscriptionTable.TRANSCRIPTIONS.fields()) {
            try {
                // Only adds columns that are absent. It does not change the type of an existing
                // column or drop columns that are no longer declared.
                context.alterTable(TranscriptionTable.TRANSCRIPTIONS)
                        .addColumnIfNotExists(field)
                        .execute();
                logger.trace("Verified column exists: " + field.getName());
            } catch (Exception e) {
                logger.warnWithStack("Failed to verify/add column " + field.getName(), e);
            }
        }
    }

}
