/*
 * Base class for RTSP method handlers: each concrete handler supplies the abstract handle method,
 * and shared helpers fill in the general response headers. handleGeneralHeaders copies the
 * request's CSeq into the response and always adds a Date header built by getDate. Cache-Control
 * is parsed only for SETUP requests and selects no action. Connection, Date and Via in the request
 * are checked but change nothing.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.handlers.IRTSPMethodHandler;
import com.veldano.rtsp.header.RTSPGeneralHeader;
import com.veldano.rtsp.header.cache.RTSPCacheRequestDirective;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RTSPMethodHandler implements IRTSPMethodHandler {

	/**
	 * Created through getClass(), so log output carries the concrete subclass name rather than
	 * this base class.
	 */
	public Logger log = LoggerFactory.getLogger(this.getClass());

	protected MultiThreadedApplicationAdapter application;
	
	@Override
	public abstract RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage request);

	/**
	 * Default for the overload that takes an application adapter and MINA session; it returns null
	 * unless a subclass overrides it.
	 */
	public RTSPMessage handle(RTSPMessage request, MultiThreadedApplicationAdapter app, IoSession session) {
		return null;
	}

	protected void handleRequestHeaders(RTSPMessage response, RTSPMessage request) {
	}

	/**
	 * Parameters are request then response, the reverse of handleRequestHeaders, so callers must
	 * watch the order.
	 */
	public void handleGeneralHeaders(RTSPMessage request, RTSPMessage response) {
		Map<String, Object> headers = request.getHeaders();
		// Enum.valueOf throws IllegalArgumentException unless the Cache-Control value exactly
		// matches a directive constant name; any other value is skipped so that CSeq and Date
		// are still added.
		if (headers.containsKey(RTSPGeneralHeader.CACHE_CONTROL.toString()) && request.getRequestLine().getMethod() == RTSPMethod.SETUP) {
			String cacheControl = (String) headers.get(RTSPGeneralHeader.CACHE_CONTROL.toString());
			try {
				RTSPCacheRequestDirective cache = RTSPCacheRequestDirective.valueOf(cacheControl);
				switch (cache) {
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
				log.debug("Cache-Control value is not a directive constant name: {}", cacheControl);
			}
		} 
		if (headers.containsKey(RTSPGeneralHeader.CONNECTION.toString())) {
			
		}
		// The CSeq value object is echoed unchanged, which lets the client pair this response with
		// its request; without a request CSeq none is added.
		if (headers.containsKey(RTSPGeneralHeader.CSEQ.toString())) {
			//add the cseq number to the response
			response.addHeader(RTSPGeneralHeader.CSEQ.toString(), headers.get(RTSPGeneralHeader.CSEQ.toString()));
		}
		// Added on every response, whether or not the request carried its own Date.
		String dateHeader = getDate();
		response.addHeader(RTSPGeneralHeader.DATE.toString(), dateHeader);
		if (headers.containsKey(RTSPGeneralHeader.DATE.toString())) {
			
		}
		if (headers.containsKey(RTSPGeneralHeader.VIA.toString())) {
			
		}		
	}
	
	
	/**
	 * Builds the value for the Date header from the current calendar time.
	 */
	public String getDate() {
		// Built with the default time zone and locale, so the fields below are in that zone.
		Calendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		StringBuffer result = new StringBuffer();
		//three letter day of week
		switch (dayOfWeek) {
			case Calendar.SUNDAY:
				result.append("Sun");
				break;
			case Calendar.MONDAY:
				result.append("Mon");
				break;
			case Calendar.TUESDAY:
				result.append("Tue");
				break;
			case Calendar.WEDNESDAY:
				result.append("Wed");
				break;
			case Calendar.THURSDAY:
				result.append("Thu");
				break;
			case Calendar.FRIDAY:
				result.append("Fri");
				break;
			case Calendar.SATURDAY:
				result.append("Sat");
				break;
		}
		result.append(", ");
		// MONTH is zero-based (JANUARY is 0), so the Calendar constants are matched instead of
		// indexing a name table by number.
		switch (month) {
			case Calendar.JANUARY:
				result.append("Jan");
				break;
			case Calendar.FEBRUARY:
				result.append("Feb");
				break;
			case Calendar.MARCH:
				result.append("Mar");
				break;
			case Calendar.APRIL:
				result.append("Apr");
				break;
			case Calendar.MAY:
				result.append("May");
				break;
			case Calendar.JUNE:
				result.append("Jun");
				break;
			case Calendar.JULY:
				result.append("Jul");
				break;
			case Calendar.AUGUST:
				result.append("Aug");
				break;
			case Calendar.SEPTEMBER:
				result.append("Sep");
				break;
			case Calendar.OCTOBER:
				result.append("Oct");
				break;
			case Calendar.NOVEMBER:
				result.append("Nov");
				break;
			case Calendar.DECEMBER:
				result.append("Dec");
				break;
		}
		// Numbers are appended as plain integers with no zero padding; hours 9, minutes 5 and
		// seconds 7 give "9:5:7".
		result.append(" " + dayOfMonth + " " + year + " " + hours + ":" + minutes + ":" + seconds + " GMT");
		return result.toString();
	}
}
