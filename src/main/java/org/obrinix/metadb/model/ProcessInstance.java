/*
 * MonitorServiceBase creates each run in state 0; the tests expect the end date and the execution
 * time to be filled once the run ends or faults.
 */
package org.obrinix.metadb.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One run of a process, keyed by its correlation ID: state 0 running, 1 done, 2 faulted.
 */
@Entity
public class ProcessInstance
{
    @Id
    @GeneratedValue
    private long idProcessInstance;
    @ManyToOne
    private Process process;
    /**
     * AuditDBUtils looks runs up by this value with uniqueResult, so it must be unique.
     */
    private String idCorrelation;
    private int state;
    private Date startdate;
    private Date enddate;
    /**
     * Milliseconds from the start date to the end date: a run whose ending message starts 2500 ms
     * after its first message gets 2500, and the value stays 0 until then.
     */
    private long executionTime;

    public long getIdProcessInstance()
    {
        return idProcessInstance;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public void setIdCorrelation(String idCorrelation)
    {
        this.idCorrelation = idCorrelation;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public Date getStartdate()
    {
        return startdate;
    }

    public void setStartdate(Date startdate)
    {
        this.startdate = startdate;
    }

    public void setEnddate(Date enddate)
    {
        this.enddate = enddate;
    }

    public void setExecutionTime(long executionTime)
    {
        this.executionTime = executionTime;
    }
}
