package com.stambia.app.repository.jpa.md;

import com.stambia.app.model.base.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A metadata node, shown with the image of its defType.
 */
@Entity(name = "md_Node")
@Table(name = "sta_met_node")
public class Node extends Identifiable {

    /**
     * Kept apart from image.defType; nothing here keeps the two equal.
     */
    private String defType;
    /**
     * Many nodes may share one image row.
     */
    @ManyToOne
    private NodeImage image;

    public void setImage(NodeImage image) {
        this.image = image;
    }
}
