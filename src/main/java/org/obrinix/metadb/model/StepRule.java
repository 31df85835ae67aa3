/*
 * Maps one link from a step to a rule.
 */
package org.obrinix.metadb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Links a rule to a step.
 */
@Entity
public class StepRule
{
    @Id
    @GeneratedValue
    private long idStepRule;
    /**
     * Owning side of Step.stepRules, so this field is what stores the link.
     */
    @ManyToOne
    private Step step;
    @ManyToOne
    private Rule rule;

    public void setStep(Step step)
    {
        this.step = step;
    }

    public Rule getRule()
    {
        return rule;
    }

    public void setRule(Rule rule)
    {
        this.rule = rule;
    }
}
