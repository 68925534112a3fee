/*
 * JPA entity for a delivery project within a repository. It owns its link to Repository, and its
 * two lists are the inverse sides of RepositoryDeployment.project and Builder.project. Packages
 * and environment links attach to it by setting those fields.
 */
package com.stambia.app.repository.jpa.repo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A delivery project of a repository, with its deployments and packages.
 */
@Entity
@Table(name = "sta_del_project")
public class DeliveryProject extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    /**
     * Owning side; Repository keeps no list of projects, so they are found by querying on this
     * field.
     */
    @ManyToOne
    private Repository repository;
    /**
     * Environments are linked through RepositoryDeployment rows, each with its own displayOrder;
     * nothing here sorts the list by it.
     */
    @OneToMany(mappedBy = "project")
    private List<RepositoryDeployment> deployments = new ArrayList<>();
    @OneToMany(mappedBy = "project")
    private List<Builder> builders = new ArrayList<>();

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * Returns the managed list itself, not a copy, as getBuilders() does.
     */
    public List<RepositoryDeployment> getDeployments() {
        return this.deployments;
    }

    public List<Builder> getBuilders() {
        return this.builders;
    }
}
