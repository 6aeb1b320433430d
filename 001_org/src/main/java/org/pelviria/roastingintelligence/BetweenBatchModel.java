/*
 * Collects the readings that arrive between two roasts. The constructor builds one curve per
 * active channel, put stores each value into its curve's root model, and getRorModel builds
 * rate-of-rise chains on first request and caches them by channel name. Start date, offset and
 * latest time are volatile, so getStartDate and getDuration read them without locking, while put
 * and reset are synchronized against each other. reset empties the curves and comments and
 * restarts the clock at the current time.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Records the active channels and comments between the end of one roast and the start of the
 * next. Curve keys are epoch milliseconds, like those of the roasting model's root curves.
 */
public class BetweenBatchModel extends AbstractCommentable implements MeasurementModel, Commentable
{
    private final AppModel _appModel;

    private volatile Date _startDate;

    /**
     * Shift of the start date, set when the end of the previous roast is moved while finishing.
     */
    private volatile long _offset;

    /**
     * Time of the latest value, the end of the running duration.
     */
    private volatile long _time;

    /**
     * LinkedHashMap keeps the channels in the order AppModel returned them, which is the order
     * getChannels yields; the other two maps are only looked up by name.
     */
    private final Map<String, Channel> _channels = new LinkedHashMap<String, Channel>();
    private final Map<String, CurveModel> _curves = new HashMap<String, CurveModel>();
    /**
     * reset does not touch this cache, so the cached chains stay attached to the same, then
     * emptied, curve models.
     */
    private final Map<String, CurveModel> _riseRateModels = new HashMap<String, CurveModel>();

    public BetweenBatchModel(AppModel appModel, Date startDate)
    {
        _appModel = appModel;
        _startDate = startDate;
        _time = startDate.getTime();

        for (Channel channel : appModel.getActiveChannels())
        {
            // The factory for the channel's factory class supplies the unit in which that
            // channel's raw values arrive.
            MeasurementSourceFactory sourceFactory =
                    RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            Unit unit = sourceFactory.getUnit(channel.getName());
            Unit displayUnit = appModel.getPreferences().getUnit(unit);

            _channels.put(channel.getName(), channel);

            // Each curve is created with new Date(0) as its start, and put subtracts the root
            // model's zero point from every date.
            CurveModel model = new StandardCurveModel(channel.getName(), new Date(0), unit);
            // A converter is wrapped around the raw curve only when the display unit differs or
            // the channel has an offset, for example a CELSIUS source shown in FAHRENHEIT;
            // otherwise the raw curve is used directly.
            if (!unit.equals(displayUnit) || channel.getOffset() != 0.)
            {
                model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
            }
            _curves.put(channel.getName(), model);
        }
    }

    public AppModel getAppModel()
    {
        return _appModel;
    }

    /**
     * The start date moved by the offset.
     */
    @Override
    public Date getStartDate()
    {
        // A new Date is built on each call, so callers cannot change the stored start; a start of
        // 1,000,000 ms with an offset of -5,000 gives 995,000.
        return new Date(_startDate.getTime() + _offset);
    }

    public long getOffset()
    {
        return _offset;
    }

    public void setOffset(long offset)
    {
        _offset = offset;
        // The model is only marked changed here; unlike reset, no notifyObservers call follows.
        this.setChanged();
    }

    @Override
    public Long getDuration()
    {
        // Runs from the shifted start to the last stored time; a start of 10,000, an offset of 0
        // and a last value at 70,000 give 60,000 ms.
        return _time - getStartDate().getTime();
    }

    /**
     * Starts over from now: all values and comments recorded so far are dropped.
     */
    public synchronized void reset()
    {
        for (CurveModel curveModel : _curves.values())
        {
            // Values are cleared on the root model because the converter only wraps it;
            // fireCurveChanged announces the change so curves built on top can follow.
            CurveModel rootModel = curveModel.getRootModel();
            rootModel.getValues().clear();
            rootModel.fireCurveChanged();
        }
        // The loop walks a copy because removeComment changes _comments while the loop runs.
        for (RoastingComment comment : new ArrayList<RoastingComment>(_comments.values()))
        {
            removeComment(comment);
        }
        // The offset is zeroed together with the new start, so getStartDate returns exactly the
        // new time and getDuration starts again at 0.
        _offset = 0;
        _startDate = new Date(NanoTime.currentTimeMillis());
        _time = _startDate.getTime();
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    protected CurveModel getPrimaryCurve()
    {
        // The primary curve is found by the fixed channel name "beanTemperature"; when no active
        // channel has that name, the result is null.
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
        // Channels with RoR turned off get null and nothing is cached, so turning RoR on later
        // builds the chain at that point.
        if (!channel.isRorEnabled())
        {
            return null;
        }

        if (_riseRateModels.containsKey(channel.getName()))
        {
            return _riseRateModels.get(channel.getName());
        }

        // The chain is built in this order: a rate of rise from the possibly converted curve using
        // the smoothing preference, then scaling by the RoR preference, then a
        // MovingAverageCurveModel with 4.
        CurveModel rorModel = new RorCurveModel(getCurveModel(channel), _appModel.getPreferences().getRorSmoothing());
        rorModel = new ScalingCurveModel(rorModel, _appModel.getPreferences().getRor());
        rorModel = new MovingAverageCurveModel(rorModel, 4);
        _riseRateModels.put(channel.getName(), rorModel);
        return rorModel;
    }

    /**
     * Values before the start date are not part of the between batch and are skipped.
     */
    @Override
    public synchronized void put(Channel channel, Date date, Double value)
    {
        CurveModel curveModel = getCurveModel(channel);
        // A channel that was not active when this model was built has no curve and its values are
        // dropped, as are values before the shifted start; an offset of -5,000 lets in readings
        // from up to 5 s before the original start.
        if (curveModel == null || date.before(getStartDate()))
        {
            return;
        }
        curveModel = curveModel.getRootModel();

        // Storing on the root model means converter and RoR layers derive from the raw value; the
        // key is the date in milliseconds minus the root's zero point.
        long time = date.getTime() - curveModel.getZeroPoint().getTime();
        curveModel.getValues().put(time, value);
        // _time takes the key just stored, and getDuration measures up to it.
        _time = time;
        curveModel.fireCurveChanged(time);
    }
}
