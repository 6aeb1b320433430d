package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * A measure of the machine (for example "beanTemperature" or "gasControl") and where and how it
 * is measured: the source factory (none means the channel is off), the index of the input at the
 * source, the probe type, an offset added to the values, whether its rate of rise is shown, its
 * colour and where it is shown. In JSON the factory is its class name and the colour is six hex
 * digits (rrggbb), as in the Java preferences.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Channel implements Cloneable {

    private static final Log _log = LogFactory.getLog(Channel.class);

    /**
     * Where the values of a channel are shown: in the status panel and in the chart. The
     * preferences store the set as a bit mask by ordinal (STATUS = 1, CHART = 2).
     */
    public enum Visibility {
        STATUS,
        CHART
    }

    private final String _name;
    private Class<? extends MeasurementSourceFactory> _sourceFactory;
    private int _index;
    private String _probeType;
    private Color _color = Color.GRAY;
    private EnumSet<Visibility> _visibility = EnumSet.allOf(Visibility.class);
    private double _offset;
    private boolean _rorEnabled;

    @JsonCreator
    public Channel(@JsonProperty("name") String name) {
        _name = name;
    }

    @JsonProperty("name")
    public String getName() {
        return _name;
    }

    public Class<? extends MeasurementSourceFactory> getSourceFactory() {
        return _sourceFactory;
    }

    public void setSourceFactory(Class<? extends MeasurementSourceFactory> sourceFactory) {
        _sourceFactory = sourceFactory;
    }

    /**
     * A channel is active when a source factory is set.
     */
    public boolean isActive() {
        return _sourceFactory != null;
    }

    /**
     * Control channels carry the set values of the machine, their names end in "Control" (for
     * example "gasControl").
     */
    public boolean isControlChannel() {
        return _name.matches(".+[cC]ontrol");
    }

    @JsonProperty("index")
    public int getIndex() {
        return _index;
    }

    @JsonProperty("index")
    public void setIndex(int index) {
        _index = index;
    }

    @JsonProperty("type")
    public String getProbeType() {
        return _probeType;
    }

    @JsonProperty("type")
    public void setProbeType(String probeType) {
        _probeType = probeType;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
    }

    @JsonProperty("visibility")
    public EnumSet<Visibility> getVisibility() {
        return _visibility;
    }

    @JsonProperty("visibility")
    public void setVisibility(EnumSet<Visibility> visibility) {
        _visibility = visibility;
    }

    public boolean isVisible(Visibility visibility) {
        return _visibility.contains(visibility);
    }

    @JsonProperty("offset")
    public double getOffset() {
        return _offset;
    }

    @JsonProperty("offset")
    public void setOffset(double offset) {
        _offset = offset;
    }

    @JsonProperty("ror")
    public boolean isRorEnabled() {
        return _rorEnabled;
    }

    @JsonProperty("ror")
    public void setRorEnabled(boolean rorEnabled) {
        _rorEnabled = rorEnabled;
    }

    @JsonProperty("sourceFactory")
    private String getSourceFactoryName() {
        return _sourceFactory != null ? _sourceFactory.getName() : null;
    }

    /**
     * A factory class that cannot be loaded leaves the channel off.
     */
    @SuppressWarnings("unchecked")
    @JsonProperty("sourceFactory")
    private void setSourceFactoryName(String className) {
        _sourceFactory = null;
        if (className != null) {
            try {
                _sourceFactory = (Class<? extends MeasurementSourceFactory>) Class.forName(className);
            } catch (ClassNotFoundException ex) {
                _log.error("Unknown source factory " + className + " of channel " + _name, ex);
            }
        }
    }

    @JsonProperty("color")
    private String getColorHex() {
        return _color != null ? StringUtils.leftPad(Integer.toHexString(_color.getRGB() & 0x00ffffff), 6, "0") : null;
    }

    @JsonProperty("color")
    private void setColorHex(String colorHex) {
        _color = colorHex != null ? new Color(Integer.parseInt(colorHex, 16)) : null;
    }

    /**
     * A copy with its own visibility set.
     */
    @Override
    public Channel clone() {
        try {
            Channel channel = (Channel) super.clone();
            channel._visibility = EnumSet.copyOf(_visibility);
            return channel;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return String.format("Channel %s (source %s, index %d, type %s)", _name,
                _sourceFactory != null ? _sourceFactory.getSimpleName() : null, _index, _probeType);
    }
}
