/*
 * Runs one order through a monitor the way an engine would report it, then prints what the metadb
 * holds for that run. createMonitor registers the process once and returns a monitor for its
 * version 1, message builds each event, and rows reads the results back; the tests reuse all
 * three. main traces each message before tracing its variables or relevant data, the same order
 * the tests keep.
 */
package org.obrinix.monitoring.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.LoggerFactory;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.Attribute;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.Rule;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.StepRule;
import org.obrinix.metadb.model.VariableDefinition;
import org.obrinix.monitoring.core.MonitorIService;
import org.obrinix.monitoring.core.bpel.MonitorServiceBPEL;
import org.obrinix.monitoring.message.BPELMessage;

/**
 * The caller's part for one run of the process Order: it traces what an engine would report, then
 * prints what the metadb holds for that run.
 */
public class MonitorExample
{
    /**
     * Used both when registering steps and in every message's QNames, so the two always agree.
     */
    public static final String NAMESPACE = MonitorServiceBPEL.PREFIX_NAMESPACE + "order";
    /**
     * Its amount, 12, is what the Check rule picks; in the tests the journal holds this order
     * without its XML declaration.
     */
    public static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns=\"order\"><amount>12</amount></order>";
    /**
     * The left joins keep transitions that have no source or no target step; ordering by message
     * ID gives the tests a fixed row order.
     */
    public static final String TRANSITIONS = "select t.idMessage, t.transitionState, s.name, g.name, t.transitionData"
            + " from TransitionInstance t left join t.stepByIdStepSource s left join t.stepByIdStepTarget g"
            + " where t.processInstance.idCorrelation = :idCorrelation order by t.idMessage";
    public static final String VARIABLES = "select v.name, v.value from VariableInstance v"
            + " where v.processInstance.idCorrelation = :idCorrelation";
    /**
     * Joins the link row to the relevant data and to the run on both ID columns of its key, since
     * the link has no mapped associations.
     */
    public static final String RELEVANT_DATA = "select a.name, r.value from RelevantDataProcessInstance l,"
            + " RelevantData r join r.attribute a, ProcessInstance p where l.id.idRelevantData = r.idRelevantData"
            + " and l.id.idProcessInstance = p.idProcessInstance and p.idCorrelation = :idCorrelation";

    public static void main(String[] args)
    {
        MonitorServiceBPEL monitor = createMonitor("Order");
        // A fresh UUID for each run, so the printed rows belong to this run alone even if the
        // database keeps earlier ones.
        String correlationID = UUID.randomUUID().toString();
        Map<String, String> variables = Map.of("order", ORDER);

        // Into the step Receive, which writes the variable order
        BPELMessage message = message(correlationID + "-1", correlationID, null, "Receive", 0);
        message.setVariableModified(variables);
        monitor.traceMessage(message);
        // Journals the order variable against the transition that the monitor returns after the
        // trace above.
        monitor.traceVariables(message, monitor.getTransitionInstance());

        // From Receive to Check, whose rule keeps the amount of the order, then a later message of it
        message = message(correlationID + "-2", correlationID, "Receive", "Check", 0);
        monitor.traceMessage(message);
        // Check's rule reads order from this map and keeps its amount.
        monitor.traceRelevantData(message, variables);
        // Reuses the ID of the message above, with state 1; because it is marked as a later
        // message, the tests expect it to update that transition's state rather than add a row.
        message = message(correlationID + "-2", correlationID, "Receive", "Check", 1);
        message.setFirstMessageForTransition(false);
        monitor.traceMessage(message);

        // The end of the run
        message = message(correlationID + "-3", correlationID, "Check", null, 1);
        message.setProcessTerminated(true);
        monitor.traceMessage(message);

        System.out.println("Run " + correlationID);
        System.out.println("Process instance [state, execution time]: " + rows("select p.state, p.executionTime"
                + " from ProcessInstance p where p.idCorrelation = :idCorrelation", correlationID));
        System.out.println("Transitions [message, state, source, target, data]: " + rows(TRANSITIONS, correlationID));
        System.out.println("Journal [variable, state, value]: " + rows("select j.name, j.transitionState, j.log"
                + " from LogJournal j where j.transitionInstance.processInstance.idCorrelation = :idCorrelation",
                correlationID));
        System.out.println("Variables [name, value]: " + rows(VARIABLES, correlationID));
        System.out.println("Relevant data [attribute, value]: " + rows(RELEVANT_DATA, correlationID));
        // Closed last, since every session here comes from this factory and none can be opened
        // after it is closed.
        HibernateUtil.getSessionFactory().close();
    }

