package org.pelviria.roastingintelligence.util.modbus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.wimpi.modbus.io.ModbusUDPTransport;
import net.wimpi.modbus.net.UDPTerminal;

/**
 * The master end of a Modbus UDP exchange: a datagram socket bound to a local address and port that
 * sends requests to one remote device and receives its answers. jamod 1.2 has a class of this name
 * that is not public, so the generic UDP source uses this one.
 */
public class UDPMasterTerminal implements UDPTerminal {
    private InetAddress _localAddress;
    private int _localPort;
    private InetAddress _remoteAddress;
    private int _remotePort;
    private int _timeout;
    private DatagramSocket _socket;
    private ModbusUDPTransport _transport;

    @Override
    public InetAddress getLocalAddress() {
        return _localAddress;
    }

    public void setLocalAddress(final InetAddress localAddress) {
        _localAddress = localAddress;
    }

    @Override
    public int getLocalPort() {
        return _localPort;
    }

    public void setLocalPort(final int localPort) {
        _localPort = localPort;
    }

    public void setRemoteAddress(final InetAddress remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public void setRemotePort(final int remotePort) {
        _remotePort = remotePort;
    }

    public void setTimeout(final int timeout) {
        _timeout = timeout;
    }

    @Override
    public synchronized boolean isActive() {
        return _socket != null;
    }

    @Override
    public synchronized void activate() throws Exception {
        if (_socket == null) {
            _socket = new DatagramSocket(_localPort, _localAddress);
            _socket.setSoTimeout(_timeout);
            _transport = new ModbusUDPTransport(this);
        }
    }

    @Override
    public synchronized void deactivate() {
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
    }

    @Override
    public ModbusUDPTransport getModbusTransport() {
        return _transport;
    }

    @Override
    public void sendMessage(final byte[] message) throws Exception {
        _socket.send(new DatagramPacket(message, message.length, _remoteAddress, _remotePort));
    }

    @Override
    public byte[] receiveMessage() throws Exception {
        // A Modbus UDP frame is at most 256 bytes; the transport reads the frame from the start.
        final byte[] buffer = new byte[256];
        _socket.receive(new DatagramPacket(buffer, buffer.length));
        return buffer;
    }
}
