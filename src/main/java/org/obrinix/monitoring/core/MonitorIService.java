/*
 * Contract of a monitor that stores engine events in the metadb: traceMessage records a transition
 * and its run, and the example calls it before journaling variables or keeping relevant data for
 * the same message.
 */
package org.obrinix.monitoring.core;

import java.util.Map;

import org.hibernate.Session;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.message.MessageIFace;

public interface MonitorIService
{
    void traceMessage(MessageIFace message);

    void traceRelevantData(MessageIFace message, Map<String, String> currentScopeMap);

    void traceVariables(MessageIFace message, TransitionInstance transitionInstance);

    /**
     * Works inside the caller's session and may throw; the test opens a transaction around this
     * call and commits it afterwards.
     */
    void traceVariables(MessageIFace message, TransitionInstance transitionInstance, Session aSession) throws Exception;

    /**
     * The state that a message carries: the transition's state, and whether it faults the process.
     */
    public static class TransitionManagementState
    {
        public int transitionState;
        public boolean processFault;
    }

    public static class TransitionInstanceCreationResult
    {
        public TransitionInstance transitionInstance;
        public boolean processInstanceCreated;
        public TransitionManagementState transitionManagementState;
    }
}