    /**
     * A monitor of version 1 of the process, which is registered first unless it is there: the
     * steps Receive and Check, a rule on Check that keeps the amount of the variable order, and
     * that variable.
     */
    public static MonitorServiceBPEL createMonitor(String processName)
    {
        // Has its own session and transaction, committed and closed before the monitor is built,
        // so the registration is stored before any trace looks for it.
        Session aSession = HibernateUtil.getSessionFactory().openSession();
        Transaction tx = aSession.beginTransaction();
        // Registration runs only when the Check step is absent, so calling twice with one name
        // registers once; each test passes its own name and so gets its own process.
        if (AuditDBUtils.getStepByName(aSession, NAMESPACE, processName + ".Check_v_1") == null)
        {
            Process process = new Process();
            process.setName(processName);
            process.setMonitorEnabled(true);
            aSession.save(process);
            // After the loop this holds Check, the last step saved, so the rule below attaches to
            // Check only and Receive gets none.
            Step step = null;
            for (String localPart : new String[] { "Receive", "Check" })
            {
                step = new Step();
                step.setName(processName + "." + localPart + "_v_1");
                step.setNamespace(NAMESPACE);
                step.setProcess(process);
                aSession.save(step);
            }
            Attribute attribute = new Attribute();
            attribute.setName("amount");
            aSession.save(attribute);
            Rule rule = new Rule();
            rule.setExpr("order:order/order:amount");
            rule.setVariableName("order");
            rule.setAttribute(attribute);
            aSession.save(rule);
            StepRule stepRule = new StepRule();
            stepRule.setStep(step);
            stepRule.setRule(rule);
            aSession.save(stepRule);
            VariableDefinition variableDefinition = new VariableDefinition();
            variableDefinition.setProcess(process);
            variableDefinition.setName("order");
            aSession.save(variableDefinition);
        }
        tx.commit();
        aSession.close();
        MonitorServiceBPEL monitor = new MonitorServiceBPEL(true, LoggerFactory.getLogger(MonitorExample.class));
        monitor.setProcessName(processName);
        // Must match the _v_1 suffix of the registered step names.
        monitor.setProcessVersion("1");
        return monitor;
    }

    // A first message of a transition, as an engine fills it
    public static BPELMessage message(String id, String correlationID, String source, String target, int state)
    {
        BPELMessage message = new BPELMessage();
        message.setId(id);
        message.setCorrelationID(correlationID);
        // Callers clear this flag for a later message of the same transition.
        message.setFirstMessageForTransition(true);
        // A null source or target leaves the QName null, as for the first and the last transition
        // of a run.
        message.setSourceStepQName(source == null ? null : new QName(NAMESPACE, source));
        message.setTargetStepQName(target == null ? null : new QName(NAMESPACE, target));
        message.setTransitionStartDate(new Date());
        message.setTransitionCurrentStepDate(new Date());
        // A new state object for each message, since the getter hands out that same object and the
        // tests change it in place.
        message.setStartState(new MonitorIService.TransitionManagementState());
        message.getStartState().transitionState = state;
        // The tests expect this text as the transition's stored data.
        message.setSerializedMessage("<message id=\"" + id + "\"/>");
        return message;
    }

    // The rows that an HQL query finds for a correlation ID, each the list of its columns
    public static List<List<Object>> rows(String hql, String correlationID)
    {
        // Reads without a transaction and closes the session before returning, so only plain
        // column values come back.
        Session aSession = HibernateUtil.getSessionFactory().openSession();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (Object row : aSession.createQuery(hql).setParameter("idCorrelation", correlationID).list())
            rows.add(row instanceof Object[] ? Arrays.asList((Object[]) row) : Arrays.asList(row));
        aSession.close();
        return rows;
    }
}
