package wan.util.barclock;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * One-shot NTP query whose result is delivered through the handler, on that handler's thread.
 */
class NtpTimeThread extends Thread {
	
	Handler handler;
	int timeout;
	String host;
	
	NtpTimeThread(Handler handler, int timeout, String host) {
		this.handler = handler;
		this.timeout = timeout;
		this.host = host;
	}

	/*
	 * queryNtpTime()
	 */
	public void queryNtpTime() {
		NTPUDPClient client = new NTPUDPClient();
		try {
			// Time out if a response takes longer than the given timeout
			client.setDefaultTimeout(timeout);
			
			InetAddress inetAddress = InetAddress.getByName(host);
			TimeInfo timeInfo = client.getTime(inetAddress);
			// The server's transmit time is used with no correction for network delay.
			TimeStamp timeStamp = timeInfo.getMessage().getTransmitTimeStamp();
			
			Date date = new Date(timeStamp.getTime());

			// what 0: request succeeded
			handler.sendMessage(Message.obtain(handler, 0, date));
			
		} catch (Exception e) {
			// what 1: request failed
			handler.sendMessage(Message.obtain(handler, 1));
		} finally {
			// getTime opens the socket; it is closed whether the query succeeds or throws.
			client.close();
		}
	}
	
	@Override
	public void run() {
		queryNtpTime();
	}
}
