package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.AppModel;

/**
 * Called after the application settings changed.
 */
public interface SettingsListener {

    void settingsChanged(AppModel appModel);
}
