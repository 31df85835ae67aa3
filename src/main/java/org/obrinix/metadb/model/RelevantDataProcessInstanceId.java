/*
 * Composite key of the link between a process instance and relevant data, embedded in its entity;
 * two keys are equal exactly when both IDs match.
 */
package org.obrinix.metadb.model;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class RelevantDataProcessInstanceId implements Serializable
{
    private long idProcessInstance;
    private long idRelevantData;

    /**
     * No-argument constructor that Hibernate needs to build the keys it reads.
     */
    protected RelevantDataProcessInstanceId()
    {
    }

    public RelevantDataProcessInstanceId(long idProcessInstance, long idRelevantData)
    {
        this.idProcessInstance = idProcessInstance;
        this.idRelevantData = idRelevantData;
    }

    public boolean equals(Object other)
    {
        return other instanceof RelevantDataProcessInstanceId
                && ((RelevantDataProcessInstanceId) other).idProcessInstance == idProcessInstance
                && ((RelevantDataProcessInstanceId) other).idRelevantData == idRelevantData;
    }

    /**
     * Mixes both IDs so that swapped pairs differ: (1, 2) gives 1*31+2 = 33, while (2, 1) gives
     * 63.
     */
    public int hashCode()
    {
        return Long.hashCode(idProcessInstance) * 31 + Long.hashCode(idRelevantData);
    }
}
