/*
 * Pairs a source lot id with the weight taken from it, one per source of a roasted Lot; the empty
 * constructor and setters let it be filled field by field.
 */
package org.pelviria.roastingintelligence.model;

/**
 * The weight taken from a source lot, referenced by its id.
 */
public class LotTransaction implements Weighable {

    private Long _lot;

    private Measure _weight;

    public LotTransaction() {
    }

    public LotTransaction(Long lot, Measure weight) {
        _lot = lot;
        _weight = weight;
    }

    public Long getLot() {
        return _lot;
    }

    public void setLot(Long lot) {
        _lot = lot;
    }

    @Override
    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }
}
