/*
 * Maps one journal row per modified variable of a traced transition; the tests expect a row for
 * each map entry, carrying the transition's state and the variable's value.
 */
package org.obrinix.metadb.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A journal row: the value of a variable that a transition modified.
 */
@Entity
public class LogJournal
{
    @Id
    @GeneratedValue
    private long idLogJournal;
    @ManyToOne
    private TransitionInstance transitionInstance;
    private int transitionState;
    private Date datelog;
    /**
     * A text column, so a whole serialized variable fits without a length cap.
     */
    @Column(columnDefinition = "text")
    private String log;
    private String name;
    /**
     * Boxed, so the column may be null; the tests expect 1 on variable rows.
     */
    private Long idLogJournalType;

    public void setTransitionInstance(TransitionInstance transitionInstance)
    {
        this.transitionInstance = transitionInstance;
    }

    public void setTransitionState(int transitionState)
    {
        this.transitionState = transitionState;
    }

    public void setDatelog(Date datelog)
    {
        this.datelog = datelog;
    }

    public void setLog(String log)
    {
        this.log = log;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setIdLogJournalType(Long idLogJournalType)
    {
        this.idLogJournalType = idLogJournalType;
    }
}
