package org.pelviria.roastingintelligence.model;

/**
 * The lot a schedule assigns to a blend component, both by id.
 */
public class ComponentLot {

    private Long _componentId;

    private Long _lotId;

    public Long getComponentId() {
        return _componentId;
    }

    public void setComponentId(Long componentId) {
        _componentId = componentId;
    }

    public Long getLotId() {
        return _lotId;
    }

    public void setLotId(Long lotId) {
        _lotId = lotId;
    }
}
