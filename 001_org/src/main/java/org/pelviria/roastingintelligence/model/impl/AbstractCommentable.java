package org.pelviria.roastingintelligence.model.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * Keeps the comments by time, at most one per time, and tells the comment listeners about
 * changes. Temperatures are read from the primary curve of the subclass, whose keys are the same
 * times as those of the comments.
 */
public abstract class AbstractCommentable extends Observable implements Commentable {

    protected final SortedMap<Long, RoastingComment> _comments = new ConcurrentSkipListMap<Long, RoastingComment>();

    private final Collection<CommentListener> _commentListeners = new CopyOnWriteArraySet<CommentListener>();

    /**
     * The curve the temperatures are read from, or null if there is none.
     */
    protected abstract CurveModel getPrimaryCurve();

    public void addCommentListener(CommentListener listener) {
        _commentListeners.add(listener);
    }

    public void removeCommentListener(CommentListener listener) {
        _commentListeners.remove(listener);
    }

    /**
     * The comments ordered by time.
     */
    public Collection<RoastingComment> getComments() {
        return Collections.unmodifiableCollection(_comments.values());
    }

    /**
     * A comment at the same time as an existing one replaces it; the listeners are told of the
     * removal first.
     */
    @Override
    public RoastingComment addComment(RoastingComment comment) {
        RoastingComment replacedComment = _comments.put(comment.getTime(), comment);
        if (replacedComment != null && replacedComment != comment) {
            fireCommentRemoved(replacedComment);
        }
        fireCommentAdded(comment);
        return replacedComment;
    }

    /**
     * Only removes the comment if it is the one held at its time.
     */
    @Override
    public void removeComment(RoastingComment comment) {
        if (_comments.remove(comment.getTime(), comment)) {
            fireCommentRemoved(comment);
        }
    }

    protected void fireCommentAdded(RoastingComment comment) {
        for (CommentListener listener : _commentListeners) {
            listener.commentAdded(comment);
        }
    }

    @Override
    public void fireCommentUpdated(RoastingComment comment) {
        for (CommentListener listener : _commentListeners) {
            listener.commentUpdated(comment);
        }
    }

    protected void fireCommentRemoved(RoastingComment comment) {
        for (CommentListener listener : _commentListeners) {
            listener.commentRemoved(comment);
        }
    }

    /**
     * The latest value of the primary curve at or before the time.
     */
    @Override
    public Measure getTempAtTime(long time) {
        CurveModel curve = getPrimaryCurve();
        if (curve == null) {
            return null;
        }
        SortedMap<Long, Double> values = new TreeMap<Long, Double>(curve.getValues().headMap(time + 1));
        if (values.isEmpty() || values.get(values.lastKey()) == null) {
            return null;
        }
        return new Measure(values.get(values.lastKey()), curve.getUnit());
    }

    /**
     * The turning point is the lowest value from time 0 on; the first time from there with a
     * value of at least the temperature is returned.
     */
    @Override
    public Long getTimeForTemp(double temperature) {
        CurveModel curve = getPrimaryCurve();
        if (curve == null) {
            return null;
        }
        SortedMap<Long, Double> values = new TreeMap<Long, Double>(curve.getValues().tailMap(0L));
        Long turningPoint = null;
        double minimum = Double.MAX_VALUE;
        for (Map.Entry<Long, Double> entry : values.entrySet()) {
            if (entry.getValue() != null && entry.getValue() < minimum) {
                minimum = entry.getValue();
                turningPoint = entry.getKey();
            }
        }
        if (turningPoint == null) {
            return null;
        }
        for (Map.Entry<Long, Double> entry : values.tailMap(turningPoint).entrySet()) {
            if (entry.getValue() != null && entry.getValue() >= temperature) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Of all times from 0 on at which the primary curve reached the temperature (rising or
     * falling), the one nearest to the given time.
     */
    @Override
    public Long getTimeForTemp(long time, double temperature) {
        CurveModel curve = getPrimaryCurve();
        if (curve == null) {
            return null;
        }
        SortedMap<Long, Double> values = new TreeMap<Long, Double>(curve.getValues().tailMap(0L));
        Long nearest = null;
        Double previous = null;
        for (Map.Entry<Long, Double> entry : values.entrySet()) {
            Double value = entry.getValue();
            if (value == null) {
                continue;
            }
            boolean reached = value == temperature
                    || (previous != null && (previous < temperature) != (value < temperature)
                            && previous != temperature);
            if (reached && (nearest == null || Math.abs(entry.getKey() - time) < Math.abs(nearest - time))) {
                nearest = entry.getKey();
            }
            previous = value;
        }
        return nearest;
    }
}
