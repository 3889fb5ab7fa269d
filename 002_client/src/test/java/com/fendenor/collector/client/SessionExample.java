package com.fendenor.collector.client;

import javax.management.ObjectName;

/**
 * Example, not a test: registers two TAFJ sessions with the collector named by
 * T24_COLLECTOR=host:port, keeps them registered for 10 s, finds one session's PID from its
 * port number, logs another off by its id, then unregisters both.
 */
public class SessionExample {

	/**
	 * Standard MBean naming: User and LoggedOn become attributes the collector prints, and logoff
	 * becomes an operation.
	 */
	public interface SessionMBean {
		String getUser();

		boolean isLoggedOn();

		void logoff();

		long jbcPORTNUM();

		int jbcPID();
	}

	public static class Session implements SessionMBean {
		private final String user;
		private final long portNum;
		private final int pid;
		private boolean loggedOn = true;

		public Session(String user, long portNum, int pid) {
			this.user = user;
			this.portNum = portNum;
			this.pid = pid;
		}

		public String getUser() {
			return user;
		}

		public boolean isLoggedOn() {
			return loggedOn;
		}

		public void logoff() {
			loggedOn = false;
			System.out.println("Session of " + user + " logged off");
		}

		public long jbcPORTNUM() {
			return portNum;
		}

		public int jbcPID() {
			return pid;
		}
	}

	public static void main(String[] args) throws Exception {
		Registration registrar = new Registration();
		// The Id values, 280470 and 280471, are what logoffSessionFromSessionID looks sessions up
		// by.
		ObjectName first = registrar.register(new Session("INPUTTER", 1001, 4711), "TAFJ", "Sessions", "Type=JIMMBean 327730, Id=280470");
		ObjectName second = registrar.register(new Session("AUTHORISER", 1002, 4712), "TAFJ", "Sessions", "Type=JIMMBean 327731, Id=280471");
		System.out.println("Registered " + first + " and " + second + "; the collector has 10 s to read them");
		Thread.sleep(10 * 1000);
		// Expected to print 4712, the PID of the AUTHORISER session.
		System.out.println("PID of the session on port 1002: " + registrar.getPIDfromPortNUM(1002));
		// Reaches the INPUTTER session, whose logoff prints a line before this result, true, is
		// printed.
		System.out.println("Logoff of session 280470: " + registrar.logoffSessionFromSessionID(280470));
		registrar.unregister(first);
		registrar.unregister(second);
		System.out.println("Unregistered both sessions");
	}
}
