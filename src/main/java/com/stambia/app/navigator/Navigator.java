/*
 * JPA entity for a navigator of the application and the parent of NavigatorFolder rows. It owns
 * its link to Application, while folders is the inverse side of NavigatorFolder.navigator.
 */
package com.stambia.app.navigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.stambia.app.execution.jpa.logs.Application;
import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A navigator of the application and its folders.
 */
@Entity
@Table(name = "sta_nav_navigator")
public class Navigator extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String resourceName;
    private String resourceId;
    /**
     * Owning side of Application.navigator.
     */
    @ManyToOne
    private Application application;
    /**
     * Holds every folder whose navigator field points here, whatever its parent, since a folder
     * links to its navigator and to its parent folder separately.
     */
    @OneToMany(mappedBy = "navigator")
    private List<NavigatorFolder> folders = new ArrayList<>();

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

    /**
     * Returns the managed list itself, not a copy.
     */
    public List<NavigatorFolder> getFolders() {
        return this.folders;
    }
}
