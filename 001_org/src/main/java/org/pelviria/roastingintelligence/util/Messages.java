/*
 * Supplies the program's translated user-facing text through static lookups. A static initializer
 * loads the "Messages" bundle for the default locale, treating Hong Kong Chinese as traditional
 * Chinese. It wraps that bundle in an alias bundle and feeds it English labels keyed by event
 * names, channel names, enum constant names, source-factory class names and settings field names.
 * It then publishes the wrapper to _aliasBundle and builds PASSWORD_FORGOTTEN_MESSAGE from it. The
 * m_ overloads read the alias wrapper, or a per-enum bundle, and fall back to the key or the
 * enum's own text when nothing matches. p_ and c_ instead run gettext plural and context lookups
 * against the loaded bundle directly.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.util.model.Unit;
import com.phidget22.RTDWireSetup;

import gnu.gettext.GettextResource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Static-only holder: all state is set once when the class initializes, and the private
 * constructor keeps it from being instantiated.
 */
public final class Messages {

    /**
     * Logger used for the locale that was chosen, a missing bundle, and debug notes on each key
     * lookup that misses.
     */
    private static final Log _log = LogFactory.getLog(Messages.class);

    /**
     * Key under which the label for text comments is registered; it is exposed so callers can look
     * up the same label without repeating the literal.
     */
    public static final String TEXT_COMMENT = "TEXT_COMMENT";

    public static final String DOTS = " ...";
    public static final String DOT = ".";

    /**
     * Blank final that is assigned at the end of the static block; its value comes from three m_
     * lookups, so it is in the active locale's language whenever those keys are translated.
     */
    public static final String PASSWORD_FORGOTTEN_MESSAGE;

    /**
     * These three names are used as keys on their own for the generic auto-start texts. They are
     * also appended to a source-factory simple name to make machine-specific keys, e.g.
     * "LoringPlcSourceFactory" + "AutoStartDescription" gives
     * "LoringPlcSourceFactoryAutoStartDescription".
     */
    public static final String AUTO_START_DESCRIPTION = "AutoStartDescription";
    public static final String AUTO_START_CAPTION = "AutoStartCaption";
    public static final String AUTO_START_READY_MESSAGE = "AutoStartReadyMessage";

    /**
     * Bundle as loaded from the "Messages" resources, or the empty fallback; the gettext helpers
     * p_ and c_ read this one rather than the alias wrapper.
     */
    private static ResourceBundle _bundle;
    /**
     * Wrapper around _bundle that every m_(String) lookup and getBundle() go through; it stays
     * null until the end of the static block assigns it.
     */
    private static ResourceBundle _aliasBundle;

