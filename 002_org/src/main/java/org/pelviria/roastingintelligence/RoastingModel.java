/*
 * Holds the live state of one roast: a curve model per active channel, the start, turning-point
 * and end dates with their offsets, event times taken from comments, and the lots chosen to fill
 * the roast. Incoming samples arrive through put, which writes into a channel's root curve and
 * records the latest relative time. Duration, development time and its ratio are derived from the
 * effective start and end dates together with the recorded first-crack time. Setters only call
 * setChanged and never notify observers themselves. Cropped curves and comments cut the recorded
 * data down to the effective start-to-end window.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;

public class RoastingModel extends AbstractCommentable implements MeasurementModel, Commentable
{
    // =========================================================================
    // Fields
    // =========================================================================

    private final AppModel _appModel;
    /**
     * Created fresh for each model; its start weight, machine and profile feed createTransactions,
     * getMachine and getCurrentReference.
     */
    private final Roast _roast;
    private Scheduled _scheduled;

    /**
     * Assigned only in the constructor, and used as the start whenever no start date has been set.
     */
    private volatile Date _initialDate = null;
    private volatile Date _startDate = null;
    private volatile Date _turningPoint = null;
    private volatile Date _endDate = null;
    /**
     * Milliseconds added to _startDate for the effective start, and subtracted in
     * getEffectiveTime.
     */
    private volatile long _startOffset;
    private volatile long _endOffset;
    /**
     * Maps the events firstCrack, secondCrack and colorChange to the time of their comment;
     * adjustEventTimes is the only method that writes it.
     */
    private volatile Map<String, Long> _eventTimes = new HashMap<String, Long>();

    /**
     * Holds the initial date's time until the first put, after which it holds the latest sample's
     * time relative to that curve's zero point; getDuration uses it while no end date is set.
     */
    private volatile long _time;

    /**
     * A LinkedHashMap, so getChannels returns channels in the order the application lists them as
     * active.
     */
    private final Map<String, Channel> _channels;
    /**
     * Each value is a RelativeCurveModel wrapping either the plain standard model or a converter
     * around it.
     */
    private final Map<String, CurveModel> _curves;
    /**
     * Filled lazily by getRorModel, one chain per channel name.
     */
    private final Map<String, CurveModel> _riseRateModels = new HashMap<String, CurveModel>();

    /**
     * Insertion order matters because createTransactions pairs the distributed amounts with lots
     * by position.
     */
    private final Map<Lot, BigDecimal> _selectedLots;

    // =========================================================================
    // Constructor
    // =========================================================================

    public RoastingModel(AppModel appModel, MeasurementModel baseModel)
    {
        _appModel = appModel;
        _roast = new Roast();
        _channels = new LinkedHashMap<String, Channel>();
        _curves = new HashMap<String, CurveModel>();

        _initialDate = DateUtil.newDateTruncated(3L);
        _time = _initialDate.getTime();

        for (Channel channel : appModel.getActiveChannels())
        {
            MeasurementSourceFactory sourceFactory =
                    RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            Unit unit = sourceFactory.getUnit(channel.getName());

            Unit displayUnit = appModel.getPreferences().getUnit(unit);

            _channels.put(channel.getName(), channel);

            CurveModel model = new StandardCurveModel(channel.getName(), new Date(0), unit);
            // A converter is only added when the preferred display unit differs from the source
            // unit or the channel has a non-zero offset; a matching unit with offset 0 keeps the
            // standard model unwrapped.
            if (!unit.equals(displayUnit) || channel.getOffset() != 0.)
            {
                model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
            }

            /*
             * must be created after the model in order to receive updates first.
             * (otherwise the conversion is not done yet when the relative
             * models update)
             */
            CurveModel relativeModel = new RelativeCurveModel(this, model);
            _curves.put(channel.getName(), relativeModel);
        }

        _selectedLots = new LinkedHashMap<Lot, BigDecimal>();
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    public void cleanup()
    {
        // Drops every registered observer so nothing keeps receiving updates from this model.
        this.deleteObservers();
    }

    public AppModel getAppModel()
    {
        return _appModel;
    }

    public Roast getRoast()
    {
        return _roast;
    }

    public Scheduled getScheduled()
    {
        return _scheduled;
    }

    public void setScheduled(Scheduled scheduled)
    {
        _scheduled = scheduled;
    }

    public Date getInitialDate()
    {
        return _initialDate;
    }

    @Override
    public Date getStartDate()
    {
        return _startDate;
    }

    public void setStartDate(Date startDate)
    {
        _startDate = startDate;
        this.setChanged();
    }

    public void resetStartDate()
    {
        // Goes through setStartDate so the change is flagged like any other start-date change.
        this.setStartDate(_initialDate);
    }

    public Date getTurningPoint()
    {
        return _turningPoint;
    }

    public void setTurningPoint(Date turningPoint)
    {
        _turningPoint = turningPoint;
        this.setChanged();
    }

    public Date getEndDate()
    {
        return _endDate;
    }

    public void setEndDate(Date endDate)
    {
        // FIXME: validate
        _endDate = endDate;
        this.setChanged();
    }

    public long getStartOffset()
    {
        return _startOffset;
    }

    public void setStartOffset(long startOffset)
    {
        // FIXME: validate
        _startOffset = startOffset;
        this.setChanged();
    }

    public long getEndOffset()
    {
        return _endOffset;
    }

    public void setEndOffset(long endOffset)
    {
        // FIXME: validate
        _endOffset = endOffset;
        this.setChanged();
    }

    public Date getEffectiveStartDate()
    {
        // For example a start date of 10:00:00 with an offset of 5000 yields 10:00:05; without a
        // start date the initial date is returned and the offset is ignored.
        if (_startDate != null && _startOffset != 0)
        {
            return new Date(_startDate.getTime() + _startOffset);
        }

        if (_startDate != null)
        {
            return _startDate;
        }

        return _initialDate;
    }

    public Date getEffectiveEndDate()
    {
        // A null end date yields null even when an end offset is set.
        if (_endDate != null && _endOffset != 0)
        {
            return new Date(_endDate.getTime() + _endOffset);
        }

        return _endDate;
    }

    public Date getCurrentEndDate()
    {
        // Stays 0 when every curve is empty, so the result is then just the effective start.
        Long maxKey = 0l;

        for (CurveModel curve : this.getCurves().values())
        {
            if (!curve.getValues().isEmpty() && curve.getValues().lastKey().compareTo(maxKey) > 0)
            {
                maxKey = curve.getValues().lastKey();
            }
        }

        // Adds the largest last key across all curves to the effective start; with last keys
        // 120000 and 118000 the result is start plus 120 seconds.
        return new Date(getEffectiveStartDate().getTime() + maxKey);
    }

    public long getEffectiveTime(long time)
    {
        return time - _startOffset;
    }

    @Override
    public Long getDuration()
    {
        Date startDate = getEffectiveStartDate();

        if (startDate != null)
        {
            Date endDate = getEffectiveEndDate();

            if (endDate != null)
            {
                // With an effective start of 1000 and end of 61000 the duration is 60000.
                return endDate.getTime() - startDate.getTime();
            }

            return _time - startDate.getTime();
        }

        return null;
    }
    
    /**
     * Subtracts the start offset from the first-crack time and returns what remains of the
     * duration after it, e.g. crack at 480000, offset 30000 and duration 600000 give 150000.
     * Returns null when no first crack is recorded, the duration is not positive, or the duration
     * does not extend past the adjusted crack time.
     */
    public Long calcDevelopmentTime(long duration, long startOffset) 
    {
        Long eventTime = _eventTimes.get("firstCrack");
        if (eventTime != null && duration > 0) 
        {
            // TODO: 1st crack isn't impacted by the offset but the duration is this correct?
            long firstCrackTime = eventTime - startOffset;
            if (duration > firstCrackTime) 
            {
                return duration - firstCrackTime;
            }
        }
        
        return null;
    }

    public Long getDevelopmentTime()
    {
        return calcDevelopmentTime(this.getDuration(), _startOffset);
    }
    
    public Measure calcDevelopmentTimeRatio(long duration, long developmentTime) 
    {
        // For example a duration of 600000 and development time of 150000 give 25.0, rounded
        // half-even to one decimal.
        double ratio = 100 / (double) duration * developmentTime;
        return new Measure(MathUtil.roundHalfToEven(ratio, 1), Unit.PERCENT);
    }

    public Measure getDevelopmentTimeRatio()
    {
        Long developmentTime = this.getDevelopmentTime();
        if (developmentTime != null)
        {
            return calcDevelopmentTimeRatio(this.getDuration(), developmentTime);
        }

        return null;
    }

    public Collection<RoastingComment> getCroppedComments()
    {
        // The comment map is keyed by time; the upper bound is exclusive in subMap, so the +1
        // keeps a comment lying exactly at offset plus duration.
        return _comments.subMap(this.getStartOffset(), this.getStartOffset() + this.getDuration() + 1).values();
    }

    public RoastingComment getComment(Long time)
    {
        return _comments.get(time);
    }

    @Override
    public RoastingComment addComment(RoastingComment comment)
    {
        // The superclass returns whatever comment it replaced; event times are recomputed
        // afterwards so they reflect the new set of comments.
        RoastingComment replacedComment = super.addComment(comment);
        this.adjustEventTimes(comment);
        return replacedComment;
    }

    @Override
    public void removeComment(RoastingComment comment)
    {
        super.removeComment(comment);
        this.adjustEventTimes(comment);
    }

    public Long getEventTime(String event)
    {
        Long eventTime = _eventTimes.get(event);
        // Hides an event whose time lies beyond the current duration, so an event is not reported
        // before the roast has reached it.
        return eventTime != null && eventTime <= this.getDuration() ? eventTime : null;
    }

    // =========================================================================
    // Implementation
    // =========================================================================

    private void adjustEventTimes(RoastingComment changedComment)
    {
        // Only these three event names are tracked; comments for any other event leave _eventTimes
        // untouched.
        if (!"firstCrack".equals(changedComment.getEvent())
                && !"secondCrack".equals(changedComment.getEvent())
                && !"colorChange".equals(changedComment.getEvent()))
        {
            return;
        }

        // The comments are iterated in ascending time order, so the earliest comment carrying the
        // event wins; if none is left, the entry is removed.
        for (RoastingComment comment : _comments.values())
        {
            if (changedComment.getEvent().equals(comment.getEvent()))
            {
                _eventTimes.put(changedComment.getEvent(), comment.getTime());
                return;
            }
        }

        _eventTimes.remove(changedComment.getEvent());
    }

    // =========================================================================
    // MeasurementModel impl.
    // =========================================================================

    public Map<String, ? extends CurveModel> getCurves()
    {
        return _curves;
    }

    @Override
    protected CurveModel getPrimaryCurve()
    {
        // Returns null when no channel named beanTemperature is active.
        return _curves.get("beanTemperature");
    }

    @Override
    public Collection<Channel> getChannels()
    {
        return _channels.values();
    }

    @Override
    public CurveModel getCurveModel(Channel channel)
    {
        return _curves.get(channel.getName());
    }

    @Override
    public CurveModel getRorModel(Channel channel)
    {
        // Channels with rate of rise disabled get no model at all.
        if (!channel.isRorEnabled())
        {
            return null;
        }

        if (_riseRateModels.containsKey(channel.getName()))
        {
            return _riseRateModels.get(channel.getName());
        }

        CurveModel curveModel = getCurveModel(channel);
        // Builds a chain of rate of rise with the preferred smoothing, then scaling to the
        // preferred rate unit, then a moving average over 4. Because the chain is cached per
        // channel, preference changes after the first call do not affect it.
        CurveModel rorModel = new RorCurveModel(curveModel, _appModel.getPreferences().getRorSmoothing());
        rorModel = new ScalingCurveModel(rorModel, _appModel.getPreferences().getRor());
        rorModel = new MovingAverageCurveModel(rorModel, 4);
        _riseRateModels.put(channel.getName(), rorModel);
        return rorModel;
    }

    public Curve getCroppedCurve(Channel channel)
    {
        // Starts from the root of the wrapped chain, then applies the same conversion rule as the
        // constructor so values come out in display units.
        CurveModel model = getCurveModel(channel).getRootModel();

        Unit displayUnit = _appModel.getPreferences().getUnit(model.getUnit());
        if (!model.getUnit().equals(displayUnit) || channel.getOffset() != 0.)
        {
            model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
        }

        SortedMap<Long, Double> values = model.getValues();

        Curve curve = new Curve(model.getUnit());

        Long firstKey = getEffectiveStartDate().getTime();
        // The effective end date must be set here, since its time is read directly.
        Long lastKey = getEffectiveEndDate().getTime();
        // tailMap includes firstKey and headMap(lastKey + 1) includes lastKey, so both window
        // edges are kept.
        curve.putAll(values.tailMap(firstKey).headMap(lastKey + 1));

        // fill the missing "gaps"
        if (!curve.containsKey(firstKey))
        {
            // When no sample lies exactly at the start, the latest earlier sample's value is
            // placed at the start; e.g. samples at 900 and 1100 with a start of 1000 put the 900
            // value at 1000.
            SortedMap<Long, Double> headMap = values.headMap(firstKey);
            if (!headMap.isEmpty())
            {
                curve.put(firstKey, model.getValue(headMap.lastKey()));
            }
        }

        if (!curve.containsKey(lastKey))
        {
            // Likewise, the end borrows the value of the first sample after it.
            SortedMap<Long, Double> tailMap = values.tailMap(lastKey);
            if (!tailMap.isEmpty())
            {
                curve.put(lastKey, model.getValue(tailMap.firstKey()));
            }
        }

        return curve;
    }

    @Override
    public void put(Channel channel, Date date, Double value)
    {
        CurveModel curveModel = getCurveModel(channel).getRootModel();

        // The last two keys are captured before inserting, because the new sample changes which
        // keys are last.
        Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues().lastKey();
        Long secondLastKey = null;
        if (lastKey != null)
        {
            SortedMap<Long, Double> headMap = curveModel.getValues().headMap(lastKey);
            if (!headMap.isEmpty())
            {
                secondLastKey = headMap.lastKey();
            }
        }

        // Keys are stored relative to the curve's zero point, not as absolute times.
        long time = date.getTime() - curveModel.getZeroPoint().getTime();

        curveModel.getValues().put(time, value);
        _time = time;
        // Listeners are told about the new point before any earlier point is removed below.
        curveModel.fireCurveChanged(time);

        /*
         * ignore last key, iff the values for the last as well as the secondlast keys
         * are equal.
         */
        if ( !Unit.CELSIUS.isCompatible(curveModel.getUnit()) || channel.isControlChannel())
        {
            // Collapses runs of equal values to their endpoints. Values 5 at t1, 5 at t2 and a new
            // 5 at t3 remove t2, leaving t1 and t3, and a second change event is fired for the
            // removed key.
            if (lastKey != null && secondLastKey != null && value.equals(curveModel.getValues().get(lastKey)) &&
                    value.equals(curveModel.getValues().get(secondLastKey)) &&
                    curveModel.getValues().remove(lastKey) != null)
            {
                curveModel.fireCurveChanged(lastKey);
            }
        }
    }

    public Map<Lot, BigDecimal> getSelectedLots()
    {
        // Callers get a read-only view and must use addSelectedLot to change the selection.
        return Collections.unmodifiableMap(_selectedLots);
    }

    public void addSelectedLot(Lot lot, BigDecimal percentage)
    {
        if (lot == null)
        {
            throw new IllegalArgumentException("Lot must not be null!");
        }
        if (percentage == null)
        {
            throw new IllegalArgumentException("Percentage must not be null!");
        }

        // Adding a lot that is already selected replaces its percentage but keeps its original
        // position.
        _selectedLots.put(lot, percentage);
    }

    public Collection<LotTransaction> createTransactions()
    {
        int i = 0;
        Set<LotTransaction> transactions = new LinkedHashSet<LotTransaction>();
        Collection<BigDecimal> percentages = _selectedLots.values();
        // The roast's start weight is split according to the percentages, returned in the same
        // order as the map's values.
        List<BigDecimal> amounts =
                MathUtil.distribute(BigDecimal.valueOf(_roast.getStartWeight().getAmount()), percentages);

        for (Lot lot : _selectedLots.keySet())
        {
            // The index i relies on keySet and values iterating the same map in the same order.
            transactions.add(new LotTransaction(lot.getId(), new Measure(amounts.get(i++).doubleValue(), _roast.getStartWeight().getUnit())));
        }
        return transactions;
    }

    public Machine getMachine()
    {
        // Looked up by the roast's machine key; null when no machine matches.
        return _appModel.getMachines().get(_roast.getMachine());
    }

    public Roast getCurrentReference()
    {
        // Reference roasts are looked up by the roast's profile.
        return _appModel.getReferences().get(_roast.getProfile());
    }

    public Double getMaxStartWeight()
    {
        // Requires a matching machine; its capacity is converted to the preferred weight unit, and
        // null is returned when no capacity is set.
        if (getMachine().getCapacity() != null)
        {
            return getMachine().getCapacity().toUnit(_appModel.getPreferences().getWeightUnit()).getAmount();
        }

        return null;
    }
}
