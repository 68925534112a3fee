/*
 * Holds one shared factory for the metadata entities Metadatas, Conf and NodeImage; INSTANCE
 * exists from class load, but its factory is null until initialize() runs.
 */
package com.stambia.app.repository.jpa.md;

/**
 * The metadata model. Its factory is there once {@link #initialize()} has run.
 */
public class MdModelPackage {

    public static final MdModelPackage INSTANCE = new MdModelPackage();

    private ModelFactory modelFactory;

    /**
     * Each call swaps in a new factory; the factory has no fields, so earlier instances stay
     * usable.
     */
    public static void initialize() {
        INSTANCE.modelFactory = new ModelFactory();
    }

    public ModelFactory getModelFactory() {
        return this.modelFactory;
    }

    public static class ModelFactory {

        public Metadatas createMetadatas() {
            return new Metadatas();
        }

        public Conf createConf() {
            return new Conf();
        }

        public NodeImage createNodeImage() {
            return new NodeImage();
        }
    }
}
