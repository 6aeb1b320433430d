/*
 * Builds an information variant of the message popup by giving the inherited header label a
 * graphic: a Region shaped by an SVG path and tagged with two style classes that CSS rules can
 * select. All layout, contents and the close button come from the parent constructor, which runs
 * before this body.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Svgs;

import javafx.scene.layout.Region;

public class InfoMessagePopup extends MessagePopup {
    public InfoMessagePopup() {
        final Region icon = new Region();
        // The path only sets the Region's outline, which scales to the Region's size by default. A
        // Region draws nothing unless CSS gives it a size and a background fill.
        icon.setShape(Svgs.createSvgPath("M12 4C10.4178 4 8.87103 4.46919 7.55544 5.34824C6.23985 6.22729 5.21447 7.47672 4.60897 8.93853C4.00347 10.4003 3.84504 12.0089 4.15372 13.5607C4.4624 15.1126 5.22433 16.538 6.34315 17.6568C7.46197 18.7757 8.88743 19.5376 10.4393 19.8463C11.9911 20.155 13.5997 19.9965 15.0615 19.391C16.5233 18.7855 17.7727 17.7601 18.6518 16.4446C19.5308 15.129 20 13.5822 20 12C20 9.87827 19.1571 7.84344 17.6569 6.34314C16.1566 4.84285 14.1217 4 12 4ZM12.8933 16.1876H11.128V11.1049H12.8933V16.1876ZM12.0107 9.79733C11.8124 9.79733 11.6185 9.73853 11.4536 9.62835C11.2887 9.51818 11.1602 9.36158 11.0843 9.17837C11.0084 8.99516 10.9886 8.79355 11.0273 8.59905C11.066 8.40456 11.1614 8.2259 11.3017 8.08567C11.4419 7.94545 11.6206 7.84995 11.8151 7.81126C12.0096 7.77258 12.2112 7.79243 12.3944 7.86832C12.5776 7.94421 12.7342 8.07273 12.8444 8.23761C12.9545 8.4025 13.0133 8.59636 13.0133 8.79467C13.0133 9.06059 12.9077 9.31562 12.7197 9.50366C12.5316 9.69169 12.2766 9.79733 12.0107 9.79733Z"));
        icon.getStyleClass().add("info-popup-icon");
        icon.getStyleClass().add("info-popup-icon--info");
        // iconLabel is already filled in by the FXML load in the superclass constructor. Any
        // header text set later through setHeaderText shows beside this graphic.
        iconLabel.setGraphic(icon);
    }
}
