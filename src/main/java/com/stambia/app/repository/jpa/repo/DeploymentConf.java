/*
 * JPA join entity in which each row pairs one deployment environment with one metadata
 * configuration; both links are owned here.
 */
package com.stambia.app.repository.jpa.repo;

import com.stambia.app.model.base.Identifiable;
import com.stambia.app.repository.jpa.md.Conf;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Links a deployment to a metadata configuration.
 */
@Entity
@Table(name = "sta_del_environment_conf")
public class DeploymentConf extends Identifiable {

    /**
     * Deployment.configuration is mapped by this field.
     */
    @ManyToOne
    private Deployment deployment;
    @ManyToOne
    private Conf conf;

    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
    }

    public void setConf(Conf conf) {
        this.conf = conf;
    }
}
