package com.stambia.app.execution.migration;

/**
 * The one-shot migration of the logs kept before the analytics store existed, run by
 * Activator.convertLogs() after a fresh database is seeded. This plug-in names no store or
 * format of such old logs anywhere, so there is nothing here to read and nothing is migrated.
 */
public class OldLogsMigration {

    /**
     * Has no effect, so calling it again changes nothing.
     */
    public static void logsMigration() {
    }

    /**
     * Static use only.
     */
    private OldLogsMigration() {
    }
}
