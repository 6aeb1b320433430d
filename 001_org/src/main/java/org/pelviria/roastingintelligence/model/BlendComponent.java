package org.pelviria.roastingintelligence.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One component of a profile's blend: its share of the start weight as a fraction (0.25 for a
 * quarter) and the lots meant for it, first the preferred one.
 */
public class BlendComponent {

    private Long _id;

    private String _name;

    private BigDecimal _percentage;

    private List<Long> _lotIds = new ArrayList<>();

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

    public BigDecimal getPercentage() {
        return _percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        _percentage = percentage;
    }

    public List<Long> getLotIds() {
        return _lotIds;
    }

    public void setLotIds(List<Long> lotIds) {
        _lotIds = lotIds;
    }
}
