/*
 * Records the progress of BPEL process executions in an audit database through Hibernate.
 * traceMessage handles one message per call in its own session and transaction: it finds or builds
 * the message's transition instance, creates a process instance when the correlation ID has none
 * yet, and closes the process instance on termination or fault. The last transition instance
 * handled stays in a field, and traceRelevantData reads that field to link extracted data to its
 * process instance, so it depends on an earlier traceMessage or setTransitionInstance call.
 * processName and processVersion form the database step names, so they must be set before any step
 * lookup.
 */
package org.obrinix.monitoring.core.bpel;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.Attribute;
import org.obrinix.metadb.model.LogJournal;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.RelevantData;
import org.obrinix.metadb.model.RelevantDataProcessInstance;
import org.obrinix.metadb.model.RelevantDataProcessInstanceId;
import org.obrinix.metadb.model.Rule;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.StepRule;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableDefinition;
import org.obrinix.metadb.model.VariableInstance;
import org.obrinix.monitoring.core.MonitorIService;
import org.obrinix.monitoring.core.MonitorServiceBase;
import org.obrinix.monitoring.message.BPELMessage;
import org.obrinix.monitoring.message.MessageIFace;

public class MonitorServiceBPEL extends MonitorServiceBase
{

    /**
     * When true, createTransitionInstance copies the serialized message onto each new transition
     * instance; the constructor always overwrites this default.
     */
    private boolean storeMessagesForRestart = true;
    /**
     * Joined with the version by getDBStepName; string concatenation turns a null value into the
     * text "null" inside the step name.
     */
    private String processName = null;
    private String processVersion = null;

    public static final String PREFIX_NAMESPACE = "urn:eng:obrinix:processes:";
    /**
     * Replaced on every traceMessage call and kept afterwards, so it carries state from one call
     * to the next.
     */
    private TransitionInstance transitionInstance = null;

    // ********************************************************************************************//

    public MonitorServiceBPEL(boolean storeMessagesForRestart, Logger log)
    {
        // Assigns the logger field inherited from MonitorServiceBase, which the error handlers of
        // this class write to.
        this.storeMessagesForRestart = storeMessagesForRestart;
        this.log = log;
    }

    // ********************************************************************************************//

