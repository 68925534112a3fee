/*
 * JPA entity for one package built in a delivery project, named by a resource name and id.
 */
package com.stambia.app.repository.jpa.repo;

import java.util.Date;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A package of a delivery project.
 */
@Entity
@Table(name = "sta_del_builder")
public class Builder extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    /**
     * Owning side of DeliveryProject.builders; the list there mirrors rows whose project field is
     * set here.
     */
    @ManyToOne
    private DeliveryProject project;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setProject(DeliveryProject project) {
        this.project = project;
    }
}
