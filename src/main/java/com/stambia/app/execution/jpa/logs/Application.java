/*
 * JPA entity for the application row that the other analytics entities hang from. Its lists are
 * the inverse sides of many-to-one links held by Profile, Statistic, Metadatas, Repository,
 * Navigator and Key. A row joins a list by setting its own application field; the list only
 * mirrors that. The default profile and the ciphering key are plain references that this row owns.
 */
package com.stambia.app.execution.jpa.logs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.stambia.app.model.base.Identifiable;
import com.stambia.app.navigator.Navigator;
import com.stambia.app.repository.jpa.md.Metadatas;
import com.stambia.app.repository.jpa.repo.Key;
import com.stambia.app.repository.jpa.repo.Repository;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The root of the analytics store: one row per database.
 */
@Entity(name = "application")
@Table(name = "sta_app")
public class Application extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String version;
    /**
     * Inverse side: JPA writes the link from Profile.application, so adding a profile here without
     * setting its application stores nothing.
     */
    @OneToMany(mappedBy = "application")
    private List<Profile> profiles = new ArrayList<>();
    /**
     * Owning side of the one-to-one, so the application's table holds the link to its default
     * profile; nothing here checks that this profile is also in profiles.
     */
    @OneToOne
    private Profile defaultProfil;
    /**
     * Inverse side: the link is held by Preferences.application, which must be set for the pairing
     * to be stored.
     */
    @OneToOne(mappedBy = "application")
    private Preferences preferences;
    @OneToMany(mappedBy = "application")
    private List<Statistic> statistic = new ArrayList<>();
    @OneToMany(mappedBy = "application")
    private List<Metadatas> metadata = new ArrayList<>();
    @OneToMany(mappedBy = "application")
    private List<Repository> repository = new ArrayList<>();
    @OneToMany(mappedBy = "application")
    private List<Navigator> navigator = new ArrayList<>();
    @OneToMany(mappedBy = "application")
    private List<Key> key = new ArrayList<>();
    /**
     * Many-to-one, so several applications may point at the same key; this row holds the link.
     */
    @ManyToOne
    private Key appCipheringKey;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the managed list itself, not a copy, as every list getter below does.
     */
    public List<Profile> getProfiles() {
        return this.profiles;
    }

    public void setDefaultProfil(Profile defaultProfil) {
        this.defaultProfil = defaultProfil;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public List<Statistic> getStatistic() {
        return this.statistic;
    }

    public List<Metadatas> getMetadata() {
        return this.metadata;
    }

    public List<Repository> getRepository() {
        return this.repository;
    }

    public List<Navigator> getNavigator() {
        return this.navigator;
    }

    public List<Key> getKey() {
        return this.key;
    }

    public Key getAppCipheringKey() {
        return this.appCipheringKey;
    }

    public void setAppCipheringKey(Key appCipheringKey) {
        this.appCipheringKey = appCipheringKey;
    }
}
