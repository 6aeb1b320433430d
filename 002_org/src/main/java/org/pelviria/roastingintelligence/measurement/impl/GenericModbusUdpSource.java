/*
 * Modbus reader that sends its requests over UDP through a single UDPMasterTerminal. The
 * constructor picks as its local address an interface address on the same subnet as the remote
 * device, and falls back to InetAddress.getLocalHost() otherwise. open activates the terminal and
 * close deactivates it, and both notify status listeners. Every transaction wraps the same
 * terminal.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import net.wimpi.modbus.io.ModbusUDPTransaction;
import org.pelviria.roastingintelligence.util.modbus.UDPMasterTerminal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.NetworkUtil;

/**
 * Generic Modbus-UDP source.
 */
public class GenericModbusUdpSource extends GenericModbusSource {
  private static final Log _log = LogFactory.getLog(GenericModbusUdpSource.class);

  private final UDPMasterTerminal _terminal;

  public GenericModbusUdpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
    super(factory, targets, bigEndian);
    InetAddress localAddress = InetAddress.getLocalHost();

    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
          // A zero prefix length would mask every address to the same value and match any device,
          // so such interfaces are skipped.
          if (ifaceAddress.getNetworkPrefixLength() == 0) {
            continue;
          }

          // Both the interface address and the device address are masked with the interface's
          // prefix length; equal results mean they share that subnet, for example two addresses
          // with identical first three bytes under a /24.
          byte[] ifaceSubnetMask = NetworkUtil.getSubnetMask(ifaceAddress.getAddress().getAddress(), ifaceAddress.getNetworkPrefixLength());
          byte[] subnetMask = NetworkUtil.getSubnetMask(ipAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());
          if (Arrays.equals(ifaceSubnetMask, subnetMask)) {
            localAddress = ifaceAddress.getAddress();
            // This break leaves only the inner loop, so a matching address on a later interface
            // replaces this one.
            break;
          }
        }
      }
    } catch (Exception ex) {
      // If scanning the interfaces fails, the address chosen so far is kept, which is
      // getLocalHost() unless an earlier match was found.
      _log.error("Error determining local address", ex);
    }

    _log.info("Using local address " + localAddress);

    _terminal = new UDPMasterTerminal();
    _terminal.setLocalAddress(localAddress);
    // Local port 5000 is fixed, and the timeout is 300.
    _terminal.setLocalPort(5000);
    _terminal.setRemoteAddress(ipAddress);
    _terminal.setRemotePort(port);
    _terminal.setTimeout(300);
  }

  @Override
  public void open() {
    try {
      _terminal.activate();
      // Listeners are notified only after activation succeeds; a failure is only logged, and
      // isReady() stays false.
      fireStatusChanged();
    } catch (Exception ex) {
      _log.error("Error opening Modbus connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _terminal.isActive();
  }

  @Override
  public void close() throws IOException {
    _terminal.deactivate();
    fireStatusChanged();
  }

  @Override
  protected ModbusUDPTransaction createModbusTransaction() {
    return new ModbusUDPTransaction(_terminal);
  }
}
