/*
 * Main class of the device stand-ins (not real devices): Modbus TCP/UDP/RTU roasting machines and
 * PLCs on 127.0.0.1 or on a serial line, and the serial thermometers, for running the program's
 * measurement sources on a machine without the roasters. Does not depend on the program's classes.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;

/**
 * {@code DeviceStandIn MODE --port PORT [--values FILE] [key=value ...] [options]}, MODE one of
 * modbus-tcp, modbus-udp (PORT a number), modbus-rtu, amprobe, center301, santoker, colortrack
 * (PORT a serial device path). Modbus options: --unit N (repeatable, the first is the default for
 * entries without a unit; default 0 on TCP/UDP, 1 on RTU), --writes FILE, and on RTU --baud N,
 * --stopbits N, --parity N, --encoding rtu|ascii. colortrack: --interval MS (default 250).
 */
public class DeviceStandIn {
    private static final String USAGE = "Usage: DeviceStandIn modbus-tcp|modbus-udp|modbus-rtu|amprobe|center301|santoker|colortrack"
            + " --port PORT [--values FILE] [key=value ...] [--unit N]... [--writes FILE]"
            + " [--baud N] [--stopbits N] [--parity N] [--encoding rtu|ascii] [--interval MS]";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            usage();
        }
        String mode = args[0];
        String port = null;
        File valuesFile = null;
        File writesFile = null;
        Set<Integer> units = new LinkedHashSet<>();
        List<String> entries = new ArrayList<>();
        int baud = 9600;
        int stopBits = 1;
        int parity = 0;
        String encoding = "rtu";
        int interval = 250;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--") && i + 1 >= args.length) {
                usage();
            }
            switch (arg) {
                case "--port":
                    port = args[++i];
                    break;
                case "--values":
                    valuesFile = new File(args[++i]);
                    break;
                case "--writes":
                    writesFile = new File(args[++i]);
                    break;
                case "--unit":
                    units.add(Integer.parseInt(args[++i]));
                    break;
                case "--baud":
                    baud = Integer.parseInt(args[++i]);
                    break;
                case "--stopbits":
                    stopBits = Integer.parseInt(args[++i]);
                    break;
                case "--parity":
                    parity = Integer.parseInt(args[++i]);
                    break;
                case "--encoding":
                    encoding = args[++i];
                    break;
                case "--interval":
                    interval = Integer.parseInt(args[++i]);
                    break;
                default:
                    if (!arg.contains("=")) {
                        usage();
                    }
                    entries.add(arg);
            }
        }
        if (port == null) {
            usage();
        }
        DeviceValues values = new DeviceValues(valuesFile, entries);
        ModbusSlave slave;
        switch (mode) {
            case "modbus-tcp":
                slave = ModbusDevice.createTcpSlave(Integer.parseInt(port));
                break;
            case "modbus-udp":
                slave = ModbusDevice.createUdpSlave(Integer.parseInt(port));
                break;
            case "modbus-rtu":
                slave = ModbusDevice.createSerialSlave(port, baud, stopBits, parity, encoding);
                break;
            default:
                new SerialThermometer(mode, port, values, interval).run();
                return;
        }
        if (units.isEmpty()) {
            units.add(mode.equals("modbus-rtu") ? 1 : 0);
        }
        new ModbusDevice(slave, values, units, writesFile).run();
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }
}
