/*
 * Writes one 32-bit float into two consecutive Modbus holding registers of unit 1 over a serial
 * line, high word first. This matches the layout FloatRegisterRead decodes. The request is fixed
 * at construction, so each instance always writes the same value.
 */
package org.pelviria.roastingintelligence.util.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class FloatRegisterWrite {

	private final WriteMultipleRegistersRequest request;

	public FloatRegisterWrite(int startRegister, float value) {
		int bitsAsInt = Float.floatToIntBits(value);
		// Splits the float's bits into two halves: for 12.5f (0x41480000), the high half is 0x4148
		// and the low half is 0x0000.
		int hiWord = bitsAsInt >> 16;
		int loWord = bitsAsInt & 0xFFFF;

		SimpleRegister[] registers = new SimpleRegister[] { new SimpleRegister(hiWord), new SimpleRegister(loWord) };
		request = new WriteMultipleRegistersRequest(startRegister, registers);
		request.setUnitID(1);
		request.setHeadless();
	}

	public void execute(ModbusSerialTransaction transaction) throws ModbusException {
		transaction.setRequest(request);
		transaction.execute();
	}

	public void execute(SerialConnection connection) throws ModbusException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
		// Uses three retries, where a read uses one.
		transaction.setRetries(3);
		execute(transaction);
	}

	public WriteMultipleRegistersRequest getRequest() {
		return request;
	}

}
