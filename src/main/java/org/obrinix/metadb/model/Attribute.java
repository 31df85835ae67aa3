/*
 * Maps the named attribute that a rule feeds and that RelevantData rows point to; the example's
 * query reads the name back.
 */
package org.obrinix.metadb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The name under which relevant data is kept.
 */
@Entity
public class Attribute
{
    @Id
    @GeneratedValue
    private long idAttribute;
    private String name;

    public void setName(String name)
    {
        this.name = name;
    }
}
