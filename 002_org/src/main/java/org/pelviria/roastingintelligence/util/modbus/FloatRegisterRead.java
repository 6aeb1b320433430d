/*
 * Reads one 32-bit IEEE float from two consecutive input registers of Modbus unit 1 over a serial
 * line, high word first. The request is built once and reused on every execute. The
 * SerialConnection overload wraps the connection in a new transaction and returns the float
 * widened to double.
 */
package org.pelviria.roastingintelligence.util.modbus;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.net.SerialConnection;

public class FloatRegisterRead {
    private final ReadInputRegistersRequest request;

    public FloatRegisterRead(int startRegister) {
        request = new ReadInputRegistersRequest(startRegister, 2);
        request.setUnitID(1);
        request.setHeadless();
    }

    public float execute(ModbusSerialTransaction transaction) throws ModbusException {
        transaction.setRequest(request);
        transaction.execute();

        ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

        // Combine the two 16-bit registers into the bit pattern of a float
        int higher = response.getRegisterValue(0);
        int lower = response.getRegisterValue(1);
        // For example, registers 0x4148 and 0x0000 give bits 0x41480000, which is 12.5f.
        int bits = (higher << 16) | lower;

        return Float.intBitsToFloat(bits);
    }

    public double execute(SerialConnection connection) throws ModbusException {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
        return execute(transaction);
    }

    public ReadInputRegistersRequest getRequest() {
        return request;
    }
}