    public void traceMessage(MessageIFace message)
    {
        Session aSession = null;
        Transaction tx = null;
        BPELMessage bpelMessage = (BPELMessage) message;
        try
        {
            // Every save below belongs to this one transaction, so the whole message is committed
            // or rolled back as a unit.
            aSession = HibernateUtil.getSessionFactory().openSession();
            tx = aSession.beginTransaction();

            debug("Retrieve the Communication Pattern");
            // Retrieve the Communication Pattern
            String communicationPattern = message.getCommunicationPattern();
            debug("Communication Pattern Retrieved [" + communicationPattern + "]");

            // The first message of a transition always gets a new record. Later messages look for
            // the record created for their message id; one that finds none starts the transition.
            if (!message.isFirstMessageForTransition())
            {
                debug("Search Transition Instance for a record with ID = " + message.getId());
                // Yields null when no record carries this message id, which sends the message down
                // the creation branch below.
                transitionInstance = AuditDBUtils.getTransitionInstanceByMessageId(aSession,
                        message.getId());
                if (transitionInstance == null)
                {
                    debug("Transition Instance not found: first process transition");
                }
            }
            else
                transitionInstance = null;

            MonitorIService.TransitionManagementState transitionManagementState = null;
            boolean processInstanceCreated = false;

            // If the invocation represents the end of a process execution:
            if (bpelMessage.isProcessTerminated())
            {
                // Update the status Information for the related process execution
              	ProcessInstance processInstance = retrieveProcessInstance(aSession, message);
                // A termination whose correlation ID has no process instance writes nothing; on
                // this path no transition instance is saved either.
                if (processInstance != null)
                    manageDone(processInstance, aSession, message);

            // If the invocation represents instead one or more intermediate steps.
            }
            else
            {
                // The inherited manageExistingTransition updates the record in place and returns
                // the state, including the processFault flag read below.
                if (transitionInstance != null)
                {
                    debug(" Found Transition Instance -> Updating... ");
                    transitionManagementState = manageExistingTransition(message,
                            transitionInstance);
                    debug(" Transition Instance Updated ");
                }
                else
                {
                    debug("Creating a new Transition Instance.... ");
                    // The result's transitionInstance is null when the target step is not in the
                    // database or its process has monitoring disabled; nothing is then saved for
                    // the message.
                    MonitorIService.TransitionInstanceCreationResult transitionInstanceCreationResult = createTransitionInstance(
                            message, aSession);
                    transitionInstance = transitionInstanceCreationResult.transitionInstance;
                    processInstanceCreated = transitionInstanceCreationResult.processInstanceCreated;
                    transitionManagementState = transitionInstanceCreationResult.transitionManagementState;

                    debug(processInstanceCreated ? " Created a new Process Instance" : "");

                    // Creation may return no state object, so a fresh one is built to give the
                    // processFault check below something to read.
                    if (transitionManagementState == null)
                        transitionManagementState = new MonitorIService.TransitionManagementState();
                    
                    // Mirrors the state stored on the new record into the returned state object.
                    if (transitionInstance != null)
                        transitionManagementState.transitionState = transitionInstance
                                .getTransitionState();
                }
                // Runs for both the updated and the newly built record.
                if (transitionInstance != null)
                    aSession.save(transitionInstance);

                // A faulted process is closed at once, with the current time as its end date.
                if (transitionManagementState.processFault)
                    manageFault(transitionInstance, aSession);
            }

            // Flushing first sends the pending inserts and updates to the database inside the
            // transaction before it commits.
            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            // Any failure, whether from a lookup, a save or the commit, undoes every write of this
            // call; the exception is logged and not rethrown, so the caller never sees it.
            log.error("traceExchange ", e);
            if (tx != null)
                tx.rollback();
        }
        finally
        {
            // Runs on success and on failure, so each call releases the session it opened.
            if (aSession != null)
            {
                aSession.close();
            }
        }
    }

    /**
     * Stores the relevant data selected by the rule of the target step.
     * 
     * @param message
     * @param currentScopeMap
     *            the map of all the variables in the variable tab of
     *            instrospection. The map contains the names (keys) and the
     *            xml values associated to each variable.
     */
    public void traceRelevantData(MessageIFace message, Map<String, String> currentScopeMap)
    {
        Session aSession = null;
        Transaction tx = null;
        try
        {
            // Uses its own session and transaction, separate from the one in traceMessage.
            aSession = HibernateUtil.getSessionFactory().openSession();
            tx = aSession.beginTransaction();
                        
            QName targetServiceName = message.getTargetStepQName();
            // The step name is built from the processName and processVersion fields, exactly as in
            // createTransitionInstance.
            Step targetStep = AuditDBUtils.getStepByName(aSession, targetServiceName
                    .getNamespaceURI(), getDBStepName(targetServiceName, processVersion));
            
            // At the moment it takes only the first Rule and the first Attribute
            // Only one variable is used to look for multiple possible Attributes
            // I take the first Attribute by the first Rule (and the first one only)
            StepRule stepRule;
            // A step with no rules stores nothing, and the empty transaction still commits.
            if (!targetStep.getStepRules().isEmpty())
            {
                stepRule = targetStep.getStepRules().iterator().next();
                Rule rule = stepRule.getRule();
                String xpath = rule.getExpr();
    
                Map<String, String> namespaces = new HashMap<String, String>();
                // For example, "ns:Order/tns:Id" comes back as "ns1:Order/ns2:Id", and the map is
                // filled with ns1 to "ns" and ns2 to "tns".
                xpath = modifyXPath(xpath, namespaces);
                Attribute attribute = rule.getAttribute();
                String variableName = rule.getVariableName();
    
                // Holds the variable's XML text from the current scope, looked up by the name the
                // rule gives.
                String variableValue = currentScopeMap.get(variableName);
    
                // External entities and DTDs are not resolved
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = reader.read(new StringReader(variableValue));
                XPath xPath = new DefaultXPath(xpath);
                xPath.setNamespaceURIs(namespaces);
                // Only the first matching node is used, even if the expression matches several.
                Node node = xPath.selectSingleNode(doc);
    
                // If the expression as written finds nothing, it is tried once more with a leading
                // "/" and the same namespace map.
                if (node == null)
                {
                    xPath = new DefaultXPath("/" + xpath);
                    xPath.setNamespaceURIs(namespaces);
                    node = xPath.selectSingleNode(doc);
                }
                // asXML serializes the matched node together with its markup, and that text
                // becomes the stored value.
                String relevantDataValue = node.asXML();
                RelevantData relevantData = new RelevantData();
                relevantData.setAttribute(attribute);
                relevantData.setValue(relevantDataValue);
                // Saved before the association so that its identifier can go into the composite
                // key built below.
                aSession.save(relevantData);
    
                // add RelevantDataProcessInstance association
                RelevantDataProcessInstance relevantDataProcessInstance = new RelevantDataProcessInstance();
                // Taken from the transitionInstance field, that is, the record from the last
                // traceMessage call or from setTransitionInstance.
                ProcessInstance processInstance = transitionInstance.getProcessInstance();
                RelevantDataProcessInstanceId relevantDataProcessInstanceId = new RelevantDataProcessInstanceId(
                        processInstance.getIdProcessInstance(), relevantData.getIdRelevantData());
                relevantDataProcessInstance.setId(relevantDataProcessInstanceId);
                aSession.save(relevantDataProcessInstance);            	
            }

            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            log.error("traceRelevantData ", e);
            if (tx != null)
                tx.rollback();
        }
        finally
        {
            if (aSession != null)
            {
                aSession.close();
            }
        }
    }

