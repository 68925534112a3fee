/*
 * Holds one shared factory for the logs entities. INSTANCE exists from class load, but its factory
 * stays null until initialize() runs, so getModelFactory() returns null before that.
 */
package com.stambia.app.execution.jpa.logs;

/**
 * The logs model. Its factory is there once {@link #initialize()} has run.
 */
public class LogsModelPackage {

    public static final LogsModelPackage INSTANCE = new LogsModelPackage();

    private ModelFactory modelFactory;

    /**
     * Each call replaces the factory with a new one; the factory keeps no state, so repeat calls
     * are harmless.
     */
    public static void initialize() {
        INSTANCE.modelFactory = new ModelFactory();
    }

    public ModelFactory getModelFactory() {
        return this.modelFactory;
    }

    public static class ModelFactory {

        public Application createApplication() {
            return new Application();
        }

        public Profile createProfile() {
            return new Profile();
        }

        public Preferences createPreferences() {
            return new Preferences();
        }

        public Statistic createStatistic() {
            return new Statistic();
        }
    }
}
