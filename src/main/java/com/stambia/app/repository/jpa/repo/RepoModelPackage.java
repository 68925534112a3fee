/*
 * Holds one shared factory for the repository and delivery entities; INSTANCE exists from class
 * load, but getModelFactory() returns null until initialize() has run.
 */
package com.stambia.app.repository.jpa.repo;

/**
 * The repository model. Its factory is there once {@link #initialize()} has run.
 */
public class RepoModelPackage {

    public static final RepoModelPackage INSTANCE = new RepoModelPackage();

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

        /**
         * Each create method returns a bare new entity with no links set; the caller sets its
         * owning fields, such as application or project, before persisting.
         */
        public Repository createRepository() {
            return new Repository();
        }

        public Deployment createDeployment() {
            return new Deployment();
        }

        public DeploymentConf createDeploymentConf() {
            return new DeploymentConf();
        }

        public DeliveryProject createDeliveryProject() {
            return new DeliveryProject();
        }

        public RepositoryDeployment createRepositoryDeployment() {
            return new RepositoryDeployment();
        }

        public Builder createBuilder() {
            return new Builder();
        }

        public Key createKey() {
            return new Key();
        }
    }
}
