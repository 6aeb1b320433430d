/*
 * Builds a fixed notification about the setting that hides past reference curve comments during a
 * roast; its index, 14, comes from the class name.
 */
package com.pelviria.roastingintelligence.ui.notifications;

public class N14_HideCommentsNotification extends Notification {

    public N14_HideCommentsNotification() {
        setTitle("New setting “Hide past reference curve comments”");

        setText("As a roast progresses, reference comments (except for turning point, "
            + "first/second crack, color change) will disappear to declutter the roast chart. "
            + "We have enabled the new setting by default, but if you want to disable it, you can find it under"
            + " “Preferences” > “Chart” > “Customize comments”.");
    }
}
