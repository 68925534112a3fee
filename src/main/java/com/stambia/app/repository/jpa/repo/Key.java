/*
 * JPA entity for a ciphering key of an application, with a description and a default flag.
 * Application lists its keys through the application field here and points at one of them as
 * appCipheringKey.
 */
package com.stambia.app.repository.jpa.repo;

import java.util.Date;

import com.stambia.app.execution.jpa.logs.Application;
import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A ciphering key of the application; one is flagged as the default key.
 */
@Entity(name = "key")
@Table(name = "sta_rep_key")
public class Key extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    private String description;
    /**
     * Primitive flag, false on a new key. Nothing in this class keeps a single default per
     * application, so callers clear the old default themselves.
     */
    private boolean isDefaultKey;
    /**
     * Owning side of Application.key.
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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsDefaultKey(boolean isDefaultKey) {
        this.isDefaultKey = isDefaultKey;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
