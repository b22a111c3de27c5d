package com.veldano.rtsp;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;

/**
 * Runs once when the MINA session closes and tells the handler, so per-connection cleanup happens
 * a single time.
 */
class ConnectionCloseListener implements IoFutureListener<CloseFuture> {
	
	final RTSPMinaConnection connection;

    ConnectionCloseListener(RTSPMinaConnection conn) {
		this.connection = conn;
	}

	/**
	*
	* Handle session close
	*
	* @param future Close future object
	*/
	public void handleClose(CloseFuture future) {
		if (future.isClosed()) {
	        RTSPMinaConnection.log.info("Connection is closed: {}", connection.getSessionId());
	        if (RTSPMinaConnection.log.isTraceEnabled()) {
	            // removeAttribute runs only when trace logging is on, so the session attribute is
	            // cleared in that case only.
	            RTSPMinaConnection.log.trace("Session id - local: {} session: {}", connection.getSessionId(), (String) connection.ioSession.removeAttribute("rtmp.sessionid"));
	        }
			//clean up the connection
			RTSPMinaConnection conn = (RTSPMinaConnection) connection.ioSession.getAttribute("rtsp.connection");
			// The handler is told only while the session still holds the connection attribute; if
			// it is absent, no closed event fires.
			if (conn != null) {

				// fire-off closed event
				connection.getHandler().connectionClosed(conn);

			}
        } else {
        	RTSPMinaConnection.log.debug("Connection is not yet closed");
        }
        // once we handled the close future, we remove our listener
        future.removeListener(this);
	}

	/** {@inheritDoc} */
    public void operationComplete(CloseFuture future) {
        handleClose(future);
    }

}
