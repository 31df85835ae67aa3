/*
 * Checks what the BPEL monitor stores for first, later, ending and faulting messages, for traced
 * variables and for relevant data. Because no two tests share a process name or a correlation ID,
 * they can run in any order against one database.
 */
package org.obrinix.monitoring.core.bpel;

import static org.junit.Assert.assertEquals;
import static org.obrinix.monitoring.example.MonitorExample.message;
import static org.obrinix.monitoring.example.MonitorExample.rows;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.monitoring.example.MonitorExample;
import org.obrinix.monitoring.message.BPELMessage;

/**
 * Each test registers a process of its own through the example and reads back, from H2 in memory,
 * the rows of its own correlation ID.
 */
public class MonitorServiceBPELTest
{
    /**
     * The columns come in this order (state, start, end, execution time) and are read by index
     * below.
     */
    private static final String PROCESS_INSTANCES = "select p.state, p.startdate, p.enddate, p.executionTime"
            + " from ProcessInstance p where p.idCorrelation = :idCorrelation";

    @Test
    public void firstMessageCreatesProcessInstanceAndTransition()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("First");
        // State 4 goes to the transition; the new run itself starts in state 0.
        monitor.traceMessage(message("first-1", "first", "Receive", "Check", 4));

        assertEquals(0, rows(PROCESS_INSTANCES, "first").get(0).get(0));
        // One transition row, with step names built from the process name, the local part and the
        // version.
        assertEquals(List.of(List.of("first-1", 4, "First.Receive_v_1", "First.Check_v_1", "<message id=\"first-1\"/>")),
                rows(MonitorExample.TRANSITIONS, "first"));
    }

    @Test
    public void unknownStepOrMonitoringOffStoresNothing()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Off");
        // The target step Unknown was never registered, so this message stores nothing.
        monitor.traceMessage(message("off-1", "off", "Receive", "Unknown", 0));
        Session aSession = HibernateUtil.getSessionFactory().openSession();
        Transaction tx = aSession.beginTransaction();
        // A bulk HQL update, committed in its own transaction before the second message, which
        // then finds monitoring off.
        aSession.createQuery("update Process set monitorEnabled = false where name = :name").setParameter("name", "Off")
                .executeUpdate();
        tx.commit();
        aSession.close();
        monitor.traceMessage(message("off-2", "off", "Receive", "Check", 0));

        // Neither message left a run or a transition.
        assertEquals(List.of(), rows(PROCESS_INSTANCES, "off"));
        assertEquals(List.of(), rows(MonitorExample.TRANSITIONS, "off"));
    }

    @Test
    public void laterMessageUpdatesTransitionAndItsFaultMarksProcessFaulted()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Fault");
        monitor.traceMessage(message("fault-1", "fault", "Receive", "Check", 0));
        // Same message ID as the first, with state 3 and marked as later, so it updates the one
        // row rather than adding one.
        BPELMessage later = message("fault-1", "fault", "Receive", "Check", 3);
        later.setFirstMessageForTransition(false);
        // Changed through the getter, on the message's own state object.
        later.getStartState().processFault = true;
        monitor.traceMessage(later);

        assertEquals(List.of(List.of("fault-1", 3, "Fault.Receive_v_1", "Fault.Check_v_1", "<message id=\"fault-1\"/>")),
                rows(MonitorExample.TRANSITIONS, "fault"));
        List<Object> processInstance = rows(PROCESS_INSTANCES, "fault").get(0);
        // 2 is the faulted state; the execution time is end minus start in milliseconds.
        assertEquals(2, processInstance.get(0));
        assertEquals(((Date) processInstance.get(2)).getTime() - ((Date) processInstance.get(1)).getTime(),
                processInstance.get(3));
    }

    @Test
    public void terminatedMessageMarksProcessDone()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Done");
        BPELMessage first = message("done-1", "done", null, "Receive", 0);
        monitor.traceMessage(first);
        BPELMessage end = message("done-2", "done", "Receive", null, 1);
        // Starts the ending transition 2500 ms after the first, and the run takes that start as
        // its end date.
        end.setTransitionStartDate(new Date(first.getTransitionStartDate().getTime() + 2500));
        end.setProcessTerminated(true);
        monitor.traceMessage(end);

        List<Object> processInstance = rows(PROCESS_INSTANCES, "done").get(0);
        assertEquals(1, processInstance.get(0));
        assertEquals(end.getTransitionStartDate().getTime(), ((Date) processInstance.get(2)).getTime());
        // Written as 2500L because the column is a long: an int 2500 would box to Integer and not
        // equal the Long read back.
        assertEquals(2500L, processInstance.get(3));
    }

    @Test
    public void laterMessageWithoutTransitionStartsItAndNextTransitionReusesProcessInstance()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Reuse");
        // A later message whose transition was never traced; the tests expect it to start one
        // anyway.
        BPELMessage later = message("reuse-1", "reuse", null, "Receive", 0);
        later.setFirstMessageForTransition(false);
        monitor.traceMessage(later);
        monitor.traceMessage(message("reuse-2", "reuse", "Receive", "Check", 0));

        // Both messages share one run, but each made its own transition.
        assertEquals(1, rows(PROCESS_INSTANCES, "reuse").size());
        assertEquals(2, rows(MonitorExample.TRANSITIONS, "reuse").size());
    }

    @Test
    public void traceVariablesJournalsEachVariableAndKeepsDefinedOnes() throws Exception
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Variables");
        // State 5 shows up on every journal row below.
        BPELMessage message = message("variables-1", "variables", null, "Receive", 5);
        monitor.traceMessage(message);
        // order is defined for the process; note is not.
        message.setVariableModified(Map.of("order", MonitorExample.ORDER, "note", "<note/>"));
        monitor.traceVariables(message, monitor.getTransitionInstance());
        // The three-argument form, inside the caller's session, updates the variable in place
        message.setVariableModified(Map.of("order", "<order>13</order>"));
        Session aSession = HibernateUtil.getSessionFactory().openSession();
        Transaction tx = aSession.beginTransaction();
        monitor.traceVariables(message, monitor.getTransitionInstance(), aSession);
        tx.commit();
        aSession.close();

        // Three journal rows, sorted by name then by row ID: note once and order twice, older
        // value first; the first order value is stored without the XML declaration that ORDER
        // begins with.
        assertEquals(List.of(List.of("note", 5, "<note/>", 1L),
                List.of("order", 5, "<order xmlns=\"order\"><amount>12</amount></order>", 1L),
                List.of("order", 5, "<order>13</order>", 1L)),
                rows("select j.name, j.transitionState, j.log, j.idLogJournalType from LogJournal j"
                        + " where j.transitionInstance.processInstance.idCorrelation = :idCorrelation"
                        + " order by j.name, j.idLogJournal", "variables"));
        // Only the defined variable is kept, and it holds the latest value in a single row.
        assertEquals(List.of(List.of("order", "<order>13</order>")), rows(MonitorExample.VARIABLES, "variables"));
    }

    @Test
    public void traceRelevantDataKeepsWhatTheRuleOfTheStepPicks()
    {
        MonitorServiceBPEL monitor = MonitorExample.createMonitor("Relevant");
        Map<String, String> variables = Map.of("order", MonitorExample.ORDER);
        // Receive has no rule: nothing is kept
        BPELMessage message = message("relevant-1", "relevant", null, "Receive", 0);
        monitor.traceMessage(message);
        monitor.traceRelevantData(message, variables);
        message = message("relevant-2", "relevant", "Receive", "Check", 0);
        // Moves into Check, whose rule applies to the relevant data traced next.
        monitor.traceMessage(message);
        monitor.traceRelevantData(message, variables);

        // The picked amount keeps its namespace, declared on the element itself.
        assertEquals(List.of(List.of("amount", "<amount xmlns=\"order\">12</amount>")),
                rows(MonitorExample.RELEVANT_DATA, "relevant"));
    }
}