    // Replaces each namespace before a ':' with a generated prefix (ns1, ns2, ...)
    // and registers the prefix-to-namespace mapping
    private String modifyXPath(String xpath, Map<String, String> namespaces)
    {
        // Prefixes are numbered in order of appearance, so the same namespace written twice gets
        // two different prefixes.
        int numOfPrefix = 1;
        int prefixPos = xpath.indexOf(":");
        String namespaceURI = null;
        String prefix = null;
        String resultXPath = "";
        String temp = "";
        while (prefixPos != -1)
        {
            // temp holds everything up to the current ':', and the namespace text is its last path
            // segment.
            temp = xpath.substring(0, prefixPos);
            
            // With no '/', the namespace starts at index 0; otherwise it starts just after the
            // last slash.
            int lastSlIndex = temp.lastIndexOf("/");
            if(lastSlIndex == -1)
                lastSlIndex = 0;
            else
                lastSlIndex++;
            
            namespaceURI = temp.substring(lastSlIndex);
            prefix = "ns" + numOfPrefix++;
            namespaces.put(prefix, namespaceURI);
            // The path text before the namespace is kept as written, and only the namespace itself
            // is replaced by the generated prefix.
            resultXPath += temp.substring(0, lastSlIndex) + prefix + ":";
            xpath = xpath.substring(prefixPos + 1);
            prefixPos = xpath.indexOf(":");
        }
        // Appends the tail after the last ':', which is the local name of the final path step.
        resultXPath += xpath;
        return resultXPath;
    }


    public void traceVariables(MessageIFace message, TransitionInstance transitionInstance)
    {
        Session aSession = null;
        Transaction tx = null;
        try
        {
            aSession = HibernateUtil.getSessionFactory().openSession();
            tx = aSession.beginTransaction();

            // Delegates to the session-taking overload, so all its writes commit or roll back
            // together.
            traceVariables(message, transitionInstance, aSession);

            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            // Failures are logged and rolled back here, not passed to the caller.
            log.error("traceExchange ", e);
            if (tx != null)
                tx.rollback();
        }
        finally
        {
            if (aSession != null)
            {
                aSession.close();
            }
        }
    }

