/*
 * JPA entity for one statistic of an application: a name paired with a label, plus a creation
 * timestamp.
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
 * A statistic that sessions report, with the label shown for it.
 */
@Entity
@Table(name = "sta_app_statistic")
public class Statistic extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String name;
    private String label;
    /**
     * Owning side of Application.statistic; the list there only mirrors rows whose field here is
     * set.
     */
    @ManyToOne
    private Application application;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
