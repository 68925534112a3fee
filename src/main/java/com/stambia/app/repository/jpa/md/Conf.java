/*
 * JPA entity for a metadata configuration of an application. Deployment environments are tied to
 * it through DeploymentConf rows, which point here.
 */
package com.stambia.app.repository.jpa.md;

import java.util.Date;

import com.stambia.app.execution.jpa.logs.Application;
import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A metadata configuration, such as "dev".
 */
@Entity
@Table(name = "sta_met_configuration")
public class Conf extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    /**
     * Owning side of the link; Application lists no configurations, so they are found by querying
     * on this field.
     */
    @ManyToOne
    private Application application;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
