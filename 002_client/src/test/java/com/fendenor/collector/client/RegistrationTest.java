/*
 * Runs the shared registration tests through the lower-case register and unregister of
 * Registration, and adds checks for trimming object names and for finding and logging off
 * sessions. Session records whether logoff was called, so a test can tell which registered object
 * a lookup reached; lookups return 0 and logoff calls false when nothing matches.
 */
package com.fendenor.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.ObjectName;

import org.junit.Test;

public class RegistrationTest extends AbstractRegistrationTest {

	@Override
	protected ObjectName register(Registration registrar, Object mbean, String domain, String service, String name) {
		return registrar.register(mbean, domain, service, name);
	}

	@Override
	protected void unregister(Registration registrar, ObjectName name) {
		registrar.unregister(name);
	}

	/** A TAFJ session as the caller hands it to register. */
	public interface SessionMBean {
		void logoff();

		long jbcPORTNUM();

		int jbcPID();
	}

	public static class Session implements SessionMBean {
		private final long portNum;
		private final int pid;
		/**
		 * Package-visible and mutable, so the test reads it directly after each logoff call.
		 */
		boolean loggedOff = false;

		public Session(long portNum, int pid) {
			this.portNum = portNum;
			this.pid = pid;
		}

		public void logoff() {
			loggedOff = true;
		}

		public long jbcPORTNUM() {
			return portNum;
		}

		public int jbcPID() {
			return pid;
		}
	}

	@Test
	public void trimsTheTypeBeforeId() throws Exception {
		// With NO_COLLECTOR nothing is announced; only the platform MBean server is touched.
		Registration registrar = new Registration("127.0.0.1", NO_COLLECTOR);
		ObjectName name = registrar.register(new Counter(0), "Test", "Trim", "Type=JIMMBean 327730, Id=280470");
		// In the Type value the text after the space, 327730, is dropped, while Id keeps its
		// value.
		assertEquals(new ObjectName("Test:Service=Trim, Type=JIMMBean, Id=280470"), name);
		assertTrue(mbs.isRegistered(name));
		registrar.unregister(name);
	}

	@Test
	public void findsAndLogsOffSessions() throws Exception {
		Registration registrar = new Registration("127.0.0.1", NO_COLLECTOR);
		Session one = new Session(1001, 501);
		Session two = new Session(1002, 502);
		ObjectName first = registrar.register(one, "TAFJ", "Sessions", "Type=JIMMBean 1, Id=11");
		ObjectName second = registrar.register(two, "TAFJ", "Sessions", "Type=JIMMBean 2, Id=12");
		try {
			// Port 1002 belongs to session two, so PID 502; PID 501 leads back to port 1001; the
			// unknown port 1003 and PID 503 give 0.
			assertEquals(502, registrar.getPIDfromPortNUM(1002));
			assertEquals(1001, registrar.getPortNUMfromPID(501));
			assertEquals(0, registrar.getPIDfromPortNUM(1003));
			assertEquals(0, registrar.getPortNUMfromPID(503));

			// Id 13 and port 1003 match no registration, so neither session is logged off.
			assertFalse(registrar.logoffSessionFromSessionID(13));
			assertFalse(registrar.logoffSessionFromPortNum(1003));
			assertFalse(one.loggedOff || two.loggedOff);
			// Id=12 is in the second name, so only session two logs off; port 1001 then reaches
			// session one.
			assertTrue(registrar.logoffSessionFromSessionID(12));
			assertTrue(two.loggedOff && !one.loggedOff);
			assertTrue(registrar.logoffSessionFromPortNum(1001));
			assertTrue(one.loggedOff);
		} finally {
			// Unregistered even on failure, since the platform MBean server outlives each test.
			registrar.unregister(first);
			registrar.unregister(second);
		}
	}
}
