/*
 * Holds SVG path data as string constants and turns it into styled JavaFX shapes. A single string
 * becomes one SVGPath through the one-argument factory. A string array goes to the varargs
 * factory, which builds an SVGPath for each entry and merges them by union, so a multi-part icon
 * is one node. Every shape these factories return carries the "svg" style class, so its look comes
 * from the stylesheet. The class also offers a padded image icon and cannot be instantiated.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;

/**
 * Marks the many string literals as not meant for translation, so warnings about non-externalized
 * strings stay quiet for this class.
 */
@SuppressWarnings("nls")
public final class Svgs {

    /**
     * Each single-string constant is one path in SVG path syntax; passing it to createSvgPath
     * picks the one-argument overload, since Java prefers a fixed-arity match over varargs.
     */
    public static final String BULB = "M12 6.66667C9.55 6.66667 7.625 8.62222 7.625 11.1111C7.625 12.5333 8.325 13.8667 9.375 14.6667H14.625C15.675 13.8667 16.375 12.5333 16.375 11.1111C16.375 8.62222 14.45 6.66667 12 6.66667ZM12 20C12.9625 20 13.75 19.2 13.75 18.2222H10.25C10.25 19.2 11.0375 20 12 20ZM9.375 16.4444C9.375 16.8889 9.725 17.3333 10.25 17.3333H13.75C14.275 17.3333 14.625 16.8889 14.625 16.4444V15.5556H9.375V16.4444ZM12.4375 4H11.5625V5.77778H12.4375V4ZM17.25 11.5556V12.4444H19V11.5556H17.25ZM5 12.4444H6.75V11.5556H5V12.4444ZM6.6625 5.95556L6.05 6.57778L7.275 7.82222L7.8875 7.2L6.6625 5.95556ZM17.3375 5.95556L16.1125 7.2L16.725 7.82222L17.95 6.57778L17.3375 5.95556Z";
    public static final String GAS = "M17.6667 16.0889C17.6667 10.0444 12.3333 4 12.3333 4C12.3333 4 7 10.0444 7 16.0889C7 18.0444 8.77778 19.6444 11.2667 20C10.7333 18.5778 10.5556 16.9778 10.5556 16.4444C10.5556 12.8889 12.3333 9.33333 12.3333 9.33333C12.3333 9.33333 14.1111 12.8889 14.1111 16.4444C14.1111 16.9778 13.9333 18.5778 13.4 19.8222C15.8889 19.4667 17.6667 17.8667 17.6667 16.0889Z";
    /**
     * Array constants keep their subpaths apart; passed as a String[] they go to the varargs
     * createSvgPath, which unions them into one shape.
     */
    public static final String[] AIRFLOW = new String[] { "M6.66667 8.8855V11.3282H13.7143C15.8514 11.3282 17.4857 9.74046 17.4857 7.66412C17.4857 5.58779 15.8514 4 13.7143 4C11.5771 4 9.94286 5.58779 9.94286 7.66412H12.4571C12.4571 6.9313 12.96 6.44275 13.7143 6.44275C14.4686 6.44275 14.9714 6.9313 14.9714 7.66412C14.9714 8.39695 14.4686 8.8855 13.7143 8.8855H6.66667Z",
            "M4 12.5496V15.1145H16.2286C16.9829 15.1145 17.4857 15.6031 17.4857 16.3359C17.4857 17.0687 16.9829 17.5573 16.2286 17.5573C15.4743 17.5573 14.9714 17.0687 14.9714 16.3359H12.4571C12.4571 18.4122 14.0914 20 16.2286 20C18.3657 20 20 18.2901 20 16.2137C20 14.1374 18.3657 12.5496 16.2286 12.5496H4Z" };

