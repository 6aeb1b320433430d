/*
 * Stand-in for the Modbus roasting machines and PLCs (not a real device): a j2mod slave on
 * Modbus TCP or UDP (127.0.0.1 only) or on a serial line (RTU or ASCII framing, e.g. one end of a
 * socat pseudo-terminal pair). It serves holding registers, input registers, coils and discrete
 * inputs for one or more unit ids with the values the run gives it, and reports every register or
 * coil the program writes. Only j2mod (and the JDK) is used.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

/**
 * Value entries: {@code [unit:]table.address=value}, table one of {@code hr} (holding registers,
 * read by function 3, written by 6/16), {@code ir} (input registers, 4), {@code coil} (1, written
 * by 5/15) and {@code di} (discrete inputs, 2). Addresses are 0-based, decimal or 0x hex. A
 * register value is a 16-bit integer (-32768..65535, decimal or 0x hex) or {@code f:NUMBER}, a
 * 32-bit float over address (low word) and address+1 (high word); a bit value is 0/1 or
 * true/false. Entries without a unit go to the default unit. Addresses never given read as 0.
 */
public class ModbusDevice {
    private static final int TABLE_SIZE = 65536;

    private final ModbusSlave _slave;
    private final DeviceValues _values;
    private final int _defaultUnit;
    private final Set<Integer> _units = new LinkedHashSet<>();
    private final File _writesFile;

    public ModbusDevice(ModbusSlave slave, DeviceValues values, Set<Integer> units, File writesFile) {
        _slave = slave;
        _values = values;
        _units.addAll(units);
        _defaultUnit = units.iterator().next();
        _writesFile = writesFile;
    }

    public static ModbusSlave createTcpSlave(int port) throws ModbusException {
        return ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
    }

    public static ModbusSlave createUdpSlave(int port) throws ModbusException {
        return ModbusSlaveFactory.createUDPSlave(InetAddress.getLoopbackAddress(), port);
    }

    public static ModbusSlave createSerialSlave(String portName, int baudRate, int stopBits, int parity,
            String encoding) throws ModbusException {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(portName);
        parameters.setBaudRate(baudRate);
        parameters.setDatabits(8);
        parameters.setParity(parity);
        parameters.setStopbits(stopBits);
        parameters.setEncoding(encoding);
        parameters.setEcho(false);
        return ModbusSlaveFactory.createSerialSlave(parameters);
    }

    /** Loads the values, opens the slave and keeps re-reading the values file. Does not return. */
    public void run() throws Exception {
        for (Integer unit : Set.copyOf(_units)) {
            image(unit);
        }
        apply(_values.current());
        _slave.open();
        System.out.println("Modbus stand-in serving unit(s) " + _units + " (" + _slave.getType() + ")");
        while (true) {
            Thread.sleep(250);
            if (_values.refresh()) {
                System.out.println("Values file changed, reloading");
                apply(_values.current());
            }
        }
    }

    private synchronized void apply(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            int unit = _defaultUnit;
            int colon = key.indexOf(':');
            if (colon >= 0) {
                unit = Integer.parseInt(key.substring(0, colon).trim());
                key = key.substring(colon + 1);
            }
            int dot = key.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("Expected [unit:]table.address, got " + entry.getKey());
            }
            String table = key.substring(0, dot).trim();
            int address = Integer.decode(key.substring(dot + 1).trim());
            set(image(unit), table, address, entry.getValue());
        }
    }

    private UnitImage image(int unit) {
        UnitImage image = (UnitImage) _slave.getProcessImage(unit);
        if (image == null) {
            image = new UnitImage(unit);
            _slave.addProcessImage(unit, image);
            _units.add(unit);
        }
        return image;
    }

    private static void set(UnitImage image, String table, int address, String value) {
        switch (table) {
            case "hr":
            case "ir":
                if (value.startsWith("f:")) {
                    int bits = Float.floatToIntBits(Float.parseFloat(value.substring(2)));
                    setRegister(image, table, address, bits & 0xFFFF);
                    setRegister(image, table, address + 1, bits >>> 16);
                } else {
                    setRegister(image, table, address, Integer.decode(value) & 0xFFFF);
                }
                break;
            case "coil":
                ((Coil) image.getDigitalOut(address)).load(parseBit(value));
                break;
            case "di":
                ((SimpleDigitalIn) image.getDigitalIn(address)).set(parseBit(value));
                break;
            default:
                throw new IllegalArgumentException("Unknown table " + table + " (hr, ir, coil or di)");
        }
    }

    private static void setRegister(UnitImage image, String table, int address, int value) {
        if (table.equals("hr")) {
            ((HoldingRegister) image.getRegister(address)).load(value);
        } else {
            ((SimpleInputRegister) image.getInputRegister(address)).setValue(value);
        }
    }

    private static boolean parseBit(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** Prints a write from the program and appends it to the writes file, in the values format. */
    private synchronized void written(int unit, String table, int address, int value) {
        String line = unit + ":" + table + "." + address + "=" + value;
        System.out.println("write " + line);
        if (_writesFile != null) {
            try (Writer out = new FileWriter(_writesFile, StandardCharsets.UTF_8, true)) {
                out.write(line + "\n");
            } catch (IOException ex) {
                System.err.println("Cannot write " + _writesFile + ": " + ex);
            }
        }
    }

    /** One unit id: every address of the four tables exists and starts at 0. */
    private class UnitImage extends SimpleProcessImage {
        UnitImage(int unit) {
            super(unit);
            for (int i = 0; i < TABLE_SIZE; i++) {
                addRegister(new HoldingRegister(unit, i));
                addInputRegister(new SimpleInputRegister(0));
                addDigitalOut(new Coil(unit, i));
                addDigitalIn(new SimpleDigitalIn(false));
            }
        }
    }

    /** Holding register that reports writes from the program; {@link #load} sets it silently. */
    private class HoldingRegister extends SimpleRegister {
        private final int _unit;
        private final int _address;
        /** false while the super constructor sets the initial 0 */
        private final boolean _built;

        HoldingRegister(int unit, int address) {
            super(0);
            _unit = unit;
            _address = address;
            _built = true;
        }

        void load(int value) {
            super.setValue(value);
        }

        @Override
        public synchronized void setValue(int value) {
            super.setValue(value);
            if (_built) {
                written(_unit, "hr", _address, getValue());
            }
        }

        @Override
        public synchronized void setValue(short value) {
            super.setValue(value);
            written(_unit, "hr", _address, getValue());
        }

        @Override
        public synchronized void setValue(byte[] bytes) {
            super.setValue(bytes);
            written(_unit, "hr", _address, getValue());
        }
    }

    /** Coil that reports writes from the program; {@link #load} sets it silently. */
    private class Coil extends SimpleDigitalOut {
        private final int _unit;
        private final int _address;

        Coil(int unit, int address) {
            _unit = unit;
            _address = address;
        }

        void load(boolean value) {
            super.set(value);
        }

        @Override
        public void set(boolean value) {
            super.set(value);
            written(_unit, "coil", _address, value ? 1 : 0);
        }
    }
}
