/*
 * Stand-in for a Siemens S7 PLC (not a real PLC and no PLC vendor's code). It stands in for the
 * roasting machines that the S7 sources (AbstractSiemensS7Source and its subclasses) read through
 * moka7's S7Client: it answers the ISO-on-TCP connection (TPKT/COTP), the S7 communication setup
 * and read-var/write-var requests on data blocks (DB), merkers (MK), inputs (PE) and outputs (PA).
 * It listens on 127.0.0.1 only and serves the values that the run gives it on the command line or
 * in a values file that it reads again whenever the file changes. Writes land in its memory, so a
 * later read returns them. Only the JDK is used.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main class: {@code S7StandIn [--port N] [--values FILE] [ENTRY...]}, port 102 by default.
 * <p>
 * An ENTRY (one per line in the values file, {@code #} starts a comment) is
 * {@code AREA.OFFSET:TYPE=VALUE}: AREA is {@code DB<n>}, {@code MK}, {@code PE} or {@code PA},
 * OFFSET the byte offset ({@code OFFSET.BIT} for type bool), TYPE one of real (4-byte float), word
 * (unsigned 16 bit), int (signed 16 bit), dword, dint, byte, bool. Example: {@code DB92.0:real=185.5}.
 * <p>
 * Every area holds 65536 bytes of zeros until written. A data block exists only once an entry
 * names it; reading any other data block answers "object does not exist", as a PLC does. The
 * values file is applied first, then the command line; a changed file is applied whole again,
 * over what clients wrote to the same addresses.
 */
public class S7StandIn {
    private static final int AREA_SIZE = 65536;
    private static final int MAX_PDU = 480;

    private static final int AREA_PE = 0x81;
    private static final int AREA_PA = 0x82;
    private static final int AREA_MK = 0x83;
    private static final int AREA_DB = 0x84;

    private static final int FUNC_READ = 0x04;
    private static final int FUNC_WRITE = 0x05;
    private static final int FUNC_SETUP = 0xF0;

    private static final int RC_OK = 0xFF;
    private static final int RC_ADDRESS_OUT_OF_RANGE = 0x05;
    private static final int RC_DATA_TYPE_NOT_SUPPORTED = 0x06;
    private static final int RC_OBJECT_DOES_NOT_EXIST = 0x0A;

    private static final Pattern ENTRY = Pattern.compile(
            "(?i)(DB(\\d+)|MK|PE|PA)\\.(\\d+)(?:\\.([0-7]))?:(real|word|int|dword|dint|byte|bool)=(\\S+)");

    /** area key (DB92, MK, PE, PA) -> memory */
    private final Map<String, byte[]> _areas = new HashMap<>();
    private final DeviceValues _valuesFile;

    public S7StandIn(DeviceValues valuesFile) {
        _valuesFile = valuesFile;
        _areas.put("MK", new byte[AREA_SIZE]);
        _areas.put("PE", new byte[AREA_SIZE]);
        _areas.put("PA", new byte[AREA_SIZE]);
    }

