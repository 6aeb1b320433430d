/*
 * Encodes a float into two 16-bit holding registers, high word first, and writes them from the
 * given start register on Modbus unit 1 over a serial line. The request is fixed in the
 * constructor, so every execute sends the same value. The SerialConnection overload makes a fresh
 * transaction per call.
 */
package org.pelviria.roastingintelligence.util.modbus;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.net.SerialConnection;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

public class FloatRegisterWrite {
    private final WriteMultipleRegistersRequest request;

    public FloatRegisterWrite(int startRegister, float value) {
        int bitsAsInt = Float.floatToIntBits(value);

        int hiWord = (bitsAsInt >> 16);
        // For 12.5f the bits are 0x41480000, so hiWord is 0x4148 and loWord is 0x0000.
        int loWord = (bitsAsInt & 0xFFFF);

        SimpleRegister[] registers = new SimpleRegister[] { new SimpleRegister(hiWord), new SimpleRegister(loWord) };

        request = new WriteMultipleRegistersRequest(startRegister, (Register[]) registers);
        request.setUnitID(1);
        request.setHeadless();
    }

    public void execute(ModbusSerialTransaction transaction) throws ModbusException {
        transaction.setRequest(request);
        transaction.execute();
    }

    public void execute(SerialConnection connection) throws ModbusException {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
        execute(transaction);
    }

    public WriteMultipleRegistersRequest getRequest() {
        return request;
    }
}
