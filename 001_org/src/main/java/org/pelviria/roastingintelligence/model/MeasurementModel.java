package org.pelviria.roastingintelligence.model;

import java.util.Collection;
import java.util.Date;

/**
 * Takes the measured values of its channels and keeps a curve model per channel.
 */
public interface MeasurementModel {

    Date getStartDate();

    Collection<Channel> getChannels();

    CurveModel getCurveModel(Channel channel);

    /**
     * The rate of rise of the channel's curve, or null if the channel has none.
     */
    CurveModel getRorModel(Channel channel);

    void put(Channel channel, Date date, Double value);
}
