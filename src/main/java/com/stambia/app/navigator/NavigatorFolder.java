/*
 * JPA entity for one folder in a navigator tree. Each folder points at its navigator and at its
 * parent folder, and carries an access level and the user who created it.
 */
package com.stambia.app.navigator;

import java.util.Date;

import com.stambia.app.model.base.Access;
import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A folder of a navigator. A root folder has no parent, so its parent column is one that
 * the naming customizer leaves nullable.
 */
@Entity(name = "navigator_NavigatorFolder")
@Table(name = "sta_nav_folder")
public class NavigatorFolder extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String createUser;
    private String resourceName;
    private String resourceId;
    /**
     * Stored as the constant's name, PUBLIC or PRIVATE, so renaming a constant in Access leaves
     * existing rows that no longer match it.
     */
    @Enumerated(EnumType.STRING)
    private Access access;
    @ManyToOne
    private Navigator navigator;
    /**
     * Self-reference that builds the tree; null marks a root folder, and the join column is named
     * parentFolder rather than derived from the field name.
     */
    @ManyToOne
    @JoinColumn(name = "parentFolder")
    private NavigatorFolder parent;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getCreateUser() {
        return this.createUser;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Access getAccess() {
        return this.access;
    }

    public void setAccess(Access access) {
        this.access = access;
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Walking getParent() upward ends at a root folder, whose parent is null.
     */
    public NavigatorFolder getParent() {
        return this.parent;
    }

    public void setParent(NavigatorFolder parent) {
        this.parent = parent;
    }
}
