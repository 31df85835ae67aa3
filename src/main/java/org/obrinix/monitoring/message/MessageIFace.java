/*
 * Read-only view of an engine event that the monitor takes; BPELMessage implements it and holds
 * more than this view exposes.
 */
package org.obrinix.monitoring.message;

import java.util.Date;

import javax.xml.namespace.QName;

import org.obrinix.monitoring.core.MonitorIService;

/**
 * An engine event as the monitor reads it.
 */
public interface MessageIFace
{
    String getCommunicationPattern();

    boolean isFirstMessageForTransition();

    String getId();

    String getCorrelationID();

    QName getSourceStepQName();

    QName getTargetStepQName();

    Date getTransitionStartDate();

    Date getTransitionCurrentStepDate();

    MonitorIService.TransitionManagementState getStartState();

    String getSerializedMessage();
}
