/*
 * Maps one value that a rule picked from a variable, kept as XML text under its attribute.
 */
package org.obrinix.metadb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The XML that a rule picked, kept for its attribute.
 */
@Entity
public class RelevantData
{
    @Id
    @GeneratedValue
    private long idRelevantData;
    @ManyToOne
    private Attribute attribute;
    /**
     * A text column, so a picked subtree of any size fits.
     */
    @Column(columnDefinition = "text")
    private String value;

    /**
     * Generated on save, so read it after the save when building the link key; before that it is
     * 0.
     */
    public long getIdRelevantData()
    {
        return idRelevantData;
    }

    public void setAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
