/*
 * Holds the application's fixed defaults and choice lists as static constants, most written as
 * literals, with the print label map assembled once in the static block. The event name arrays are
 * kept in String natural order because they are searched with binarySearch, which is why
 * "TEXT_COMMENT" comes before "airflow": upper-case letters sort before lower-case ones.
 * SOURCE_FACTORY_GROUPS holds starting indexes into SOURCE_FACTORIES, so adding or removing a
 * factory means shifting every later group start. In the current list the demo group spans indexes
 * 0 to 1, the thermometers 12 to 14 and the generic protocols 15 to 18, and the machines start at
 * 19.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AmprobeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ArcRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AtillaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AutonicsTk4sSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BellaTWSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BertoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaManualSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BrambatiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BuhlerPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CaparaoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CarmomaqNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CarmomaqSerialSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CenterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CmsaleSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedSerialSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeetoolPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackLaserSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackWebserviceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DaetgenSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichCrSeriesSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichGasAirflowSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.FabricaRoastersSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.FrocoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GarantiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.HBRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.InterfaceKitSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KirschUndMausserPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KubanSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LillaPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NeuhausNeotecSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NordicCoffeeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.OzturkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PetronciniSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.Phidget1132SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1100SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1101SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1200SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorPercentSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatSampleRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatWebserviceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PrometheusSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.RceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ToperSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TrinitasSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TyphoonSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VoltageRatioSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VortecsProSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.WatlowEzZoneSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YangChiaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YoctopuceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Default values and fixed choices of the application.
 */
public final class Defaults {

    /**
     * Taken from StandardCharsets rather than looked up by name, so using it can never fail with
     * an unsupported charset.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Channel colors in channel order; the same four colors older versions stored as defaults.
     */
    public static final Color[] COLORS = {
            new Color(0, 92, 0), new Color(0, 0, 160), new Color(160, 0, 0), new Color(255, 92, 0)
    };

    /**
     * The RGB value 0, 128, 0 is half the brightness of java.awt.Color.GREEN, which is 0, 255, 0.
     */
    public static final Color GREEN = new Color(0, 128, 0);

    /**
     * Date and time of a roast on printed labels.
     */
    public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Events that mark a phase of the roast, as opposed to actions like gas changes. Sorted for
     * binarySearch.
     */
    public static final String[] EVENTS = {"colorChange", "end", "firstCrack", "secondCrack", "turningPoint"};

    /**
     * Events of the reference that can be marked automatically. Sorted for binarySearch.
     */
    public static final String[] EVENTS_AUTO_MARK = {"colorChange", "firstCrack", "secondCrack"};

    /**
     * Comments shown by default in popup, sidebar and chart; TEXT_COMMENT stands for comments
     * without event. Sorted for binarySearch.
     */
    public static final String[] ENABLED_EVENTS = {"TEXT_COMMENT", "airflow", "colorChange", "firstCrack", "gas", "secondCrack"};

    /**
     * Languages with a translation bundle.
     */
    public static final Locale[] LOCALES = {
            Locale.ENGLISH, new Locale("cs"), Locale.GERMAN, new Locale("es"), Locale.FRENCH, Locale.ITALIAN,
            Locale.JAPANESE, Locale.KOREAN, new Locale("pt"), new Locale("ru"), new Locale("zh"), Locale.TRADITIONAL_CHINESE
    };

    /**
     * This locale is not part of LOCALES, the list of languages with a translation bundle. It is
     * built from the bare language code "ar" with no country, so it equals any Locale created the
     * same way.
     */
    public static final Locale LOCALE_ARABIC = new Locale("ar");

    /**
     * Temperature drop (Celsius) of the bean probe that detects the charge.
     */
    public static final BigDecimal TEMPERATURE_DROP_START = new BigDecimal("-10");

    /**
     * Temperature drop (Celsius) of the bean probe that detects the discharge.
     */
    public static final BigDecimal TEMPERATURE_DROP_END = new BigDecimal("-10");

    /**
     * Temperature rise (Celsius) over the lowest bean temperature that marks the turning point.
     */
    public static final BigDecimal TEMPERATURE_RISE_TURNINGPOINT = new BigDecimal("2");

    /**
     * Upper end of the RoR chart axis: 0.94 of the default RoR interval of 60 s, as the chart
     * axes reset in the preferences computes it.
     */
    public static final double MAX_RISE_RATE = 56.0;

    /**
     * RoR intervals in seconds.
     */
    public static final Integer[] RISE_RATES = {5, 10, 15, 30, 60};

    /**
     * Has the same type as the smoothing preference that BetweenBatchModel.getRorModel passes to
     * RorCurveModel when it builds a rise-rate chain.
     */
    public static final Smoothing ROR_SMOOTHING = Smoothing.STANDARD;

    public static final AppModel.TimerType TIMER_TYPE = AppModel.TimerType.DEVELOPMENT;

    /**
     * Units of roast values (roast color).
     */
    public static final Unit[] ROAST_VALUES = {Unit.AGTRON_COMMERCIAL, Unit.AGTRON_GOURMET, Unit.COLORTRACK};

    /**
     * The first of ROAST_VALUES. Unit gives each roast colour scale its own kind, so a value in
     * this unit cannot be converted to the other scales; Unit.from throws IllegalArgumentException
     * for that.
     */
    public static final Unit ROAST_VALUE_UNIT = Unit.AGTRON_COMMERCIAL;

    /**
     * Font sizes (pt) of printed labels.
     */
    public static final Integer[] PRINT_FONT_SIZES = {6, 7, 8, 9, 10, 11, 12};