    public static void main(String[] args) throws IOException {
        int port = 102;
        File valuesFile = null;
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--values".equals(args[i]) && i + 1 < args.length) {
                valuesFile = new File(args[++i]);
            } else if (args[i].startsWith("--")) {
                System.err.println("Usage: S7StandIn [--port N] [--values FILE] [AREA.OFFSET:TYPE=VALUE...]");
                System.exit(2);
            } else {
                entries.add(args[i]);
            }
        }

        S7StandIn standIn = new S7StandIn(new DeviceValues(valuesFile, List.of()));
        standIn.applyValuesFile();
        for (String entry : entries) {
            standIn.apply(entry);
        }
        standIn.serve(port);
    }

    public void serve(int port) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("S7 stand-in listening on 127.0.0.1:" + serverSocket.getLocalPort());
            while (true) {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> handleConnection(socket), "s7-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Applies the values file again if it changed since the last look. Memory not named in the
     * file, and so what clients wrote there, stays as it is.
     */
    synchronized void reloadValuesFile() throws IOException {
        if (_valuesFile.refresh()) {
            applyValuesFile();
        }
    }

    private synchronized void applyValuesFile() {
        _valuesFile.current().forEach((address, value) -> apply(address + "=" + value));
    }

    synchronized void apply(String entry) {
        Matcher matcher = ENTRY.matcher(entry.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid entry (expected AREA.OFFSET:TYPE=VALUE): " + entry);
        }
        String key = matcher.group(2) != null ? "DB" + Integer.parseInt(matcher.group(2))
                : matcher.group(1).toUpperCase(Locale.ROOT);
        byte[] memory = _areas.computeIfAbsent(key, k -> new byte[AREA_SIZE]);
        int offset = Integer.parseInt(matcher.group(3));
        String type = matcher.group(5).toLowerCase(Locale.ROOT);
        String value = matcher.group(6);
        ByteBuffer buffer = ByteBuffer.wrap(memory);
        switch (type) {
            case "real":
                buffer.putFloat(offset, Float.parseFloat(value));
                break;
            case "word":
            case "int":
                buffer.putShort(offset, (short) Integer.parseInt(value));
                break;
            case "dword":
            case "dint":
                buffer.putInt(offset, (int) Long.parseLong(value));
                break;
            case "byte":
                buffer.put(offset, (byte) Integer.parseInt(value));
                break;
            case "bool":
                int bit = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;
                boolean set = "1".equals(value) || "true".equalsIgnoreCase(value);
                memory[offset] = (byte) (set ? memory[offset] | (1 << bit) : memory[offset] & ~(1 << bit));
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    private void handleConnection(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("Connection from " + peer);
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                if (header[0] != 3 || length < 7) {
                    System.out.println("Not a TPKT packet from " + peer + ", closing");
                    return;
                }
                byte[] packet = Arrays.copyOf(header, length);
                in.readFully(packet, 4, length - 4);

                int cotpType = packet[5] & 0xF0;
                if (cotpType == 0xE0) {
                    out.write(connectionConfirm(packet));
                } else if (cotpType == 0xF0) {
                    reloadValuesFile();
                    byte[] reply = handleS7(packet, 5 + (packet[4] & 0xFF));
                    if (reply != null) {
                        out.write(reply);
                    }
                } else {
                    System.out.println("Unsupported COTP packet type " + Integer.toHexString(cotpType) + " from " + peer);
                    return;
                }
                out.flush();
            }
        } catch (EOFException ex) {
            // the client closed the connection
        } catch (IOException ex) {
            System.out.println("Connection from " + peer + " failed: " + ex.getMessage());
        }
        System.out.println("Connection from " + peer + " closed");
    }

    /** The connection confirm repeats the request's parameters (TSAPs, TPDU size). */
    private static byte[] connectionConfirm(byte[] request) {
        byte[] reply = request.clone();
        reply[5] = (byte) 0xD0;
        // destination reference = the caller's source reference, then our own reference
        reply[6] = request[8];
        reply[7] = request[9];
        reply[8] = 0x00;
        reply[9] = 0x01;
        return reply;
    }

    /** Answers one S7 job, or returns null for anything that is not a job. */
    private byte[] handleS7(byte[] packet, int start) {
        if (packet.length < start + 10 || (packet[start] & 0xFF) != 0x32 || packet[start + 1] != 1) {
            return null;
        }
        int pduRef = getWord(packet, start + 4);
        int paramLength = getWord(packet, start + 6);
        int dataLength = getWord(packet, start + 8);
        int paramStart = start + 10;
        int dataStart = paramStart + paramLength;
        int function = packet[paramStart] & 0xFF;

        switch (function) {
            case FUNC_SETUP: {
                byte[] param = Arrays.copyOfRange(packet, paramStart, paramStart + 8);
                int requested = getWord(packet, paramStart + 6);
                int pdu = Math.min(requested, MAX_PDU);
                param[6] = (byte) (pdu >> 8);
                param[7] = (byte) pdu;
                return ackData(pduRef, 0, param, new byte[0]);
            }
            case FUNC_READ:
                return read(packet, paramStart, pduRef);
            case FUNC_WRITE:
                return write(packet, paramStart, dataStart, dataStart + dataLength, pduRef);
            default:
                System.out.println("Unsupported S7 function " + Integer.toHexString(function));
                // error class 0x81 (application relationship), code 0x04 (context not supported)
                return ackData(pduRef, 0x8104, new byte[0], new byte[0]);
        }
    }

    private synchronized byte[] read(byte[] packet, int paramStart, int pduRef) {
        int count = packet[paramStart + 1] & 0xFF;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            Item item = new Item(packet, paramStart + 2 + i * 12);
            int code = item.check();
            if (code != RC_OK) {
                data.write(code);
                data.write(0);
                data.write(0);
                data.write(0);
            } else {
                byte[] values = new byte[item.byteCount()];
                if (item.transportSize == 1) {
                    values[0] = (byte) ((item.memory()[item.byteAddress()] >> item.bitAddress()) & 1);
                } else {
                    System.arraycopy(item.memory(), item.byteAddress(), values, 0, values.length);
                }
                data.write(RC_OK);
                // bit data is given as 1 bit (0x03), everything else as bits (0x04)
                int length = item.transportSize == 1 ? 1 : values.length * 8;
                data.write(item.transportSize == 1 ? 0x03 : 0x04);
                data.write(length >> 8);
                data.write(length);
                data.write(values, 0, values.length);
                if (values.length % 2 == 1 && i < count - 1) {
                    data.write(0);
                }
            }
        }
        return ackData(pduRef, 0, new byte[] {(byte) FUNC_READ, (byte) count}, data.toByteArray());
    }

    private synchronized byte[] write(byte[] packet, int paramStart, int dataStart, int dataEnd, int pduRef) {
        int count = packet[paramStart + 1] & 0xFF;
        byte[] codes = new byte[count];
        int position = dataStart;
        for (int i = 0; i < count; i++) {
            Item item = new Item(packet, paramStart + 2 + i * 12);
            int dataTransportSize = packet[position + 1] & 0xFF;
            int length = getWord(packet, position + 2);
            // 0x03, 0x04 and 0x05 give the length in bits, the others in bytes
            int bytes = dataTransportSize >= 3 && dataTransportSize <= 5 ? (length + 7) / 8 : length;
            int valueStart = position + 4;
            position = valueStart + bytes + (bytes % 2 == 1 && i < count - 1 ? 1 : 0);
            if (valueStart + bytes > dataEnd) {
                codes[i] = (byte) RC_DATA_TYPE_NOT_SUPPORTED;
                continue;
            }
            int code = item.check();
            if (code == RC_OK) {
                byte[] memory = item.memory();
                if (item.transportSize == 1) {
                    int mask = 1 << item.bitAddress();
                    int address = item.byteAddress();
                    memory[address] = (byte) ((packet[valueStart] & 1) != 0 ? memory[address] | mask : memory[address] & ~mask);
                } else {
                    System.arraycopy(packet, valueStart, memory, item.byteAddress(), Math.min(bytes, item.byteCount()));
                }
                System.out.println("Write " + item + ": " + hex(packet, valueStart, Math.min(bytes, 32)) + (bytes > 32 ? "..." : ""));
            }
            codes[i] = (byte) code;
        }
        return ackData(pduRef, 0, new byte[] {(byte) FUNC_WRITE, (byte) count}, codes);
    }

    /** TPKT + COTP data + S7 ack-data header, then parameters and data. */
    private static byte[] ackData(int pduRef, int error, byte[] param, byte[] data) {
        int length = 4 + 3 + 12 + param.length + data.length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put((byte) 3).put((byte) 0).putShort((short) length);
        buffer.put((byte) 2).put((byte) 0xF0).put((byte) 0x80);
        buffer.put((byte) 0x32).put((byte) 3).putShort((short) 0).putShort((short) pduRef);
        buffer.putShort((short) param.length).putShort((short) data.length).putShort((short) error);
        buffer.put(param).put(data);
        return buffer.array();
    }

    private static int getWord(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
    }

    private static String hex(byte[] buffer, int start, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < start + length && i < buffer.length; i++) {
            text.append(String.format("%02x", buffer[i] & 0xFF));
        }
        return text.toString();
    }

    /** One address item (variable specification) of a read or write request. */
    private class Item {
        final int transportSize;
        final int count;
        final int db;
        final int area;
        final int address;

        Item(byte[] packet, int offset) {
            transportSize = packet[offset + 3] & 0xFF;
            count = getWord(packet, offset + 4);
            db = getWord(packet, offset + 6);
            area = packet[offset + 8] & 0xFF;
            address = ((packet[offset + 9] & 0xFF) << 16) | ((packet[offset + 10] & 0xFF) << 8) | (packet[offset + 11] & 0xFF);
        }

        String key() {
            switch (area) {
                case AREA_DB:
                    return "DB" + db;
                case AREA_MK:
                    return "MK";
                case AREA_PE:
                    return "PE";
                case AREA_PA:
                    return "PA";
                default:
                    return null;
            }
        }

        byte[] memory() {
            return _areas.get(key());
        }

        int byteAddress() {
            return address >> 3;
        }

        int bitAddress() {
            return address & 7;
        }

        int byteCount() {
            switch (transportSize) {
                case 1: // bit
                case 2: // byte
                case 3: // char
                    return count;
                case 4: // word
                case 5: // int
                    return count * 2;
                case 6: // dword
                case 7: // dint
                case 8: // real
                    return count * 4;
                default:
                    return -1;
            }
        }

        int check() {
            if (key() == null || byteCount() < 0) {
                return RC_DATA_TYPE_NOT_SUPPORTED;
            }
            if (memory() == null) {
                return RC_OBJECT_DOES_NOT_EXIST;
            }
            if (byteAddress() + byteCount() > AREA_SIZE) {
                return RC_ADDRESS_OUT_OF_RANGE;
            }
            return RC_OK;
        }

        @Override
        public String toString() {
            return key() + "." + byteAddress() + (transportSize == 1 ? "." + bitAddress() : "") + " (" + byteCount() + " bytes)";
        }
    }
}
