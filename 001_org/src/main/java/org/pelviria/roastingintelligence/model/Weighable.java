package org.pelviria.roastingintelligence.model;

/**
 * Anything that carries a weight, shown by weight renderers in tables.
 */
public interface Weighable {

    Measure getWeight();

}
