/*
 * JPA entity holding one icon under a metadata root: the raw bytes, their format and checksum, and
 * the defType whose nodes use it. Node rows point here through their image field.
 */
package com.stambia.app.repository.jpa.md;

import java.util.Date;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The icon of the nodes of one defType: the file's bytes, MD5 checksum and format.
 */
@Entity(name = "md_NodeImage")
@Table(name = "sta_met_node_image")
public class NodeImage extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDateTime;
    private String defType;
    private String format;
    private String checksum;
    /**
     * setData keeps the caller's array, so changing that array afterwards changes the entity too;
     * the checksum is set separately and nothing here recomputes it.
     */
    private byte[] data;
    /**
     * Owning side of the link to the Metadatas root.
     */
    @ManyToOne
    private Metadatas root;

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getDefType() {
        return this.defType;
    }

    public void setDefType(String defType) {
        this.defType = defType;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setRoot(Metadatas root) {
        this.root = root;
    }
}
