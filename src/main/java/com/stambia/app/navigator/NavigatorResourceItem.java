/*
 * JPA entity for a resource filed under a navigator folder, recording the user who created it.
 */
package com.stambia.app.navigator;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A resource filed in a navigator folder.
 */
@Entity(name = "navigator_NavigatorResourceItem")
@Table(name = "sta_nav_resource_item")
public class NavigatorResourceItem extends Identifiable {

    private String createUser;
    /**
     * Owning side of the link to the folder; NavigatorFolder keeps no list of its items, so they
     * are found by querying on this field.
     */
    @ManyToOne
    private NavigatorFolder parent;

    public String getCreateUser() {
        return this.createUser;
    }

    public NavigatorFolder getParent() {
        return this.parent;
    }

    public void setParent(NavigatorFolder parent) {
        this.parent = parent;
    }
}