    // ********************************************************************************************//
    public void traceVariables(MessageIFace message, TransitionInstance transitionInstance, Session aSession) throws Exception
    {
        // Maps variable names to their XML text; a null map means no variable changed and nothing
        // is written.
        Map<String, String> variablesData = ((BPELMessage) message).getVariableModified();
        if (variablesData != null)
        {
            for (Map.Entry<String, String> entry : variablesData.entrySet())
            {
                // A journal entry is written for every modified variable, whether or not the
                // process defines that variable.
                LogJournal messageInfo = new LogJournal();
                messageInfo.setTransitionInstance(transitionInstance);
                messageInfo.setTransitionState(transitionInstance.getTransitionState());
                messageInfo.setDatelog(message.getTransitionCurrentStepDate());
                // Removes the first XML declaration and any CRLF pairs right after it, so "<?xml
                // version=\"1.0\"?>\r\n<a/>" is stored as "<a/>".
                String varValue=entry.getValue().replaceFirst("<\\?xml .*?\\?>(\\r\\n)*", "");
                messageInfo.setLog(varValue);
                String varName=entry.getKey();
                messageInfo.setName(varName);
                messageInfo.setIdLogJournalType(1L);
                aSession.save(messageInfo);
                ProcessInstance processInstance=transitionInstance.getProcessInstance();
                long idProcess=processInstance.getProcess().getIdProcess();
				// Only variables defined for this process get a variable instance; an existing one
				// is updated in place, otherwise a new one is created.
				VariableDefinition varDefinition=AuditDBUtils.getVariableDefinition(aSession,idProcess, varName);
				if(varDefinition!=null){                
					VariableInstance varInstance=AuditDBUtils.getVariableInstance(aSession, processInstance.getIdProcessInstance(), varName);
					if(varInstance!=null){
						varInstance.setValue(varValue);
						aSession.update(varInstance);
					}else{
						varInstance=new VariableInstance(processInstance, varDefinition, varName, varValue);
                		aSession.save(varInstance);
					}
				}
            }
        }
    }

