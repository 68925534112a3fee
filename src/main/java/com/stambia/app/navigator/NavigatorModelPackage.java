/*
 * Holds one shared factory for the navigator entities; INSTANCE exists from class load, but its
 * factory is null until initialize() runs.
 */
package com.stambia.app.navigator;

/**
 * The navigator model. Its factory is there once {@link #initialize()} has run.
 */
public class NavigatorModelPackage {

    public static final NavigatorModelPackage INSTANCE = new NavigatorModelPackage();

    private ModelFactory modelFactory;

    /**
     * Each call installs a new, stateless factory.
     */
    public static void initialize() {
        INSTANCE.modelFactory = new ModelFactory();
    }

    public ModelFactory getModelFactory() {
        return this.modelFactory;
    }

    public static class ModelFactory {

        public Navigator createNavigator() {
            return new Navigator();
        }

        public NavigatorFolder createNavigatorFolder() {
            return new NavigatorFolder();
        }
    }
}
