package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * Called each time a setting of a channel was changed in the configuration.
 */
public interface ChannelConfigurationListener {

    void settingsChanged(Channel channel);
}