    /**
     * These three parts are unioned in array order, but since union is a set operation the
     * resulting outline does not depend on that order.
     */
    public static final String[] DRUM_SPEED = new String[] {
            "M4 12C4 7.58172 7.58172 4 12 4V7.2C9.34903 7.2 7.2 9.34903 7.2 12H4Z",
            "M20 12H16.8C16.8 14.651 14.651 16.8 12 16.8V20C16.4183 20 20 16.4183 20 12Z",
            "M12 14.4C13.3255 14.4 14.4 13.3255 14.4 12C14.4 10.6745 13.3255 9.6 12 9.6C10.6745 9.6 9.6 10.6745 9.6 12C9.6 13.3255 10.6745 14.4 12 14.4Z",
    };

    public static final String COMMENT = "M8.31 11.333H15c1.11 0 2-.895 2-2V2c0-1.11-.895-2-2-2H2C.89 0 0 .895 0 2v7.333c0 1.111.895 2 2 2h1.778v3.423l4.532-3.423z";
    public static final String EDIT = "M5.23077 15.0769L4 20L8.92308 18.7692L17.5385 10.1538L13.8462 6.46154L5.23077 15.0769ZM16.3077 4L15.0769 5.23077L18.7692 8.92308L20 7.69231L16.3077 4Z";
    public static final String SCHEDULE = "M17 5.77778V4H14V5.77778H10V4H7V5.77778H4V20H15L20 15.5556V5.77778H17ZM14 18.2222V14.6667H18L14 18.2222ZM18 12.8889H12V18.2222H6V9.33333H18V12.8889Z";
    public static final String SHOW = "M12 7C7.6 7 4 12 4 12C4 12 7.6 17 12 17C16.4 17 20 12 20 12C20 12 16.4 7 12 7ZM12 15.3333C10.24 15.3333 8.8 13.8333 8.8 12C8.8 10.1667 10.24 8.66667 12 8.66667C13.76 8.66667 15.2 10.1667 15.2 12C15.2 13.8333 13.76 15.3333 12 15.3333ZM12 9.5C10.64 9.5 9.6 10.5833 9.6 12C9.6 13.4167 10.64 14.5 12 14.5C13.36 14.5 14.4 13.4167 14.4 12C14.4 10.5833 13.36 9.5 12 9.5Z";
    public static final String STAR = "m8 .39 2.472 5.01L16 6.202l-4 3.899.944 5.505L8 13.008l-4.944 2.599L4 10.102l-4-3.9L5.528 5.4 8 .39Z";

    public static final String HIDE = "M12 7.55844C11.28 7.55844 10.64 7.71429 10 7.87013L11.36 9.19481C11.6 9.19481 11.76 9.11688 12 9.11688C13.76 9.11688 15.2 10.5195 15.2 12.2338C15.2 12.4675 15.2 12.6234 15.12 12.8571L17.2 14.8831C18.88 13.6364 20 12.2338 20 12.2338C20 12.2338 16.4 7.55844 12 7.55844ZM18.08 16.8312L6.96 6L5.76 7.09091L7.68 8.96104C5.44 10.3636 4 12.2338 4 12.2338C4 12.2338 7.6 16.9091 12 16.9091C13.12 16.9091 14.16 16.5974 15.12 16.2078L16.96 18L18.08 16.8312ZM12 15.3506C10.24 15.3506 8.8 13.9481 8.8 12.2338C8.8 11.6104 8.96 10.987 9.36 10.5195L9.92 11.0649C9.76 11.4545 9.6 11.8442 9.6 12.2338C9.6 13.5584 10.64 14.5714 12 14.5714C12.4 14.5714 12.8 14.4156 13.2 14.2597L13.76 14.8052C13.28 15.1948 12.64 15.3506 12 15.3506Z";

