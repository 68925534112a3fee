/*
 * JPA entity for one logs profile of an application, named by a resource name and id and carrying
 * two include-all switches.
 */
package com.stambia.app.execution.jpa.logs;

import java.util.Date;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A logs profile of the application.
 */
@Entity(name = "log_profile")
@Table(name = "sta_log_profile")
public class Profile extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    /**
     * Primitive boolean, so a new profile starts with false here and in includeAllRuntimes until
     * set.
     */
    private boolean includeAllRdbms;
    private boolean includeAllRuntimes;
    /**
     * Owning side of Application.profiles: set this, not just the list, for the link to be stored.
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

    public void setIncludeAllRdbms(boolean includeAllRdbms) {
        this.includeAllRdbms = includeAllRdbms;
    }

    public void setIncludeAllRuntimes(boolean includeAllRuntimes) {
        this.includeAllRuntimes = includeAllRuntimes;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
