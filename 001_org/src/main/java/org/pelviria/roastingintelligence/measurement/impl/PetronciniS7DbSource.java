/*
 * Reads roaster values from a Siemens S7 PLC by fetching one data block region in a single call
 * and decoding fields at fixed byte offsets. Connection handling and the client object come from
 * the superclass, constructed with rack slot 1. getValues copies the first 38 bytes of data block
 * 31, passes the error code to handleError, then decodes three floats and three 16-bit words into
 * a map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class PetronciniS7DbSource extends AbstractSiemensS7Source 
{
    private static final Log _log = LogFactory.getLog(PetronciniS7DbSource.class);
    
    private static final int SLOT = 1;
    
    private static final int DB = 31;
    
	private static final int BEAN_TEMPERATURE_OFFSET = 0;
	
	private static final int BURNER_TEMPERATURE_OFFSET = 4;
	
	private static final int EXHAUST_TEMPERATURE_OFFSET = 8;
	
	private static final int GAS_OFFSET = 32;
	
    private static final int AIRFLOW_OFFSET = 34;

    private static final int DRUM_SPEED_OFFSET = 36;

	/**
	 * Starts empty and is replaced as a whole by each configure call.
	 */
	private Set<String> _channelNames = Collections.emptySet();
	
	public PetronciniS7DbSource(final MeasurementSourceFactory factory, final InetAddress ipAddress) 
	{
		super(factory, ipAddress, SLOT);
	}

	@Override
	public void configure(final Collection<Channel> channels)
	{
		// Keeps the channel names in the order given, dropping duplicates.
		this._channelNames = new LinkedHashSet<String>();
		for (Channel channel : channels) 
		{
			this._channelNames.add(channel.getName());
		}
	}

	@Override
	synchronized public Map<String, Double> getValues() 
	{
		if (!this.isReady()) 
		{
			return Collections.emptyMap();
		}

		Map<String, Double> values = new HashMap<String, Double>();

		try 
		{
		    // 38 bytes reach just past the last field, the 2-byte word at offset 36.
		    byte[] buffer = new byte[38];
		    int errorCode;
		    
		    synchronized (this)
		    {
			errorCode = this._client.ReadArea(S7.S7AreaDB, DB, 0, buffer.length, buffer);
		    }
				
		    handleError(errorCode, buffer);
		    
            // GetFloatAt reads 4 bytes from the offset, so the three temperatures occupy bytes 0
            // to 11.
            float beanTemperature = S7.GetFloatAt(buffer, BEAN_TEMPERATURE_OFFSET);
            values.put("beanTemperature", (double) beanTemperature);
            
            float burnerTemperature = S7.GetFloatAt(buffer, BURNER_TEMPERATURE_OFFSET);
            values.put("burnerTemperature", (double) burnerTemperature);
            
            float exhaustTemperature = S7.GetFloatAt(buffer, EXHAUST_TEMPERATURE_OFFSET);
            values.put("exhaustTemperature", (double) exhaustTemperature);
            
            // GetWordAt reads an unsigned 16-bit value, giving 0 to 65535 for gas, airflow and
            // drum speed.
            int gas = S7.GetWordAt(buffer, GAS_OFFSET);
            values.put("gas", (double) gas);
            
            int airflow = S7.GetWordAt(buffer, AIRFLOW_OFFSET);
            values.put("airflow", (double) airflow);
            
            int drumSpeed = S7.GetWordAt(buffer, DRUM_SPEED_OFFSET);
            values.put("drumSpeed", (double) drumSpeed);
		} 
		catch (Exception ex) 
		{
		    // Values decoded before the failure stay in the map, so a partial result may be
		    // returned.
		    _log.error("Error reading from PLC DB " + DB, ex);
		}

		return values;
	}

}
