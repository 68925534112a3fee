/*
 * JPA entity for an application's preferences row, stamped with a creation timestamp.
 */
package com.stambia.app.execution.jpa.logs;

import java.util.Date;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The preferences of the application.
 */
@Entity
@Table(name = "sta_app_preferences")
public class Preferences extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    /**
     * Owning side of the one-to-one: this table holds the link, and Application.preferences is
     * read back from it.
     */
    @OneToOne
    private Application application;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