    /**
     * Default assignment of label fields to label positions (position name to field id, see
     * RoastLabel): A lot id tag, B lot name, C profile, D.1 to D.3 machine, duration and roast value,
     * E.1 to E.3 start weight, end weight and weight loss, F roast date.
     */
    public static final Map<String, String> PRINT_LABEL_MAPPING;

    static {
        // A LinkedHashMap keeps the insertion order, so walking the map gives the positions in the
        // order they are put below, from A to F. The map is filled through a local variable so the
        // final field is assigned exactly once, already wrapped.
        final Map<String, String> printLabelMapping = new LinkedHashMap<>();
        // Keys are position names and values are field ids; a position that is not put here, such
        // as "G", gets null from get.
        printLabelMapping.put("A", "ID");
        printLabelMapping.put("B", "Lot");
        printLabelMapping.put("C", "Profile");
        // The three D positions are put one after another, so in iteration they stay together in
        // the order 1, 2, 3; the same holds for the E positions below.
        printLabelMapping.put("D.1", "Machine");
        printLabelMapping.put("D.2", "Duration");
        printLabelMapping.put("D.3", "Roast value");
        printLabelMapping.put("E.1", "Start weight");
        printLabelMapping.put("E.2", "End weight");
        printLabelMapping.put("E.3", "Weight loss");
        // F is put last, so the date is the final entry when the map is walked.
        printLabelMapping.put("F", "Date");
        // Only the unmodifiable view escapes the static block, so put, remove and clear on
        // PRINT_LABEL_MAPPING throw UnsupportedOperationException and the shared default cannot be
        // changed.
        PRINT_LABEL_MAPPING = Collections.unmodifiableMap(printLabelMapping);
    }

    /**
     * Source factories in the order offered, in groups that start at SOURCE_FACTORY_GROUPS.
     */
    public static final Class<?>[] SOURCE_FACTORIES = {
            // demo
            DemoSourceFactory.class, DeviceSimulatorSourceFactory.class,
            // Phidgets
            TemperaturePhidgetSourceFactory.class, PhidgetTmp1101SourceFactory.class, PhidgetTmp1100SourceFactory.class,
            BridgePhidgetSourceFactory.class, PhidgetTmp1200SourceFactory.class, InterfaceKitSourceFactory.class,
            VoltageRatioSourceFactory.class, PressureSensorSourceFactory.class, PressureSensorPercentSourceFactory.class,
            Phidget1132SourceFactory.class,
            // thermometers
            AmprobeSourceFactory.class, CenterSourceFactory.class, YoctopuceSourceFactory.class,
            // generic protocols
            GenericModbusTcpSourceFactory.class, GenericModbusUdpSourceFactory.class, GenericModbusRtuSourceFactory.class,
            GenericSiemensS7SourceFactory.class,
            // roasting machines
            AtillaSourceFactory.class, ArcRoasterSourceFactory.class, BellaTWSourceFactory.class,
            BertoSourceFactory.class, BescaAutoSourceFactory.class, BescaManualSourceFactory.class,
            BrambatiSourceFactory.class, BuhlerPlcSourceFactory.class, CaparaoSourceFactory.class,
            CarmomaqNetworkSourceFactory.class, CarmomaqSerialSourceFactory.class, CmsaleSourceFactory.class,
            CoffedNetworkSourceFactory.class, CoffedSerialSourceFactory.class, CoffeeTechSourceFactory.class,
            CoffeeTechNetworkSourceFactory.class, CoffeetoolPlcSourceFactory.class, ColorTrackLaserSourceFactory.class,
            ColorTrackWebserviceSourceFactory.class, DaetgenSourceFactory.class, DiedrichAutoSourceFactory.class,
            DiedrichCrSeriesSourceFactory.class, DiedrichGasAirflowSourceFactory.class, FabricaRoastersSourceFactory.class,
            FrocoSourceFactory.class, GarantiSourceFactory.class, GiesenPlcSourceFactory.class,
            HBRoasterSourceFactory.class, ImfPlcSourceFactory.class, IpXenakisPlcSourceFactory.class,
            KapokSourceFactory.class, KirschUndMausserPlcSourceFactory.class, KubanSourceFactory.class,
            LillaPlcSourceFactory.class, LoringPlcSourceFactory.class, MillCitySourceFactory.class,
            NeuhausNeotecSourceFactory.class, NordicCoffeeSourceFactory.class, OzturkSourceFactory.class,
            PetronciniSourceFactory.class, AutonicsTk4sSourceFactory.class, ProbatPlcSourceFactory.class,
            ProbatSampleRoasterSourceFactory.class, ProbatWebserviceSourceFactory.class, PrometheusSourceFactory.class,
            RceSourceFactory.class, WatlowEzZoneSourceFactory.class, SantokerSourceFactory.class,
            SantokerNetworkSourceFactory.class, ToperSourceFactory.class, TrinitasSourceFactory.class,
            TyphoonSourceFactory.class, VortecsProSourceFactory.class, YangChiaSourceFactory.class
    };

    /**
     * Indexes into SOURCE_FACTORIES where a group starts: demo, Phidgets, thermometers, generic
     * protocols, roasting machines.
     */
    public static final Integer[] SOURCE_FACTORY_GROUPS = {0, 2, 12, 15, 19};

    /**
     * Factories whose channel index is the port of a Phidgets VINT hub.
     */
    public static final Set<Class<? extends MeasurementSourceFactory>> HUB_PORT_SOURCE_FACTORIES = Set.of(
            VoltageRatioSourceFactory.class, PressureSensorSourceFactory.class,
            PressureSensorPercentSourceFactory.class, Phidget1132SourceFactory.class);

    /**
     * Private, because the class only has static members and is never meant to be instantiated;
     * the class being final also rules out subclasses.
     */
    private Defaults() {
    }
}
