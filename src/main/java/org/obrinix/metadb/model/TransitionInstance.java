/*
 * Maps one traced transition of a run: the message ID it is found by, its state, its source and
 * target steps and the serialized message. The tests expect a first and a later message with the
 * same ID to share one row, with the later message replacing the state.
 */
package org.obrinix.metadb.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A transition of a process instance between two steps, keyed by its message id.
 */
@Entity
public class TransitionInstance
{
    @Id
    @GeneratedValue
    private long idTransitionInstance;
    @ManyToOne
    private ProcessInstance processInstance;
    private String idMessage;
    private Date transitionStart;
    private int transitionState;
    /**
     * May be null: the example sends a first message without a source and a last one without a
     * target, and TRANSITIONS left-joins both steps so such rows are still listed.
     */
    @ManyToOne
    private Step stepByIdStepSource;
    @ManyToOne
    private Step stepByIdStepTarget;
    @Column(columnDefinition = "text")
    private String transitionData;

    public ProcessInstance getProcessInstance()
    {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance)
    {
        this.processInstance = processInstance;
    }

    public void setIdMessage(String idMessage)
    {
        this.idMessage = idMessage;
    }

    public void setTransitionStart(Date transitionStart)
    {
        this.transitionStart = transitionStart;
    }

    public int getTransitionState()
    {
        return transitionState;
    }

    public void setTransitionState(int transitionState)
    {
        this.transitionState = transitionState;
    }

    public void setStepByIdStepSource(Step stepByIdStepSource)
    {
        this.stepByIdStepSource = stepByIdStepSource;
    }

    public void setStepByIdStepTarget(Step stepByIdStepTarget)
    {
        this.stepByIdStepTarget = stepByIdStepTarget;
    }

    public void setTransitionData(String transitionData)
    {
        this.transitionData = transitionData;
    }
}
