/*
 * Holds the helpers that monitor implementations share: one copies a message's state onto an
 * existing transition, and the other saves a new running process instance in the caller's session.
 * Neither helper commits, so the caller's transaction decides when the rows are stored.
 */
package org.obrinix.monitoring.core;

import java.util.Date;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.message.MessageIFace;

public abstract class MonitorServiceBase implements MonitorIService
{
    /**
     * Null until assigned, so debug throws if it is called first.
     */
    protected Logger log;

    protected void debug(String message)
    {
        log.debug(message);
    }

    // ********************************************************************************************//
    // The state that the message carries becomes the state of the transition.
    protected TransitionManagementState manageExistingTransition(MessageIFace message,
            TransitionInstance transitionInstance)
    {
        // The same state object that the message holds is returned, so the caller sees its
        // processFault flag exactly as the engine set it.
        TransitionManagementState transitionManagementState = message.getStartState();
        transitionInstance.setTransitionState(transitionManagementState.transitionState);
        return transitionManagementState;
    }

    // ********************************************************************************************//
    // A new process instance is running (state 0) from its start date.
    protected ProcessInstance createProcessInstance(Process process, String correlationID,
            Session aSession, Date start)
    {
        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setProcess(process);
        processInstance.setIdCorrelation(correlationID);
        processInstance.setState(0);
        processInstance.setStartdate(start);
        // The save assigns the generated ID, so later rows can use it as a key right away.
        aSession.save(processInstance);
        return processInstance;
    }
}
