package org.pelviria.roastingintelligence.util;

/**
 * How a value is stored in Modbus registers: its width (one 16-bit or two registers) and its
 * encoding (IEEE float, integer, or integer with a fixed number of decimals).
 */
public enum Storage {
    FLOAT(2, -1),
    INTEGER(2, 0),
    INTEGER_16(1, 0),
    DECIMAL1(2, 1),
    DECIMAL1_16(1, 1),
    DECIMAL2(2, 2),
    DECIMAL2_16(1, 2),
    DECIMAL3(2, 3);

    private final int _registerCount;

    /** Number of decimals, or -1 for a float. */
    private final int _decimals;

    Storage(int registerCount, int decimals) {
        _registerCount = registerCount;
        _decimals = decimals;
    }

    public int getRegisterCount() {
        return _registerCount;
    }

    /**
     * Joins the register values into the stored bits. A 16-bit value is sign-extended. For two
     * registers, bigEndian puts the high word first; otherwise the low word comes first.
     */
    public int extract(int[] registers, boolean bigEndian) {
        if (_registerCount == 1) {
            return (short) registers[0];
        }
        final int high = bigEndian ? registers[0] : registers[1];
        final int low = bigEndian ? registers[1] : registers[0];
        return (high << 16) | (low & 0xFFFF);
    }

    /**
     * Reads the stored bits as a number, e.g. 1234 in DECIMAL1 gives 123.4.
     */
    public double decode(int value) {
        if (_decimals < 0) {
            return Float.intBitsToFloat(value);
        }
        return value / Math.pow(10, _decimals);
    }
}
