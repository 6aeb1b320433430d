/*
 * Holds a roast profile as a mutable bean whose getters and setters store and return values
 * without checks or copies. The blend component list starts empty rather than null, and toString
 * gives the name, so a profile can be shown directly in lists.
 */
package org.pelviria.roastingintelligence.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A roast profile of the server: blend components, batch size, the expected weight change as a
 * fraction of the start weight (-0.15 for a loss of 15 %) and the lot id of its reference roast.
 */
public class Profile {

    private Long _id;

    private String _name;

    private String _notes;

    private Measure _batchSize;

    /**
     * This has the opposite sign to Roast.getWeightChange. A start of 6 kg and -0.15 here mean an
     * expected 6 × (1 − 0.15) = 5.1 kg, and for that roast Roast reports 0.15.
     */
    private BigDecimal _weightChange;

    /**
     * Starts as an empty list so callers can add to it at once; setComponents may still replace it
     * with null.
     */
    private List<BlendComponent> _components = new ArrayList<>();

    private Long _referenceId;

    private Date _referenceLastModified;

    public Profile() {
    }

    public Profile(Long id, String name) {
        _id = id;
        _name = name;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    public Measure getBatchSize() {
        return _batchSize;
    }

    public void setBatchSize(Measure batchSize) {
        _batchSize = batchSize;
    }

    public BigDecimal getWeightChange() {
        return _weightChange;
    }

    public void setWeightChange(BigDecimal weightChange) {
        _weightChange = weightChange;
    }

    public List<BlendComponent> getComponents() {
        return _components;
    }

    public void setComponents(List<BlendComponent> components) {
        _components = components;
    }

    public Long getReferenceId() {
        return _referenceId;
    }

    public void setReferenceId(Long referenceId) {
        _referenceId = referenceId;
    }

    public Date getReferenceLastModified() {
        return _referenceLastModified;
    }

    public void setReferenceLastModified(Date referenceLastModified) {
        _referenceLastModified = referenceLastModified;
    }

    @Override
    public String toString() {
        // Gives the bare name, which is null for a profile made with the no-argument constructor
        // until setName is called.
        return _name;
    }
}
