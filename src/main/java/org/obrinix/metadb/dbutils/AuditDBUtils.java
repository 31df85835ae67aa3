/*
 * Looks up single metadb rows by their natural keys, inside a session that the caller opens and
 * commits, so whatever is found stays attached to that session and any change to it is flushed
 * with the caller's transaction. Each query ends in uniqueResult, which gives null when no row
 * matches and throws when more than one does, so every key used here has to stay unique.
 */
package org.obrinix.metadb.dbutils;

import org.hibernate.Session;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableDefinition;
import org.obrinix.metadb.model.VariableInstance;

/**
 * Lookups in the metadb. Each returns null when nothing matches.
 */
public class AuditDBUtils
{
    /**
     * The example and the tests give the first and the later messages of one transition the same
     * ID, and the tests expect both to end up in one row.
     */
    public static TransitionInstance getTransitionInstanceByMessageId(Session aSession, String idMessage)
    {
        return aSession.createQuery("from TransitionInstance where idMessage = :idMessage",
                TransitionInstance.class).setParameter("idMessage", idMessage).uniqueResult();
    }

    /**
     * The example asks for the Check step by this pair to tell whether a process name is already
     * registered.
     */
    public static Step getStepByName(Session aSession, String namespace, String name)
    {
        return aSession.createQuery("from Step where namespace = :namespace and name = :name", Step.class)
                .setParameter("namespace", namespace).setParameter("name", name).uniqueResult();
    }

    public static ProcessInstance getProcessInstanceByIdCorrelation(Session aSession, String idCorrelation)
    {
        return aSession.createQuery("from ProcessInstance where idCorrelation = :idCorrelation",
                ProcessInstance.class).setParameter("idCorrelation", idCorrelation).uniqueResult();
    }

    /**
     * Matches through the owner's ID, so the caller needs only the number, not a loaded Process.
     */
    public static VariableDefinition getVariableDefinition(Session aSession, long idProcess, String name)
    {
        return aSession.createQuery("from VariableDefinition where process.idProcess = :idProcess and name = :name",
                VariableDefinition.class).setParameter("idProcess", idProcess).setParameter("name", name)
                .uniqueResult();
    }

    /**
     * As above, only the run's ID is needed, not a loaded ProcessInstance.
     */
    public static VariableInstance getVariableInstance(Session aSession, long idProcessInstance, String name)
    {
        return aSession.createQuery("from VariableInstance where processInstance.idProcessInstance = :idProcessInstance"
                + " and name = :name", VariableInstance.class).setParameter("idProcessInstance", idProcessInstance)
                .setParameter("name", name).uniqueResult();
    }
}
