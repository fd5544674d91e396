/*
 * Finds a free local TCP port in an inclusive range by trying random ports without repeats and
 * testing each one by binding a server socket. It returns null once every port in the range has
 * been tried and none was free. The range is set through the constructor or the setters and must
 * be set before getNextFreePort is called.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.conf.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreePortFinder {

	private int port_from;
	private int port_to;
	private static Logger log = LoggerFactory.getLogger(Config.class);

	public FreePortFinder(int port_from, int port_to) {
		this.port_from = port_from;
		this.port_to = port_to;
	}

	public FreePortFinder() {

	}

	public int getPort_from() {
		return port_from;
	}

	public void setPort_from(int port_from) {
		this.port_from = port_from;
	}

	public int getPort_to() {
		return port_to;
	}

	public void setPort_to(int port_to) {
		this.port_to = port_to;
	}

	public boolean isLocalPortFree(int port) {
		try {
			log.debug("Port Test: Teste Port " + port);
			// A port counts as free if a server socket can be opened on it and closed again; any
			// IOException marks it as taken. Another process can still take the port after this
			// test.
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			log.debug("Port Test: Port " + port + " ist belegt");
			return false;
		}
	}

	public Integer getNextFreePort() {
		log.debug("Port Test: Prüfe Portrange " + port_from + "-" + port_to);
		Integer cur = null;
		SecureRandom random = new SecureRandom();
		List<Integer> checkedPorts = new ArrayList<Integer>();
		// Loops until a drawn port is free or the draws run out. The list of checked ports lives
		// only for this one call.
		do {
			cur = getUniqueValue(port_from, port_to, checkedPorts, random);
		} while (cur != null && !isLocalPortFree(cur));
		log.debug("Ermittelter Port: " + cur);
		return cur;
	}

	private Integer getUniqueValue(int fromInc, int toInc, List<Integer> blackList, SecureRandom random) {
		// Draws uniformly from port_from to port_to inclusive, for example 8000 to 8002 gives
		// three possible ports.
		Integer value = random.nextInt(port_to - port_from + 1) + port_from;
		if (blackList.contains(value)) {
			// check if we have checked all values
			if (blackList.size() > toInc - fromInc)
				return null;
			else
				return getUniqueValue(fromInc, toInc, blackList, random);
		} else {
			blackList.add(value);
			return value;
		}
	}
}
