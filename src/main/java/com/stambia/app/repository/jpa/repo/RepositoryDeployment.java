/*
 * JPA join entity placing a deployment environment in a delivery project, with displayOrder
 * ranking it among that project's environments.
 */
package com.stambia.app.repository.jpa.repo;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Links a delivery project to a deployment, in the project's display order.
 */
@Entity(name = "repo_RepositoryDeployment")
@Table(name = "sta_del_project_env")
public class RepositoryDeployment extends Identifiable {

    /**
     * Primitive, so a new link starts at 0 until set.
     */
    private int displayOrder;
    /**
     * Owning side of DeliveryProject.deployments.
     */
    @ManyToOne
    private DeliveryProject project;
    @ManyToOne
    private Deployment deployment;

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public DeliveryProject getProject() {
        return this.project;
    }

    public void setProject(DeliveryProject project) {
        this.project = project;
    }

    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
    }
}
