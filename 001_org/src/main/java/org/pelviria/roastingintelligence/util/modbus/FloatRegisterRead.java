/*
 * Reads one 32-bit float from two consecutive Modbus input registers of unit 1 over a serial line,
 * with the high word first. The request is built once in the constructor and reused by every
 * execute call, which wraps it in a new or given transaction.
 */
package org.pelviria.roastingintelligence.util.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;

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
		int higher = response.getRegisterValue(0);
		int lower = response.getRegisterValue(1);
		// The two 16-bit words are rebuilt into raw float bits: for example, 0x4148 and 0x0000
		// give 0x41480000, which is 12.5f.
		int bits = (higher << 16) | lower;
		return Float.intBitsToFloat(bits);
	}

	public double execute(SerialConnection connection) throws ModbusException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
		// Uses a single retry, and the float result is widened to double.
		transaction.setRetries(1);
		return execute(transaction);
	}

	public ReadInputRegistersRequest getRequest() {
		return request;
	}

}
