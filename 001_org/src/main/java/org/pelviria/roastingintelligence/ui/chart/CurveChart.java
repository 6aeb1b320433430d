package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The curves of a roast in a JFreeChart, shown by a ChartViewer. Time runs along the domain axis
 * in milliseconds (shown as minutes and seconds); primary curves (temperatures) use the first
 * range axis, secondary curves (rate of rise) the second one when the chart has two. Each curve
 * model gets its own dataset and renderer and is followed as it changes; the changes are applied
 * on the JavaFX thread. Comments, time markers, phase areas and the first crack prediction are
 * drawn over the curves.
 */
public class CurveChart implements CurveModelListener
{
    private static final Stroke STROKE_CURVE = new BasicStroke(2f);

    private static final Stroke STROKE_PREDICTION = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            1f, new float[] {6f, 4f}, 0f);

    private static final Stroke STROKE_MARKER = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            1f, new float[] {4f, 4f}, 0f);

    private static final Color COLOR_MARKER = Color.DARK_GRAY;

    private static final Color COLOR_BETWEEN_BATCH = new Color(0xe0, 0xe0, 0xe0);

    /**
     * The time axis grows in whole minutes when the curves run past its end.
     */
    private static final long TIME_STEP = 60 * 1000L;

    private static final String DEFAULT_PRIMARY_CURVE = "beanTemperature";

    /**
     * The label heights of comments cycle through this many steps, so neighbouring labels do
     * not cover each other.
     */
    private static final int MARKER_OFFSETS = 3;

    private final JFreeChart _chart;
    private final XYPlot _plot;
    private final NumberAxis _timeAxis;
    private final NumberAxis _valueAxis;
    private final NumberAxis _secondaryValueAxis;
    private final Font _font;

    private final Map<String, CurveEntry> _curves = new LinkedHashMap<>();
    private final Map<CurveModel, CurveEntry> _curvesByModel = new HashMap<>();
    private int _nextDatasetIndex = 0;

    private final List<CommentAnnotation> _comments = new ArrayList<>();
    private int _markerOffset = 0;

    private String _primaryCurveName = DEFAULT_PRIMARY_CURVE;
    private Color _predictionColor;

    private Marker _startMarker;
    private Marker _endMarker;
    private Marker _detectingMarker;
    private Marker _betweenBatchMarker;
    private FirstCrackAnnotation _predictionAnnotation;

    /**
     * Configured ranges; NaN means none was set, and the axis follows the data.
     */
    private double _timeMin = Double.NaN;
    private double _timeMax = Double.NaN;
    private double _valueMin = Double.NaN;
    private double _valueMax = Double.NaN;
    private boolean _valueAutoRange = false;
    /**
     * The ranges last set on the axes by this chart.
     */
    private final Map<NumberAxis, RangeState> _appliedRanges = new HashMap<>();

    /**
     * @param axisCount 2 for a chart with a second range axis for the rate of rise, else 1
     * @param font the font of the axes and annotations, or null for the default
     */
    public CurveChart(int axisCount, Font font)
    {
        _font = font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);

        _timeAxis = new NumberAxis();
        _timeAxis.setAutoRangeIncludesZero(false);
        DurationFormat durationFormat = DurationFormat.getDurationInstance(true);
        _timeAxis.setNumberFormatOverride(durationFormat);
        // Ticks in whole seconds and minutes.
        TickUnits tickUnits = new TickUnits();
        for (long seconds : new long[] {1, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600}) {
            tickUnits.add(new NumberTickUnit(seconds * 1000L, durationFormat));
        }
        _timeAxis.setStandardTickUnits(tickUnits);

        _valueAxis = new NumberAxis();
        _valueAxis.setAutoRangeIncludesZero(false);

        _plot = new XYPlot();
        _plot.setOrientation(PlotOrientation.VERTICAL);
        _plot.setDomainAxis(_timeAxis);
        _plot.setRangeAxis(0, _valueAxis);
        if (axisCount > 1) {
            _secondaryValueAxis = new NumberAxis();
            _secondaryValueAxis.setAutoRangeIncludesZero(false);
            _plot.setRangeAxis(1, _secondaryValueAxis);
        } else {
            _secondaryValueAxis = null;
        }
        // Curves added later are drawn over the earlier ones.
        _plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        _plot.setBackgroundPaint(Color.WHITE);
        _plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        _plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        _plot.setDomainPannable(true);
        _plot.setRangePannable(true);

        for (NumberAxis axis : new NumberAxis[] {_timeAxis, _valueAxis, _secondaryValueAxis}) {
            if (axis != null) {
                axis.setTickLabelFont(_font);
                axis.setLabelFont(_font);
            }
        }

        // The plot is the one subplot of a combined plot: the chart's rendering info then holds
        // the data area of the curves as subplot 0, which the flick prediction overlay is placed by.
        CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(_timeAxis);
        combinedPlot.add(_plot);
        combinedPlot.setDomainPannable(true);
        combinedPlot.setRangePannable(true);
        _chart = new JFreeChart(null, _font, combinedPlot, false);
        _chart.setBackgroundPaint(Color.WHITE);
    }

    public JFreeChart getJFreeChart()
    {
        return _chart;
    }

    //
    // Curves
    //

    public void putPrimaryCurveModel(CurveModel model, Color color)
    {
        putCurveModel(model, color, 0);
    }

    /**
     * Secondary curves use the second range axis; on a chart with one axis they share the first.
     */
    public void putSecondaryCurveModel(CurveModel model, Color color)
    {
        putCurveModel(model, color, _secondaryValueAxis != null ? 1 : 0);
    }

    private void putCurveModel(CurveModel model, Color color, int axis)
    {
        // A curve of the same name replaces the one shown so far.
        removeCurveModel(model.getName());

        CurveEntry entry = new CurveEntry(model, _nextDatasetIndex++, axis);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        // The part of a curve that is predicted is drawn dashed, in the prediction colour on the
        // primary axis.
        boolean prediction = model instanceof SkipCurveModel;
        Color paint = prediction && axis == 0 && _predictionColor != null ? _predictionColor : color;
        renderer.setSeriesPaint(0, paint != null ? paint : Color.GRAY);
        renderer.setSeriesStroke(0, prediction ? STROKE_PREDICTION : STROKE_CURVE);
        renderer.setDefaultSeriesVisibleInLegend(false);

        _plot.setDataset(entry.datasetIndex, entry.dataset);
        _plot.setRenderer(entry.datasetIndex, renderer);
        _plot.mapDatasetToRangeAxis(entry.datasetIndex, axis);

        _curves.put(model.getName(), entry);
        _curvesByModel.put(model, entry);
        entry.setValues(copyValues(model));
        model.addListener(this);
        updateRanges(false);
    }

    /**
     * Does nothing when no curve of that name is shown.
     */
    public void removeCurveModel(String name)
    {
        CurveEntry entry = _curves.remove(name);
        if (entry == null) {
            return;
        }
        _curvesByModel.remove(entry.model);
        entry.model.removeListener(this);
        _plot.setDataset(entry.datasetIndex, null);
        _plot.setRenderer(entry.datasetIndex, null);
        updateRanges(false);
    }

    /**
     * The curve that comments without a curve name are placed on.
     */
    public void setPrimaryCurveName(String primaryCurveName)
    {
        _primaryCurveName = primaryCurveName;
        _chart.fireChartChanged();
    }

    public void setPredictionColor(Color predictionColor)
    {
        _predictionColor = predictionColor;
    }

    @Override
    public void notifyCurveChanged(CurveModel source)
    {
        // The values are copied on the thread that changed them, and shown on the JavaFX thread.
        SortedMap<Long, Double> values = copyValues(source);
        runOnFxThread(() -> {
            CurveEntry entry = _curvesByModel.get(source);
            if (entry != null) {
                entry.setValues(values);
                updateRanges(false);
            }
        });
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time)
    {
        Double value = source.getValue(time);
        runOnFxThread(() -> {
            CurveEntry entry = _curvesByModel.get(source);
            if (entry != null) {
                entry.setValue(time, value);
                updateRanges(false);
            }
        });
    }

    private static SortedMap<Long, Double> copyValues(CurveModel model)
    {
        return new TreeMap<>(model.getValues());
    }

    private static void runOnFxThread(Runnable runnable)
    {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * The value of the named curve at the time, taken from the last value at or before it (or
     * the first one after it); null when the curve is not shown or has no values.
     */
    private Double getCurveValue(String curveName, long time)
    {
        CurveEntry entry = _curves.get(curveName != null ? curveName : _primaryCurveName);
        if (entry == null || entry.series.getItemCount() == 0) {
            return null;
        }
        int index = entry.series.indexOf(time);
        if (index < 0) {
            // the insertion point, minus one for the value before
            index = Math.max(-index - 2, 0);
        }
        Number y = entry.series.getY(index);
        return y != null ? y.doubleValue() : null;
    }

    //
    // Axes
    //

    public void setTimeAxisLabel(String label)
    {
        _timeAxis.setLabel(label);
    }

    /**
     * The label is the text shown at the first range axis, e.g. the unit's symbol.
     */
    public void setValueAxisLabel(Unit unit, String label)
    {
        _valueAxis.setLabel(label);
    }

    /**
     * The time range in seconds; the axis still grows when the curves run past its end.
     */
    public void setTimeRange(long minSeconds, long maxSeconds)
    {
        _timeMin = minSeconds * 1000.0;
        _timeMax = maxSeconds * 1000.0;
        updateRanges(true);
    }

    /**
     * The upper bound of the time axis in seconds.
     */
    public long getTimeRangeUpperBound()
    {
        return (long) (_timeAxis.getUpperBound() / 1000.0);
    }

    public void setTimeRangeUpperBound(long maxSeconds)
    {
        _timeMax = maxSeconds * 1000.0;
        updateRanges(true);
    }

    /**
     * With auto range the temperature axis grows beyond the set range to show all values.
     */
    public void setValueAutoRange(boolean autoRange)
    {
        _valueAutoRange = autoRange;
        updateRanges(true);
    }

    /**
     * The range of the first axis, in the unit of the curves shown.
     */
    public void setValueRange(Unit unit, double min, double max)
    {
        _valueMin = min;
        _valueMax = max;
        updateRanges(true);
    }

    /**
     * The range of the second axis (rate of rise), in the unit of the curves shown; it does not
     * grow with the values.
     */
    public void setSecondaryValueRange(Unit unit, double min, double max)
    {
        if (_secondaryValueAxis != null && max > min) {
            _secondaryValueAxis.setRange(min, max);
        }
    }

    /**
     * Applies the set ranges, grown to the values shown where the axis follows them. Axes
     * without a set range keep their automatic range. Forced by the setters, which also reset a
     * zoom.
     */
    private void updateRanges(boolean force)
    {
        double dataTimeMin = Double.NaN;
        double dataTimeMax = Double.NaN;
        double dataValueMin = Double.NaN;
        double dataValueMax = Double.NaN;
        for (CurveEntry entry : _curves.values()) {
            if (entry.series.getItemCount() == 0) {
                continue;
            }
            dataTimeMin = min(dataTimeMin, entry.series.getMinX());
            dataTimeMax = max(dataTimeMax, entry.series.getMaxX());
            if (entry.axis == 0) {
                dataValueMin = min(dataValueMin, entry.series.getMinY());
                dataValueMax = max(dataValueMax, entry.series.getMaxY());
            }
        }
        if (!Double.isNaN(_timeMin) && !Double.isNaN(_timeMax)) {
            double lower = _timeMin;
            double upper = _timeMax;
            // Past the end the axis grows in whole minutes.
            if (!Double.isNaN(dataTimeMax) && dataTimeMax > upper) {
                upper += Math.ceil((dataTimeMax - upper) / TIME_STEP) * TIME_STEP;
            }
            if (!Double.isNaN(dataTimeMin) && dataTimeMin < lower) {
                lower -= Math.ceil((lower - dataTimeMin) / TIME_STEP) * TIME_STEP;
            }
            setAxisRange(_timeAxis, lower, upper, force);
        }
        if (!Double.isNaN(_valueMin) && !Double.isNaN(_valueMax)) {
            double lower = _valueMin;
            double upper = _valueMax;
            if (_valueAutoRange) {
                lower = min(lower, dataValueMin);
                upper = max(upper, dataValueMax);
            }
            setAxisRange(_valueAxis, lower, upper, force);
        }
    }

    /**
     * Unless forced, the range is only set when it changes, so a zoom of the user stays until the
     * range grows.
     */
    private void setAxisRange(NumberAxis axis, double lower, double upper, boolean force)
    {
        if (upper <= lower) {
            return;
        }
        RangeState state = _appliedRanges.get(axis);
        if (force || state == null || state.lower != lower || state.upper != upper) {
            _appliedRanges.put(axis, new RangeState(lower, upper));
            axis.setRange(lower, upper);
        }
    }

    private static final class RangeState
    {
        final double lower;
        final double upper;

        RangeState(double lower, double upper)
        {
            this.lower = lower;
            this.upper = upper;
        }
    }

    private static double min(double a, double b)
    {
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.min(a, b);
    }

    private static double max(double a, double b)
    {
        return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.max(a, b);
    }

    //
    // Markers
    //

    /**
     * Marks the roast start; null removes the mark. The detecting mark is removed too.
     */
    public void setStartMarker(Long time)
    {
        removeDomainMarker(_detectingMarker);
        _detectingMarker = null;
        removeDomainMarker(_startMarker);
        _startMarker = time != null ? createTimeMarker(time, Messages.m_("Start"), RectangleAnchor.TOP_RIGHT,
                TextAnchor.TOP_LEFT) : null;
        addDomainMarker(_startMarker);
    }

    /**
     * Marks the roast end; null removes the mark.
     */
    public void setEndMarker(Long time)
    {
        removeDomainMarker(_endMarker);
        _endMarker = time != null ? createTimeMarker(time, Messages.m_("End"), RectangleAnchor.TOP_RIGHT,
                TextAnchor.TOP_LEFT) : null;
        addDomainMarker(_endMarker);
    }

    /**
     * Shades the time before zero while the start is being detected. It goes when the start
     * is marked.
     */
    public void setDetectingMarker()
    {
        removeDomainMarker(_detectingMarker);
        double lower = !Double.isNaN(_timeMin) && _timeMin < 0 ? _timeMin : -TIME_STEP;
        IntervalMarker marker = new IntervalMarker(lower, 0);
        marker.setPaint(COLOR_BETWEEN_BATCH);
        marker.setAlpha(0.5f);
        marker.setLabel(Messages.m_("Detecting start ..."));
        marker.setLabelFont(_font);
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        _detectingMarker = marker;
        addDomainMarker(_detectingMarker);
    }

    /**
     * Shades the between-batch time after the roast, from and to in milliseconds.
     */
    public void setBetweenBatchAnnotation(long from, long to)
    {
        removeDomainMarker(_betweenBatchMarker);
        IntervalMarker marker = new IntervalMarker(from, to);
        marker.setPaint(COLOR_BETWEEN_BATCH);
        marker.setAlpha(0.5f);
        marker.setLabel(Messages.m_("Between batch time"));
        marker.setLabelFont(_font);
        marker.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        _betweenBatchMarker = marker;
        addDomainMarker(_betweenBatchMarker);
    }

    /**
     * A labelled line at the time, the label at the top.
     */
    public void addTimeMarker(long time, String label)
    {
        addDomainMarker(createTimeMarker(time, label, RectangleAnchor.TOP_RIGHT, TextAnchor.TOP_LEFT));
    }

    /**
     * A labelled line at the time, the label in the middle.
     */
    public void addTimeMarkerAtCenter(long time, String label)
    {
        addDomainMarker(createTimeMarker(time, label, RectangleAnchor.RIGHT, TextAnchor.CENTER_LEFT));
    }

    /**
     * A labelled line at the time, the label at the bottom.
     */
    public void addTimeMarkerAtBottom(long time, String label)
    {
        addDomainMarker(createTimeMarker(time, label, RectangleAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_LEFT));
    }

    private Marker createTimeMarker(long time, String label, RectangleAnchor labelAnchor, TextAnchor textAnchor)
    {
        ValueMarker marker = new ValueMarker(time);
        marker.setPaint(COLOR_MARKER);
        marker.setStroke(STROKE_MARKER);
        marker.setLabel(label);
        marker.setLabelFont(_font);
        marker.setLabelPaint(COLOR_MARKER);
        marker.setLabelAnchor(labelAnchor);
        marker.setLabelTextAnchor(textAnchor);
        if (labelAnchor == RectangleAnchor.TOP_RIGHT) {
            // Labels at the top stay below the phase areas.
            marker.setLabelOffset(new RectangleInsets(AreaAnnotation.HEIGHT + 4, 3, 3, 3));
        }
        return marker;
    }

    private void addDomainMarker(Marker marker)
    {
        if (marker != null) {
            _plot.addDomainMarker(marker, Layer.BACKGROUND);
        }
    }

    private void removeDomainMarker(Marker marker)
    {
        if (marker != null) {
            _plot.removeDomainMarker(marker, Layer.BACKGROUND);
        }
    }

    //
    // Areas and predictions
    //

    /**
     * Shows a phase from t1 to t2 (milliseconds) with its label; refTime is the duration of the
     * same phase in the reference, or null.
     */
    public AreaAnnotation annotateArea(Long t1, Long t2, Long refTime, String label, Color color)
    {
        AreaAnnotation annotation = new AreaAnnotation(t1.doubleValue(), t2.doubleValue(), refTime, label, color, _font);
        _plot.addAnnotation(annotation);
        return annotation;
    }

    /**
     * The name keeps the spelling its callers use.
     */
    public void removeAreaAnnotatation(AreaAnnotation annotation)
    {
        _plot.removeAnnotation(annotation);
    }

    /**
     * Shows the predicted first crack (percentiles in milliseconds), replacing an earlier
     * prediction. May be called from any thread.
     */
    public void setFirstCrackPrediction(long percentile10, long percentile50, long percentile90)
    {
        runOnFxThread(() -> {
            if (_predictionAnnotation != null) {
                _plot.removeAnnotation(_predictionAnnotation);
            }
            _predictionAnnotation = new FirstCrackAnnotation(percentile10, percentile50, percentile90);
            _plot.addAnnotation(_predictionAnnotation);
        });
    }

    /**
     * Removes the first crack prediction. May be called from any thread.
     */
    public void removePredictionAnnotation()
    {
        runOnFxThread(() -> {
            if (_predictionAnnotation != null) {
                _plot.removeAnnotation(_predictionAnnotation);
                _predictionAnnotation = null;
            }
        });
    }

    //
    // Comments
    //

    public void addComment(RoastingComment comment, String curveName)
    {
        addComment(comment, COLOR_MARKER, Color.BLACK, curveName);
    }

    public void addComment(RoastingComment comment, Color color, String curveName)
    {
        addComment(comment, color, color, curveName);
    }

    /**
     * Shows the comment at its time on the named curve (the primary curve for null).
     *
     * @param markerColor the colour of the point and line
     * @param textColor the colour of the text
     */
    public void addComment(RoastingComment comment, Color markerColor, Color textColor, String curveName)
    {
        CommentAnnotation annotation = new CommentAnnotation(comment, curveName, markerColor, textColor,
                _markerOffset++ % MARKER_OFFSETS);
        _comments.add(annotation);
        _plot.addAnnotation(annotation);
    }

    /**
     * Redraws the comment after its text changed.
     */
    public void updateComment(RoastingComment comment)
    {
        _chart.fireChartChanged();
    }

    public void removeComment(RoastingComment comment, String curveName)
    {
        for (Iterator<CommentAnnotation> iterator = _comments.iterator(); iterator.hasNext();) {
            CommentAnnotation annotation = iterator.next();
            if (annotation._comment == comment && Objects.equals(annotation._curveName, curveName)) {
                iterator.remove();
                _plot.removeAnnotation(annotation);
            }
        }
    }

    /**
     * The next comment's label starts again at the lowest height.
     */
    public void resetMarkerOffset()
    {
        _markerOffset = 0;
    }

    /**
     * Event and text as in the comment lists: "First crack - text". Control events show their
     * text only.
     */
    static String getCommentText(RoastingComment comment)
    {
        String text = "";
        if (comment.getEvent() != null && !comment.getEvent().matches(".+[cC]ontrol")) {
            text = Messages.m_(comment.getEvent());
        }
        if (StringUtils.isNotBlank(comment.getText())) {
            if (text.length() > 0) {
                text += " - ";
            }
            text += comment.getText();
        }
        return text;
    }

    /**
     * A curve model shown in its own dataset.
     */
    private static final class CurveEntry
    {
        final CurveModel model;
        final int datasetIndex;
        final int axis;
        final XYSeries series;
        final XYSeriesCollection dataset;

        CurveEntry(CurveModel model, int datasetIndex, int axis)
        {
            this.model = model;
            this.datasetIndex = datasetIndex;
            this.axis = axis;
            series = new XYSeries(model.getName(), true, false);
            dataset = new XYSeriesCollection(series);
        }

        void setValues(SortedMap<Long, Double> values)
        {
            // One change event for the whole curve.
            series.setNotify(false);
            series.clear();
            for (Map.Entry<Long, Double> value : values.entrySet()) {
                if (value.getValue() != null) {
                    series.add(value.getKey(), value.getValue(), false);
                }
            }
            series.setNotify(true);
        }

        void setValue(long time, Double value)
        {
            if (value != null) {
                series.addOrUpdate(Long.valueOf(time), value);
            } else if (series.indexOf(time) >= 0) {
                series.remove(Long.valueOf(time));
            }
        }
    }

    /**
     * A point on a curve at the comment's time with a line up to the comment's text. The point
     * is looked up on every drawing, so it follows the curve as its values arrive.
     */
    private final class CommentAnnotation extends AbstractXYAnnotation
    {
        private static final long serialVersionUID = 1L;

        private static final int POINT_SIZE = 6;
        private static final int LINE_LENGTH = 20;
        private static final int OFFSET_STEP = 16;

        private final RoastingComment _comment;
        private final String _curveName;
        private final Color _markerColor;
        private final Color _textColor;
        private final int _offset;

        CommentAnnotation(RoastingComment comment, String curveName, Color markerColor, Color textColor, int offset)
        {
            _comment = comment;
            _curveName = curveName;
            _markerColor = markerColor != null ? markerColor : COLOR_MARKER;
            _textColor = textColor != null ? textColor : Color.BLACK;
            _offset = offset;
        }

        @Override
        public void draw(Graphics2D g2d, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
                int rendererIndex, PlotRenderingInfo info)
        {
            Long time = _comment.getTime();
            if (time == null) {
                return;
            }
            RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), plot.getOrientation());
            RectangleEdge rangeEdge = Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), plot.getOrientation());
            double x = domainAxis.valueToJava2D(time, dataArea, domainEdge);
            if (x < dataArea.getMinX() || x > dataArea.getMaxX()) {
                return;
            }
            Double value = getCurveValue(_curveName, time);
            CurveEntry entry = _curves.get(_curveName != null ? _curveName : _primaryCurveName);
            if (entry != null && entry.axis != 0 && plot.getRangeAxis(entry.axis) != null) {
                rangeAxis = plot.getRangeAxis(entry.axis);
                rangeEdge = plot.getRangeAxisEdge(entry.axis);
            }
            // Without a value the comment hangs from the top of the data area.
            double y = value != null ? rangeAxis.valueToJava2D(value, dataArea, rangeEdge)
                    : dataArea.getMinY() + LINE_LENGTH + MARKER_OFFSETS * OFFSET_STEP + POINT_SIZE;
            y = Math.max(Math.min(y, dataArea.getMaxY()), dataArea.getMinY());

            Composite originalComposite = g2d.getComposite();
            Paint originalPaint = g2d.getPaint();
            Stroke originalStroke = g2d.getStroke();
            Font originalFont = g2d.getFont();

            g2d.setPaint(_markerColor);
            g2d.setStroke(new BasicStroke(1f));
            g2d.fill(new Ellipse2D.Double(x - POINT_SIZE / 2.0, y - POINT_SIZE / 2.0, POINT_SIZE, POINT_SIZE));
            double labelY = Math.max(y - LINE_LENGTH - _offset * OFFSET_STEP, dataArea.getMinY());
            g2d.drawLine((int) x, (int) y, (int) x, (int) labelY);

            String text = getCommentText(_comment);
            if (!text.isEmpty()) {
                g2d.setFont(_font);
                GlyphVector glyphVector = _font.createGlyphVector(g2d.getFontRenderContext(), text);
                Rectangle2D bounds = glyphVector.getLogicalBounds();
                // The label stands above the line's end, inside the data area.
                double textX = Math.min(x - bounds.getWidth() / 2, dataArea.getMaxX() - bounds.getWidth() - 2);
                textX = Math.max(textX, dataArea.getMinX() + 2);
                double textY = Math.max(labelY - 2, dataArea.getMinY() + bounds.getHeight());
                Rectangle2D background = new Rectangle2D.Double(textX - 2, textY + bounds.getY() - 1,
                        bounds.getWidth() + 4, bounds.getHeight() + 2);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.66f));
                g2d.setPaint(Color.WHITE);
                g2d.fill(background);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2d.setPaint(_textColor);
                g2d.drawString(text, (float) textX, (float) textY);
            }

            g2d.setComposite(originalComposite);
            g2d.setPaint(originalPaint);
            g2d.setStroke(originalStroke);
            g2d.setFont(originalFont);
        }

        @Override
        public boolean equals(Object obj)
        {
            return this == obj;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(this);
        }
    }
}
