package org.pelviria.roastingintelligence.model;

/**
 * Something that takes comments on its time axis, in milliseconds from its start, and knows the
 * temperature along that axis.
 */
public interface Commentable {

    /**
     * Adds the comment at its time and returns the comment it replaced there, or null.
     */
    RoastingComment addComment(RoastingComment comment);

    void removeComment(RoastingComment comment);

    /**
     * Tells the comment listeners that the comment was changed in place.
     */
    void fireCommentUpdated(RoastingComment comment);

    /**
     * The temperature at this time, or null if there is none.
     */
    Measure getTempAtTime(long time);

    /**
     * The time the temperature first reached this value after the turning point, or null.
     */
    Long getTimeForTemp(double temperature);

    /**
     * The time, nearest to the given time, at which the temperature passed this value, or null.
     */
    Long getTimeForTemp(long time, double temperature);

    /**
     * The time from the start to the latest value.
     */
    Long getDuration();
}
