/*
 * Builds a notification about completed roast batches and printing several labels at once; its
 * index, 15, is parsed from the class name.
 */
package com.pelviria.roastingintelligence.ui.notifications;

public class N15_CompletedRoasts extends Notification {

    private static final String MANUAL_URL = "https://help.vendor.example/en/knowledge/how-to-edit-a-completed-roast";

    public N15_CompletedRoasts() {
        setTitle("Enhancements: Completed roast batches and printing multiple labels!");

        setText("We have made some improvements to the roasted batches in the Production sidebar. Click the dots (...)"
            + " next to the relevant batch to select your desired action. In the “Roasted” tab, select multiple "
            + "batches to print simultaneously. Find out more in the");

        // The link goes after the base text and before the period, so the sentence reads text,
        // link, period.
        addLink("support manual", MANUAL_URL);

        addText(".");
    }
}
