/*
 * Maps a link row whose only content is its key, the pair of a process instance ID and a relevant
 * data ID.
 */
package org.obrinix.metadb.model;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Links relevant data to the process instance that it was taken from.
 */
@Entity
public class RelevantDataProcessInstance
{
    @EmbeddedId
    private RelevantDataProcessInstanceId id;

    public void setId(RelevantDataProcessInstanceId id)
    {
        this.id = id;
    }
}
