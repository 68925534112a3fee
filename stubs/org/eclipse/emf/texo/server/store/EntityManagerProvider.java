/*
 * Stand-in for Texo's server-side EntityManagerProvider (org.eclipse.emf.texo.server), whose
 * published jar is built on javax.persistence while this plug-in hands it jakarta.persistence
 * factories. Only the members the plug-in calls, written from those calls.
 */
package org.eclipse.emf.texo.server.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

/**
 * Holds the store's entity manager factory and hands out entity managers from it.
 */
public class EntityManagerProvider {

    private static final EntityManagerProvider instance = new EntityManagerProvider();

    private final ThreadLocal<EntityManager> currentEntityManager = new ThreadLocal<>();
    private EntityManagerFactory entityManagerFactory;
    private String persistenceUnitName;

    public static EntityManagerProvider getInstance() {
        return instance;
    }

    public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    public void setPersistenceUnitName(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    /**
     * Without a factory, one is created from the persistence unit name; an unknown unit throws
     * a PersistenceException.
     */
    public void initialize() {
        if (this.entityManagerFactory == null) {
            this.entityManagerFactory = Persistence.createEntityManagerFactory(this.persistenceUnitName);
        }
    }

    /**
     * The entity manager of the calling thread, created on first use.
     */
    public EntityManager getEntityManager() {
        EntityManager entityManager = this.currentEntityManager.get();
        if (entityManager == null) {
            entityManager = createEntityManager();
            this.currentEntityManager.set(entityManager);
        }
        return entityManager;
    }

    public EntityManager createEntityManager() {
        return this.entityManagerFactory.createEntityManager();
    }
}
