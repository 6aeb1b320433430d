package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest analysis of a lot: a cupping analysis with final score and the single cuppings, or a
 * physical one.
 */
public class Analysis {

    private Float _score;

    private List<Cupping> _cuppings = new ArrayList<>();

    private Physical _physical;

    public Float getScore() {
        return _score;
    }

    public void setScore(Float score) {
        _score = score;
    }

    public List<Cupping> getCuppings() {
        return _cuppings;
    }

    public void setCuppings(List<Cupping> cuppings) {
        _cuppings = cuppings;
    }

    public Physical getPhysical() {
        return _physical;
    }

    public void setPhysical(Physical physical) {
        _physical = physical;
    }

    /**
     * The descriptors of all cuppings with the number of cuppings naming them, in the order they
     * first occur.
     */
    @JsonIgnore
    public Map<Descriptor, Integer> getDescriptorsCounted() {
        final Map<Descriptor, Integer> counted = new LinkedHashMap<>();
        for (Cupping cupping : _cuppings) {
            for (Descriptor descriptor : cupping.getDescriptors()) {
                counted.merge(descriptor, 1, Integer::sum);
            }
        }
        return counted;
    }

    /**
     * One cupping of the analysis with its descriptors and notes.
     */
    public static class Cupping {

        private List<Descriptor> _descriptors = new ArrayList<>();

        private String _notes;

        public List<Descriptor> getDescriptors() {
            return _descriptors;
        }

        public void setDescriptors(List<Descriptor> descriptors) {
            _descriptors = descriptors;
        }

        public String getNotes() {
            return _notes;
        }

        public void setNotes(String notes) {
            _notes = notes;
        }
    }
}
