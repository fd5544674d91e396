/*
 * Finds the first port in an inclusive range that a ServerSocket can bind to, closes that probe
 * socket, and returns the port number; the no-argument form takes its range from Constants.
 */
package de.norrivia.authenticator.wts;

import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.token.exceptions.NoFreePortException;
import de.norrivia.authenticator.updater.UpdateOsMatcher;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortChecker {
	private static final Logger logger = LoggerFactory.getLogger(UpdateOsMatcher.class);

	public int getfreePort() throws IOException, NoFreePortException {
		return getfreePort(Constants.getWTS_PORT_FROM(), Constants.getWTS_PORT_TO());
	}

	public int getfreePort(int from, int to) throws IOException, NoFreePortException {
		ServerSocket serverSocket = null;
		// Zero means no port has been bound yet; the finally block returns only a nonzero value,
		// otherwise the exception below is thrown.
		int new_port = 0;
		try {
			for (int i = from; i <= to; i++) {
				logger.debug("WTS: Prüfe Port "+i);
				try {
					// A failed bind throws IOException, which is caught so the loop goes on to the
					// next port.
					serverSocket = new ServerSocket(i);
					new_port = i;
					break;
				} catch (IOException ex) {
					logger.debug("WTS: Port nicht verfügbar");
				}
			}
		} finally {
			if (serverSocket != null) {
				serverSocket.close();
				if(serverSocket.isBound())
				{
					serverSocket.close();
					logger.debug("Socket was still open -> close again");
				}
			}
			if (new_port != 0) {
				return new_port;
			}
		}
		throw new NoFreePortException(String.format("Keine freien Ports zwischen %d und %d", from, to));
	}
}