    public static final String INFO = "M12 4C10.4178 4 8.87103 4.46919 7.55544 5.34824C6.23985 6.22729 5.21447 7.47672 4.60897 8.93853C4.00347 10.4003 3.84504 12.0089 4.15372 13.5607C4.4624 15.1126 5.22433 16.538 6.34315 17.6568C7.46197 18.7757 8.88743 19.5376 10.4393 19.8463C11.9911 20.155 13.5997 19.9965 15.0615 19.391C16.5233 18.7855 17.7727 17.7601 18.6518 16.4446C19.5308 15.129 20 13.5822 20 12C20 9.87827 19.1571 7.84344 17.6569 6.34314C16.1566 4.84285 14.1217 4 12 4ZM12.8933 16.1876H11.128V11.1049H12.8933V16.1876ZM12.0107 9.79733C11.8124 9.79733 11.6185 9.73853 11.4536 9.62835C11.2887 9.51818 11.1602 9.36158 11.0843 9.17837C11.0084 8.99516 10.9886 8.79355 11.0273 8.59905C11.066 8.40456 11.1614 8.2259 11.3017 8.08567C11.4419 7.94545 11.6206 7.84995 11.8151 7.81126C12.0096 7.77258 12.2112 7.79243 12.3944 7.86832C12.5776 7.94421 12.7342 8.07273 12.8444 8.23761C12.9545 8.4025 13.0133 8.59636 13.0133 8.79467C13.0133 9.06059 12.9077 9.31562 12.7197 9.50366C12.5316 9.69169 12.2766 9.79733 12.0107 9.79733Z";

    public static final String PLUS = "M18 10.8H13.2V6H10.8V10.8H6V13.2H10.8V18H13.2V13.2H18V10.8Z";
    public static final String MINUS = "M18 11H6V13.4H18V11Z";

    public static final String MORE = "M6 10C4.9 10 4 10.9 4 12C4 13.1 4.9 14 6 14C7.1 14 8 13.1 8 12C8 10.9 7.1 10 6 10ZM12 10C10.9 10 10 10.9 10 12C10 13.1 10.9 14 12 14C13.1 14 14 13.1 14 12C14 10.9 13.1 10 12 10ZM18 10C16.9 10 16 10.9 16 12C16 13.1 16.9 14 18 14C19.1 14 20 13.1 20 12C20 10.9 19.1 10 18 10Z";

    public static final String OPEN_NEW_WINDOW = "M17 17H7V7H11V5H7C5.9 5 5 5.9 5 7V17C5 18.1 5.9 19 7 19H17C18.1 19 19 18.1 19 17V13H17V17ZM13.3 5L15.4 7.1L8.8 13.8L10.2 15.2L16.9 8.5L19 10.7V5H13.3Z";
    public static final String PRINT = "M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z";

    // Support creation of SVGs

    public static Shape createSvgPath(String path) {
        // SVGPath parses the content string itself; the "svg" style class lets one stylesheet rule
        // set fill and stroke for every icon.
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(path);
        svgPath.getStyleClass().add("svg");
        return svgPath;
    }

    /**
     * Returns null for an empty argument list, and for one path the plain SVGPath from the other
     * overload; with more, each further part is merged into the running result.
     */
    public static Shape createSvgPath(String... paths) {
        Shape svgPath = null;
        for (String path : paths) {
            if (svgPath == null) {
                svgPath = createSvgPath(path);
            } else {
                // Shape.union builds a new shape, so the style class of its inputs is not on it
                // and has to be added again; for paths p1, p2, p3 the result is union(union(p1,
                // p2), p3).
                svgPath = Shape.union(svgPath, createSvgPath(path));
                svgPath.getStyleClass().add("svg");
            }
        }
        return svgPath;
    }

    /**
     * The tracking icon of the tracking button, with some room on its right, as a label graphic.
     */
    public static Node getTrackingIconWithPadding() {
        // ImageView has no padding of its own, so it is wrapped in a StackPane; Insets takes top,
        // right, bottom, left, so the 4 leaves a 4-pixel gap only on the right.
        StackPane icon = new StackPane(new ImageView(JavaFxUtil.ICON_TRACKING));
        icon.setPadding(new Insets(0, 4, 0, 0));
        return icon;
    }

    /**
     * Private so that this holder of constants and static helpers is never instantiated.
     */
    private Svgs() {
        // NOP
    }
}
