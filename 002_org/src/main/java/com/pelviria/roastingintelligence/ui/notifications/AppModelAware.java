package com.pelviria.roastingintelligence.ui.notifications;

import org.pelviria.roastingintelligence.AppModel;

/*
 * This interface is implemented by all notifications that may access the app model
 */
public interface AppModelAware {

    /**
     * Hands the app model to a notification that needs it.
     */
    void init(AppModel model);

}