    // ********************************************************************************************//
    private ProcessInstance retrieveProcessInstance(Session aSession, MessageIFace message)
    {
        // Retrieve the Correlation ID
        String correlationID = message.getCorrelationID();
        debug("createMessageExchange:: Correlation ID [" + correlationID + "]");
        // Returns null when no process instance carries this correlation ID; both callers check
        // for that case.
        return AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);
    }

    // ********************************************************************************************//
    private String getDBStepName(QName serviceName, String version)
    {
        String localPart = serviceName.getLocalPart();
        // For example, processName "Order", local part "Approve" and version "2" give
        // "Order.Approve_v_2"; the namespace URI is passed separately to the lookup.
        return processName + "." + localPart + "_v_" + version;
    }

    // ********************************************************************************************//
    private MonitorIService.TransitionInstanceCreationResult createTransitionInstance(MessageIFace message, Session aSession)
    {
        Step sourceStep = null;
        Step targetStep = null;

        debug("createMessageExchange:: START");
        MonitorIService.TransitionInstanceCreationResult result = new MonitorIService.TransitionInstanceCreationResult();

        // If there is a Sender QName attached to this MessageExchange:
        //
        // a) First look for the source Service in the MessageExchange object
        QName sourceServiceQName = message.getSourceStepQName();

        // Without a source QName, sourceStep stays null and the transition is stored with no
        // source step.
        if (sourceServiceQName == null)
            debug("createMessageExchange -> No configured Sender endpoint for exchange:"
                    + message);
        else
            sourceStep = AuditDBUtils.getStepByName(aSession, sourceServiceQName.getNamespaceURI(),
                    getDBStepName(sourceServiceQName, processVersion));

        // b) Secondly look for the target Service in the Message Exchange Object
        QName targetServiceName = message.getTargetStepQName();
        
        log.debug("targetServiceName is:"+targetServiceName);

        // The target QName is dereferenced without a check, so every message reaching this point
        // must carry one.
        targetStep = AuditDBUtils.getStepByName(aSession, targetServiceName.getNamespaceURI(),
                getDBStepName(targetServiceName, processVersion));

        debug("createMessageExchange -> Target Step [" + targetStep + "]");

        // Returns the empty result with every field unset, which traceMessage takes to mean that
        // nothing should be saved.
        if (targetStep == null)
        {

            debug("Process not registered on database, targetStep " + targetStep + " not found");
            debug("targetServiceName.getNamespaceURI(): " + targetServiceName.getNamespaceURI());
            debug("targetServiceName.getLocalPart(): " + targetServiceName.getLocalPart());
            return result;
        }

        // Unmonitored processes are skipped just as unknown ones are, before any process instance
        // can be created.
        if (!targetStep.getProcess().isMonitorEnabled())
        {

            debug("Monitoring on process " + targetStep.getProcess().getName() + " not enabled");

            return result;
        }
        // This portion of code retrieves the Process Instance if it already Exists. The Process Instance
        // is identified by the Correlation ID. 
        // c) Thirdly look for the Process Instance:
        ProcessInstance processInstance = retrieveProcessInstance(aSession, message);
        // The inherited createProcessInstance starts the process instance at this transition's
        // start date.
        if (processInstance == null)
        {
            String correlationID = message.getCorrelationID();
            // If no ProcessInstance registered for the retrieved Correlation Id:
            // Creates a new process instance
            Date start = message.getTransitionStartDate();
            processInstance = createProcessInstance(targetStep.getProcess(), correlationID,
                    aSession, start);
            result.processInstanceCreated = true;
        }

        TransitionInstance transitionInstance = new TransitionInstance();
        transitionInstance.setProcessInstance(processInstance);

        transitionInstance.setIdMessage(message.getId());
        transitionInstance.setTransitionStart(message.getTransitionStartDate());
        // The message's start state is both returned to traceMessage and copied onto the new
        // record.
        result.transitionManagementState = message.getStartState();
        transitionInstance.setTransitionState(result.transitionManagementState.transitionState);
        transitionInstance.setStepByIdStepSource(sourceStep);
        transitionInstance.setStepByIdStepTarget(targetStep);

        // The serialized message is stored only when the instance was built with
        // storeMessagesForRestart set to true.
        if (storeMessagesForRestart)
            transitionInstance.setTransitionData(message.getSerializedMessage());

        result.transitionInstance = transitionInstance;
        return result;
    }

    // ********************************************************************************************//
    private void manageFault(TransitionInstance transitionInstance, Session aSession)
    {
    	ProcessInstance processInstance = transitionInstance.getProcessInstance();

        // State 2 marks the fault case, as opposed to state 1 set by manageDone.
        processInstance.setState(2);
        Date endDate = new Date();
        Date startDate = processInstance.getStartdate();
        processInstance.setEnddate(endDate);
        // The execution time is in milliseconds; a start at 10:00:00.000 and an end at
        // 10:00:02.500 give 2500.
        processInstance.setExecutionTime(endDate.getTime() - startDate.getTime());
        aSession.save(processInstance);
    }

    // ********************************************************************************************//
    private void manageDone(ProcessInstance processInstance, Session aSession, MessageIFace message)
    {
        processInstance.setState(1);
        // The end date comes from the termination message's transition start date, not from the
        // current clock as it does in manageFault.
        Date endDate = message.getTransitionStartDate();
        Date startDate = processInstance.getStartdate();
        processInstance.setEnddate(endDate);
        // For example, a start of 09:00:00.000 and a termination dated 09:01:00.000 store 60000
        // ms.
        processInstance.setExecutionTime(endDate.getTime() - startDate.getTime());
        aSession.save(processInstance);
    }

	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		// Must be set before tracing, because getDBStepName puts it at the front of every step
		// name.
		this.processName = processName;
	}

	public TransitionInstance getTransitionInstance()
	{
		return transitionInstance;
	}

	public void setTransitionInstance(TransitionInstance transitionInstance)
	{
		// Lets a caller supply the record that traceRelevantData links its data to, without
		// calling traceMessage first.
		this.transitionInstance = transitionInstance;
	}

	public String getProcessVersion()
	{
		return processVersion;
	}

	public void setProcessVersion(String processVersion)
	{
		// Must be set before tracing, because every step lookup passes this value to getDBStepName
		// as the version.
		this.processVersion = processVersion;
	}
    

    
}
