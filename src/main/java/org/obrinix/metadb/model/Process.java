/*
 * Maps a registered process; steps, variable definitions and process instances point to it, and
 * its flag gates tracing.
 */
package org.obrinix.metadb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A registered process; its steps are traced only while monitoring is enabled.
 */
@Entity
public class Process
{
    @Id
    @GeneratedValue
    private long idProcess;
    private String name;
    /**
     * The tests expect no process instance or transition to be stored for a process whose flag is
     * false.
     */
    private boolean monitorEnabled;

    public long getIdProcess()
    {
        return idProcess;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isMonitorEnabled()
    {
        return monitorEnabled;
    }

    public void setMonitorEnabled(boolean monitorEnabled)
    {
        this.monitorEnabled = monitorEnabled;
    }
}
