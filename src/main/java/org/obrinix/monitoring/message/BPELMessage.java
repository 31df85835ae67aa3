/*
 * Holds one engine event as plain fields that the caller fills and the monitor reads through
 * MessageIFace. The termination flag and the modified variables have no place in that interface,
 * so only code that holds a BPELMessage sees them.
 */
package org.obrinix.monitoring.message;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.obrinix.monitoring.core.MonitorIService;

/**
 * An event of the BPEL engine, filled by the caller with the setters.
 */
public class BPELMessage implements MessageIFace
{
    private String communicationPattern;
    /**
     * False by default, so a message counts as a later one unless it is set;
     * MonitorExample.message sets it to true.
     */
    private boolean firstMessageForTransition;
    /**
     * Shared by the first and the later messages of one transition.
     */
    private String id;
    private String correlationID;
    /**
     * Null for the first transition of a run; the target below is null for the last.
     */
    private QName sourceStepQName;
    private QName targetStepQName;
    /**
     * On a run's ending message, the tests expect this date as the run's end date.
     */
    private Date transitionStartDate;
    private Date transitionCurrentStepDate;
    /**
     * Returned as is, not copied, so changes made through the getter, as the tests make to
     * processFault, reach the monitor.
     */
    private MonitorIService.TransitionManagementState startState;
    /**
     * The tests expect this text as the transition's data.
     */
    private String serializedMessage;
    /**
     * When it is set, the tests expect the run to be marked done.
     */
    private boolean processTerminated;
    /**
     * The setter keeps the reference it is given; the callers pass immutable Map.of maps.
     */
    private Map<String, String> variableModified;

    public String getCommunicationPattern()
    {
        return communicationPattern;
    }

    public void setCommunicationPattern(String communicationPattern)
    {
        this.communicationPattern = communicationPattern;
    }

    public boolean isFirstMessageForTransition()
    {
        return firstMessageForTransition;
    }

    public void setFirstMessageForTransition(boolean firstMessageForTransition)
    {
        this.firstMessageForTransition = firstMessageForTransition;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCorrelationID()
    {
        return correlationID;
    }

    public void setCorrelationID(String correlationID)
    {
        this.correlationID = correlationID;
    }

    public QName getSourceStepQName()
    {
        return sourceStepQName;
    }

    public void setSourceStepQName(QName sourceStepQName)
    {
        this.sourceStepQName = sourceStepQName;
    }

    public QName getTargetStepQName()
    {
        return targetStepQName;
    }

    public void setTargetStepQName(QName targetStepQName)
    {
        this.targetStepQName = targetStepQName;
    }

    public Date getTransitionStartDate()
    {
        return transitionStartDate;
    }

    public void setTransitionStartDate(Date transitionStartDate)
    {
        this.transitionStartDate = transitionStartDate;
    }

    public Date getTransitionCurrentStepDate()
    {
        return transitionCurrentStepDate;
    }

    public void setTransitionCurrentStepDate(Date transitionCurrentStepDate)
    {
        this.transitionCurrentStepDate = transitionCurrentStepDate;
    }

    public MonitorIService.TransitionManagementState getStartState()
    {
        return startState;
    }

    public void setStartState(MonitorIService.TransitionManagementState startState)
    {
        this.startState = startState;
    }

    public String getSerializedMessage()
    {
        return serializedMessage;
    }

    public void setSerializedMessage(String serializedMessage)
    {
        this.serializedMessage = serializedMessage;
    }

    public boolean isProcessTerminated()
    {
        return processTerminated;
    }

    public void setProcessTerminated(boolean processTerminated)
    {
        this.processTerminated = processTerminated;
    }

    public Map<String, String> getVariableModified()
    {
        return variableModified;
    }

    public void setVariableModified(Map<String, String> variableModified)
    {
        this.variableModified = variableModified;
    }
}
