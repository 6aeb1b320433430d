package org.pelviria.roastingintelligence.model;

/**
 * Follows the comments of a commentable: added, changed in place or removed.
 */
public interface CommentListener {

    void commentAdded(RoastingComment comment);

    void commentUpdated(RoastingComment comment);

    void commentRemoved(RoastingComment comment);
}