    static {
        // Locale is taken once at class initialization, so changing the JVM default afterwards
        // does not reload the texts.
        Locale locale = Locale.getDefault();
        // Only the exact pair language "zh" and country "HK" is redirected; other Chinese locales
        // such as zh_CN go to getBundle unchanged.
        if ("zh".equals(locale.getLanguage()) && "HK".equals(locale.getCountry())) {
            // Locale.TRADITIONAL_CHINESE is zh_TW, so a zh_HK user gets the candidate chain
            // Messages_zh_TW, then Messages_zh, then the base Messages bundle.
            locale = Locale.TRADITIONAL_CHINESE;
        }
        _log.info("Loading resource bundle for " + locale);
        try {
            // Standard lookup by base name "Messages": it tries the most specific locale first and
            // falls back through the language-only and base bundles. It throws
            // MissingResourceException only when no candidate at all can be found.
            _bundle = ResourceBundle.getBundle("Messages", locale);
        }
        catch (final MissingResourceException ex) {
            // If the resource bundle is not found, fall back to an empty bundle so the untranslated keys are used.
            _log.warn("Resource bundle not found", ex);
            _bundle = new EmptyResourceBundle();
        }

        // The wrapper is built in a local variable and only assigned to the static field after
        // every alias has been registered, so no reader sees a partly filled wrapper.
        AliasResourceBundle aliasBundle = new AliasResourceBundle(_bundle);

        // Each chained call passes a lookup key to alias and an English text to m_ on the object
        // that alias returns. The m_ here is the instance method of that object, not the static
        // Messages.m_. Keys are case-sensitive strings, so spelling must match the callers
        // exactly.
        aliasBundle.alias("firstCrack").m_("First crack");
        aliasBundle.alias("secondCrack").m_("Second crack");
        aliasBundle.alias("turningPoint").m_("Turning point");
        aliasBundle.alias("colorChange").m_("Color change");
        aliasBundle.alias("end").m_("End");
        // Upper-case "GAS" and "AIRFLOW" are different keys from the lower-case "gas" and
        // "airflow" registered further down, because bundle keys are case-sensitive. Both
        // spellings therefore need their own entry.
        aliasBundle.alias("GAS").m_("Gas");
        aliasBundle.alias("AIRFLOW").m_("Airflow");
        aliasBundle.alias("endTemperature").m_("End temperature");
        aliasBundle.alias("roastValue").m_("Roast value");
        aliasBundle.alias("roastValue2").m_("Roast value 2");
        aliasBundle.alias("duration").m_("Duration");
        aliasBundle.alias("developmentTime").m_("Development time");
        aliasBundle.alias("developmentTimeRatio").m_("Dev. time ratio");
        aliasBundle.alias("startWeight").m_("Start weight");
        aliasBundle.alias("endWeight").m_("End weight");
        aliasBundle.alias("weightLoss").m_("Weight loss");
        aliasBundle.alias(TEXT_COMMENT).m_("Text comments");

        aliasBundle.alias("ambientTemperature").m_("Ambient temp.");
        aliasBundle.alias("beanTemperature").m_("Bean temp.");
        aliasBundle.alias("environmentalTemperature").m_("Env. temp.");
        aliasBundle.alias("afterburnerTemperature").m_("Afterburner");
        aliasBundle.alias("exhaustTemperature").m_("Exhaust");
        aliasBundle.alias("otherTemperature").m_("Other temp.");
        aliasBundle.alias("burnerTemperature").m_("Burner temp.");
        aliasBundle.alias("afterburnerTemperature2").m_("Afterburner 2");
        aliasBundle.alias("stackTemperature").m_("Stack temp.");
        aliasBundle.alias("inletTemperature").m_("Inlet temp.");
        aliasBundle.alias("returnTemperature").m_("Return temp.");
        aliasBundle.alias("drumTemperature").m_("Drum temp.");

        aliasBundle.alias("drumPressure").m_("Drum pressure");
        aliasBundle.alias("drumPressureControl").m_("Drum pressure control");
        aliasBundle.alias("drumSpeed").m_("Drum speed");
        aliasBundle.alias("drumSpeedControl").m_("Drum speed control");
        aliasBundle.alias("fanSpeed").m_("Fan speed");

        // Enum constants are keyed by name(), so renaming a constant changes its lookup key and
        // silently drops its translation; m_(String) would then show the raw constant name.
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION1.name()).m_("Phidgets only");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2A.name()).m_("Phidgets/Shihlin controls " +
                "(USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2B.name()).m_("Phidgets/Delta controls (USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION3.name()).m_("Phidget/Delta controls " +
                "(data port on control panel and Phidget)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION4.name()).m_("MCR Series (data port on control panel)");

        aliasBundle.alias("gas").m_("Gas");
        aliasBundle.alias("gasControl").m_("Gas control");
        aliasBundle.alias("gasPressure").m_("Gas pressure");
        aliasBundle.alias("airflow").m_("Airflow");
        aliasBundle.alias("airflowControl").m_("Airflow control");
        aliasBundle.alias("roastColor").m_("Roast color");

        // Temperature-unit constants from the model library are registered by name so that
        // m_(unit.name()) yields "Celsius" or "Fahrenheit" when no translation exists.
        aliasBundle.alias(Unit.CELSIUS.name()).m_("Celsius");
        aliasBundle.alias(Unit.FAHRENHEIT.name()).m_("Fahrenheit");

        aliasBundle.alias(WorkerTask.TaskStatus.TO_DO).m_("To do");
        aliasBundle.alias(WorkerTask.TaskStatus.IN_PROGRESS).m_("In progress");
        aliasBundle.alias(WorkerTask.TaskStatus.DONE).m_("Done");
        aliasBundle.alias(WorkerTask.TaskStatus.NOT_DONE).m_("Won't do");

        // Storage-format constant names map to labels that state the width of the value, 16 or 32
        // bits, and the number of decimal digits.
        aliasBundle.alias(Storage.FLOAT.name()).m_("Floating-point (32-bit)");
        aliasBundle.alias(Storage.INTEGER.name()).m_("Integer (32-bit)");
        aliasBundle.alias(Storage.INTEGER_16.name()).m_("Integer (16-bit)");
        aliasBundle.alias(Storage.DECIMAL1.name()).m_("Decimal with 1 digit (32-bit)");
        aliasBundle.alias(Storage.DECIMAL1_16.name()).m_("Decimal with 1 digit (16-bit)");
        aliasBundle.alias(Storage.DECIMAL2.name()).m_("Decimal with 2 digits (32-bit)");
        aliasBundle.alias(Storage.DECIMAL2_16.name()).m_("Decimal with 2 digits (16-bit)");
        aliasBundle.alias(Storage.DECIMAL3.name()).m_("Decimal with 3 digits (32-bit)");

        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC6.name()).m_("Transducer 6 wc (IR-12 with natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.VOLTAGE_DIVIDER.name()).m_("Voltage divider (All models since 2018)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC7.name()).m_("Transducer 7 wc (IR series on natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC11.name()).m_("Transducer 11 wc (IR series on LP gas)");

        // RTDWireSetup is an enum from the Phidget22 library; its constant names serve as keys for
        // the wiring-mode labels.
        aliasBundle.alias(RTDWireSetup.WIRES_2.name()).m_("Two-wire mode");
        aliasBundle.alias(RTDWireSetup.WIRES_3.name()).m_("Three-wire mode");
        aliasBundle.alias(RTDWireSetup.WIRES_4.name()).m_("Four-wire mode");

        // Task-frequency constants are keyed by name(), in the same way as the other enums above.
        aliasBundle.alias(WorkerTask.TaskFrequency.DAILY.name()).m_("Daily");
        aliasBundle.alias(WorkerTask.TaskFrequency.WEEKLY.name()).m_("Weekly");
        aliasBundle.alias(WorkerTask.TaskFrequency.WORKING_DAYS.name()).m_("Working days");
        aliasBundle.alias(WorkerTask.TaskFrequency.MONTHLY.name()).m_("Monthly");
        aliasBundle.alias(WorkerTask.TaskFrequency.HALF_YEARLY.name()).m_("Half-yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.YEARLY.name()).m_("Yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.ONE_TIME.name()).m_("One-off task");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_VOLUME.name()).m_("Roast volume");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_NUMBER.name()).m_("Number of batches");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_DURATION.name()).m_("Roasting time");

        // Source factories are keyed by getSimpleName(), e.g. DemoSourceFactory becomes the key
        // "DemoSourceFactory". Renaming or moving a factory class into a nested class changes this
        // key, and any translation stored under the old name stops matching.
        aliasBundle.alias(DemoSourceFactory.class.getSimpleName()).m_(
                "Demo sensor (replaying a curve from a file)");
        aliasBundle.alias(DeviceSimulatorSourceFactory.class.getSimpleName()).m_(
                "Demo control (fake control doing nothing)");
        aliasBundle.alias(TemperaturePhidgetSourceFactory.class.getSimpleName()).m_(
                "Phidgets Thermocouple Sensor (1048)");
        aliasBundle.alias(PhidgetTmp1101SourceFactory.class.getSimpleName()).m_(
                "Phidgets Thermocouple Sensor (TMP1101)");
        aliasBundle.alias(PhidgetTmp1100SourceFactory.class.getSimpleName()).m_(
                "Phidgets Isolated Thermocouple Sensor (TMP1100)");
        aliasBundle.alias(BridgePhidgetSourceFactory.class.getSimpleName()).m_("Phidgets RTD Sensor (1046)");
        aliasBundle.alias(PhidgetTmp1200SourceFactory.class.getSimpleName()).m_("Phidgets RTD Sensor (TMP1200)");
        aliasBundle.alias(InterfaceKitSourceFactory.class.getSimpleName()).m_(
                "Phidgets InterfaceKit 1011/1018/1019 (Phidget 21 only)");
        aliasBundle.alias(VoltageRatioSourceFactory.class.getSimpleName()).m_(
                "Voltage Ratio Sensor (Phidget 1126, ...)");
        aliasBundle.alias(PressureSensorSourceFactory.class.getSimpleName()).m_(
                "Phidgets Differential Air Pressure Sensor");
        aliasBundle.alias(PressureSensorPercentSourceFactory.class.getSimpleName()).m_(
                "Phidgets Differential Air Pressure Sensor");
        aliasBundle.alias(Phidget1132SourceFactory.class.getSimpleName()).m_("Phidgets 4-20 mA Adapter");
        aliasBundle.alias(AmprobeSourceFactory.class.getSimpleName()).m_("Amprobe Thermometer");
        aliasBundle.alias(CenterSourceFactory.class.getSimpleName()).m_("CENTER Thermometer");
        aliasBundle.alias(YoctopuceSourceFactory.class.getSimpleName()).m_("Yocto-Thermocouple");
        aliasBundle.alias(GenericModbusTcpSourceFactory.class.getSimpleName()).m_(
                "Generic Modbus over Network (TCP)");
        aliasBundle.alias(GenericModbusUdpSourceFactory.class.getSimpleName()).m_(
                "Generic Modbus over Network (UDP)");
        aliasBundle.alias(GenericModbusRtuSourceFactory.class.getSimpleName()).m_(
                "Generic Modbus over serial port");
        aliasBundle.alias(GenericSiemensS7SourceFactory.class.getSimpleName()).m_(
                "Generic Siemens S7 over Network");
        aliasBundle.alias(AtillaSourceFactory.class.getSimpleName()).m_("Atilla Gold Plus PLC");
        aliasBundle.alias(ArcRoasterSourceFactory.class.getSimpleName()).m_("Arc Roaster");
        aliasBundle.alias(BellaTWSourceFactory.class.getSimpleName()).m_("BellaTW PIDs");
        aliasBundle.alias(BertoSourceFactory.class.getSimpleName()).m_("Berto PIDs");
        aliasBundle.alias(BescaAutoSourceFactory.class.getSimpleName()).m_("Besca Auto PLC");
        aliasBundle.alias(BescaManualSourceFactory.class.getSimpleName()).m_("Besca Manual PIDs");
        aliasBundle.alias(BrambatiSourceFactory.class.getSimpleName()).m_("Brambati PLC");
        aliasBundle.alias(BuhlerPlcSourceFactory.class.getSimpleName()).m_("Bühler PLC");
        aliasBundle.alias(CaparaoSourceFactory.class.getSimpleName()).m_("Caparaó PLC");
        aliasBundle.alias(CarmomaqNetworkSourceFactory.class.getSimpleName()).m_("Carmomaq PLC (over Network)");
        aliasBundle.alias(CarmomaqSerialSourceFactory.class.getSimpleName()).m_(
                "Carmomaq PLC (over serial/USB)");
        aliasBundle.alias(CmsaleSourceFactory.class.getSimpleName()).m_("Cmsale PLC");
        aliasBundle.alias(CoffedNetworkSourceFactory.class.getSimpleName()).m_("Coffed Auto PLC");
        aliasBundle.alias(CoffedSerialSourceFactory.class.getSimpleName()).m_("Coffed Manual PIDs");
        aliasBundle.alias(CoffeeTechSourceFactory.class.getSimpleName()).m_(
                "Coffee-Tech Beta (PIDs over serial/USB)");
        aliasBundle.alias(CoffeeTechNetworkSourceFactory.class.getSimpleName()).m_(
                "Coffee-Tech Beta (PLC over Network)");
        aliasBundle.alias(CoffeetoolPlcSourceFactory.class.getSimpleName()).m_("Coffeetool PLC");
        aliasBundle.alias(ColorTrackLaserSourceFactory.class.getSimpleName()).m_(
                "Colortrack Real-time Laser");
        aliasBundle.alias(ColorTrackWebserviceSourceFactory.class.getSimpleName()).m_(
                "ColorTrack Realtime Web Service");
        aliasBundle.alias(DaetgenSourceFactory.class.getSimpleName()).m_("Dätgen PIDs");
        aliasBundle.alias(DiedrichAutoSourceFactory.class.getSimpleName()).m_("Diedrich PLC");
        aliasBundle.alias(DiedrichCrSeriesSourceFactory.class.getSimpleName()).m_(
                "Diedrich CR Series (Phidgets)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.class.getSimpleName()).m_(
                "Diedrich IR Series (Phidgets)");
        aliasBundle.alias(FabricaRoastersSourceFactory.class.getSimpleName()).m_("Fabrica Roasters PIDs");
        aliasBundle.alias(FrocoSourceFactory.class.getSimpleName()).m_("Froco PIDs");
        aliasBundle.alias(GarantiSourceFactory.class.getSimpleName()).m_("Garanti PIDs");
        aliasBundle.alias(GiesenPlcSourceFactory.class.getSimpleName()).m_("Giesen PLC");
        aliasBundle.alias(HBRoasterSourceFactory.class.getSimpleName()).m_("HB Roaster");
        aliasBundle.alias(ImfPlcSourceFactory.class.getSimpleName()).m_("IMF PLC");
        aliasBundle.alias(IpXenakisPlcSourceFactory.class.getSimpleName()).m_("IP-CC PLC");
        aliasBundle.alias(KapokSourceFactory.class.getSimpleName()).m_("Kapok PIDs");
        aliasBundle.alias(KirschUndMausserPlcSourceFactory.class.getSimpleName()).m_(
                "Kirsch+Mausser UG22 PLC");
        aliasBundle.alias(KubanSourceFactory.class.getSimpleName()).m_("Kuban PLC");
        aliasBundle.alias(LillaPlcSourceFactory.class.getSimpleName()).m_("Lilla PLC");
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName()).m_("Loring PLC");
        aliasBundle.alias(MillCitySourceFactory.class.getSimpleName()).m_(
                "Mill City (all versions - Phidgets and PIDs/PLC)");
        aliasBundle.alias(NeuhausNeotecSourceFactory.class.getSimpleName()).m_("Neuhaus Neotec PLC");
        aliasBundle.alias(NordicCoffeeSourceFactory.class.getSimpleName()).m_("Nordic Coffee PIDs/PLC");
        aliasBundle.alias(OzturkSourceFactory.class.getSimpleName()).m_("Ozturk PIDs");
        aliasBundle.alias(PetronciniSourceFactory.class.getSimpleName()).m_("Petroncini PLC");
        aliasBundle.alias(AutonicsTk4sSourceFactory.class.getSimpleName()).m_(
                "Proaster PIDs (Autonics TK4S)");
        aliasBundle.alias(ProbatPlcSourceFactory.class.getSimpleName()).m_("Probat PLC");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName()).m_(
                "Probat WebSocket (P III Series)");
        aliasBundle.alias(ProbatWebserviceSourceFactory.class.getSimpleName()).m_(
                "Probat Web Service (deprecated)");
        aliasBundle.alias(PrometheusSourceFactory.class.getSimpleName()).m_("Prometheus PLC");
        aliasBundle.alias(RceSourceFactory.class.getSimpleName()).m_("RCE Coffee PLC");
        aliasBundle.alias(WatlowEzZoneSourceFactory.class.getSimpleName()).m_(
                "San Franciscan PID (Watlow EZ-ZONE)");
        aliasBundle.alias(SantokerSourceFactory.class.getSimpleName()).m_("Santoker (over Bluetooth)");
        aliasBundle.alias(SantokerNetworkSourceFactory.class.getSimpleName()).m_("Santoker (over Network)");
        aliasBundle.alias(ToperSourceFactory.class.getSimpleName()).m_("Toper PLC");
        aliasBundle.alias(TrinitasSourceFactory.class.getSimpleName()).m_("Trinitas PIDs/PLC");
        aliasBundle.alias(TyphoonSourceFactory.class.getSimpleName()).m_("Typhoon PLC");
        aliasBundle.alias(VortecsProSourceFactory.class.getSimpleName()).m_("Vortecs Pro PIDs");
        aliasBundle.alias(YangChiaSourceFactory.class.getSimpleName()).m_("Yang-Chia PIDs");

        // Keys from here on are plain field names for connection and device settings, looked up by
        // the same camel-case strings that are passed to m_.
        aliasBundle.alias("roaster").m_("Machine");
        aliasBundle.alias("webservice").m_("Web service URL");
        aliasBundle.alias("host").m_("Hostname/IP address");
        aliasBundle.alias("hostOverride").m_("Hostname/IP address override");
        aliasBundle.alias("port").m_("Port");
        aliasBundle.alias("slot").m_("Slot");
        aliasBundle.alias("bigEndian").m_("Big-Endian word order (32-bit)");
        aliasBundle.alias("serialPort").m_("Serial port");
        aliasBundle.alias("millCityVersion").m_("Version");
        aliasBundle.alias("encoding").m_("Encoding");
        aliasBundle.alias("baudRate").m_("Baud rate");
        aliasBundle.alias("dataBits").m_("Data bits");
        aliasBundle.alias("parity").m_("Parity");
        aliasBundle.alias("stopBits").m_("Stop bits");
        aliasBundle.alias("modbusFunction").m_("Modbus function");
        aliasBundle.alias("retries").m_("Retries");
        aliasBundle.alias("timeout").m_("Timeout");
        aliasBundle.alias("temperatureUnit").m_("Temperature unit");
        aliasBundle.alias("database").m_("Database");
        aliasBundle.alias("legacyPlc").m_("PLC with legacy software version (no floating point support)");
        aliasBundle.alias("storageFormat").m_("Storage format");
        aliasBundle.alias("storageFormatTemperature").m_("Storage format temperatures");
        aliasBundle.alias("storageFormatPercentage").m_("Storage format percentages");
        aliasBundle.alias("beanTemperatureRegister").m_("Register bean temp.");
        aliasBundle.alias("beanTemperatureSlave").m_("Slave Id bean temp.");
        aliasBundle.alias("exhaustTemperatureRegister").m_("Register exhaust temp.");
        aliasBundle.alias("exhaustTemperatureSlave").m_("Slave Id exhaust temp.");
        aliasBundle.alias("burnerTemperatureRegister").m_("Register burner temp.");
        aliasBundle.alias("customTemperatureName").m_("Custom temp.");
        aliasBundle.alias("customTemperatureRegister").m_("Register custom temp.");
        aliasBundle.alias("customTemperatureSlave").m_("Slave Id custom temp.");
        aliasBundle.alias("custom2TemperatureName").m_("2nd custom temp.");
        aliasBundle.alias("custom2TemperatureRegister").m_("Register 2nd custom temp.");
        aliasBundle.alias("gasSlave").m_("Slave Id gas");
        aliasBundle.alias("gasRegister").m_("Register gas 0-100% (16-bit)");
        aliasBundle.alias("airflowSlave").m_("Slave Id airflow");
        aliasBundle.alias("airflowRegister").m_("Register airflow 0-100% (16-bit)");
        aliasBundle.alias("inletTemperatureSlave").m_("Slave Id inlet temp.");
        aliasBundle.alias("diedrichGasPressure").m_("Gas pressure");
        aliasBundle.alias("lowerGasLimit").m_("Lower gas limit");
        aliasBundle.alias("upperGasLimit").m_("Upper gas limit");
        aliasBundle.alias("lowerFanSpeedLimit").m_("Lower fan speed limit");
        aliasBundle.alias("upperFanSpeedLimit").m_("Upper fan speed limit");
        aliasBundle.alias("lowerDrumSpeedLimit").m_("Lower drum speed limit");
        aliasBundle.alias("upperDrumSpeedLimit").m_("Upper drum speed limit");
        aliasBundle.alias("drumSpeedUnit").m_("Drum speed unit");
        aliasBundle.alias("version").m_("Version");
        aliasBundle.alias("minGas").m_("Minimum gas");
        aliasBundle.alias("maxGas").m_("Maximum gas");
        aliasBundle.alias("minAirflow").m_("Minimum airflow");
        aliasBundle.alias("maxAirflow").m_("Maximum airflow");
        aliasBundle.alias("minDrumSpeed").m_("Minimum drum speed");
        aliasBundle.alias("maxDrumSpeed").m_("Maximum drum speed");
        aliasBundle.alias("phidgetHub").m_("Phidget hub");
        aliasBundle.alias("minVoltageRatio").m_("Voltage ratio at 0%");
        aliasBundle.alias("maxVoltageRatio").m_("Voltage ratio at 100%");
        aliasBundle.alias("minCurrent").m_("Current at 0% [mA]");
        aliasBundle.alias("maxCurrent").m_("Current at 100% [mA]");
        aliasBundle.alias("minPressure").m_("Pressure at 0% [Pa]");
        aliasBundle.alias("maxPressure").m_("Pressure at 100% [Pa]");
        aliasBundle.alias("rtdWireSetup").m_("Wiring mode");
        aliasBundle.alias("hubPort").m_("Hub port");
        aliasBundle.alias("secretToken").m_("Secret token");
        aliasBundle.alias("gasFactor").m_("Gas factor");
        aliasBundle.alias("airflowFactor").m_("Airflow factor");
        aliasBundle.alias("drumSpeedFactor").m_("Drum speed factor");

        // Generic auto-start texts, registered under the bare AUTO_START_* keys.
        aliasBundle.alias(AUTO_START_DESCRIPTION).m_(
                "Machine events differ between manufacturers and machine types. Wondering which events can " +
                        "trigger the auto-start and end of a roast for your machine?");
        aliasBundle.alias(AUTO_START_CAPTION).m_("Machine event-based auto-start and end of roast");
        aliasBundle.alias(AUTO_START_READY_MESSAGE).m_("Auto-start ready");
        // Machine-specific auto-start texts use the factory simple name followed by the
        // AUTO_START_* key. A caller can therefore try the combined key first and fall back to the
        // bare one; the combined key exists only for the two factories registered here.
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName() + AUTO_START_DESCRIPTION).m_(
                "The roast will start automatically when the hopper is opened " +
                        "and end automatically when the emission door is opened and the beans are released.");
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName() + AUTO_START_CAPTION).m_(
                "Auto-start roast when hopper is opened and stop when " +
                        "emission door is opened.");
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName() + AUTO_START_READY_MESSAGE).m_(
                "Waiting for the hopper to be opened!");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName() + AUTO_START_DESCRIPTION).m_(
                "The roast will start automatically when the start button is pressed " +
                        "and end automatically when the stop button is pressed on the roasting machine");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName() + AUTO_START_CAPTION).m_(
                "Auto-start roast when start button is pressed");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName() + AUTO_START_READY_MESSAGE)
                .m_("Waiting for the start button to be pressed.");

        // Publishing the wrapper here is what makes Messages.m_ usable. Any m_(String) call
        // earlier in this block would dereference a null _aliasBundle.
        _aliasBundle = aliasBundle;

        // This line must stay after the assignment above, because m_ reads _aliasBundle. With no
        // translation for any of the three keys the result is "Error syncing data! Wrong username
        // and/or password!", then a blank line, then the hint sentence.
        PASSWORD_FORGOTTEN_MESSAGE =
                m_("Error syncing data!") + " " + m_("Wrong username and/or password!") + "\n\n" +
                m_("Hint: Credentials are the same as for the Pelviria web platform.");
    }

    /**
     * Private so the class cannot be instantiated; all access is through the static members.
     */
    private Messages() {
    }

    /**
     * Returns the alias wrapper, not the raw loaded bundle, so callers see the registered English
     * labels as well as the translations.
     */
    public static ResourceBundle getBundle() {
        return _aliasBundle;
    }

    /** Returns the translation bundle for the enum. */
    public static ResourceBundle forEnum(final Class<? extends Enum<?>> enumClass) {
        // Bundle base name is the enum's fully qualified class name, so a resource named after
        // that class must exist on the classpath. Otherwise ResourceBundle.getBundle throws
        // MissingResourceException to the caller.
        return ResourceBundle.getBundle(enumClass.getName());
    }

    /** Returns the message for the given key. */
    public static String m_(final String key) {
        // containsKey is checked first so that a missing key leads to the fallback below rather
        // than to the MissingResourceException that getString throws.
        if (_aliasBundle.containsKey(key)) {
            return _aliasBundle.getString(key);
        }
        // Misses are logged only at debug level, so an untranslated key produces no visible
        // warning in normal logs.
        _log.debug("Missing key: " + key);
        // Returning the key itself lets callers pass English source text as the key, which then
        // shows unchanged when no entry exists. For example, m_("Port settings") with no entry
        // returns "Port settings".
        return key;
    }

    /** Returns the message for the given enum. */
    public static String m_(final Enum<?> e) {
        // Loads a bundle named after the constant's runtime class on every call; ResourceBundle
        // caches loaded bundles, so repeated calls do not reread the resource. If no such bundle
        // exists, getBundle throws MissingResourceException and the fallback below is never
        // reached.
        final ResourceBundle enumBundle = ResourceBundle.getBundle(e.getClass().getName());
        // Lookup is by name(), so the property key is the constant name, e.g. DAILY, not a
        // qualified name.
        if (enumBundle.containsKey(e.name())) {
            return enumBundle.getString(e.name());
        }
        // Log text is built with String.format before the call to debug, so the formatting runs
        // even when debug logging is disabled.
        _log.debug(String.format("Missing key for enum: %s.%s", e.getClass().getSimpleName(), e.name()));
        // Falls back to toString(), which is the constant name unless the enum overrides it.
        return e.toString();
    }

    /** Returns the message for the given key with arguments substituted in. */
    public static String m_(final String key, final Object... parameters) {
        // Translation happens before formatting, so the translated text is the MessageFormat
        // pattern. For example, a pattern "{0} batches" with parameter 5 gives "5 batches". In
        // MessageFormat a single quote starts a quoted section, so a text such as "Won't do" has
        // to be written with a doubled quote to print its apostrophe. When the key is missing, the
        // key itself becomes the pattern.
        return MessageFormat.format(m_(key), parameters);
    }

    /** Returns the gettext-style plural message for the given keys, with arguments substituted in. */
    public static String p_(final String singularKey, final String pluralKey, final int num) {
        // ngettext looks up singularKey in the loaded bundle and chooses a plural form for num.
        // When no entry exists it returns singularKey if num is 1 and pluralKey otherwise. Aliases
        // registered on the wrapper do not take part in this lookup.
        final String message = GettextResource.ngettext(_bundle, singularKey, pluralKey, num);
        // num is passed as argument {0}, so MessageFormat formats it with the default locale's
        // number rules. For example, p_("{0} roast", "{0} roasts", 3) with no translation gives "3
        // roasts", and a num of 1234 can print with grouping as "1,234".
        return MessageFormat.format(message, num);
    }

    /** Returns the gettext-style message with context. */
    public static String c_(final String context, final String key) {
        // pgettext looks the key up qualified by context, so the same English key can be
        // translated differently in different contexts; when no entry exists for that context it
        // returns the plain key. The result is not passed through MessageFormat, so placeholders
        // and quotes stay as written.
        return GettextResource.pgettext(_bundle, context, key);
    }
}
