/*
 * Maps a rule that names a variable and an XPath expression into it; a StepRule attaches it to the
 * step whose traced data it applies to.
 */
package org.obrinix.metadb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Picks, by an XPath expression, the node of a variable that is kept for an attribute.
 */
@Entity
public class Rule
{
    @Id
    @GeneratedValue
    private long idRule;
    /**
     * The example's expression, order:order/order:amount, picks the amount element, and the test
     * expects that element kept with its namespace declared on it.
     */
    private String expr;
    private String variableName;
    @ManyToOne
    private Attribute attribute;

    public String getExpr()
    {
        return expr;
    }

    public void setExpr(String expr)
    {
        this.expr = expr;
    }

    public String getVariableName()
    {
        return variableName;
    }

    public void setVariableName(String variableName)
    {
        this.variableName = variableName;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public void setAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }
}
