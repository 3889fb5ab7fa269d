/*
 * Registers management beans in the platform MBean server under a caller-chosen domain with a
 * "Service=" key, then a daemon background thread announces each one to a remote collector by
 * writing a JMX RMI service URL, one per line, over a TCP socket. The thread picks an RMI registry
 * port, connects, and lazily starts one JMX connector server per JVM; that server, the count of
 * instances using it and the lock guarding both are static and shared across instances. Two lists
 * drive the announcements: every registered name, and the names still to be sent. Send failures
 * and connector "closed" notifications refill the second list from the first so everything is
 * re-sent. Unregistering the last bean stops the connector, once no other counted instance
 * remains, and ends the thread. Separate helpers query the TAFJ domain to log off sessions and to
 * map between port numbers and pids by invoking bean operations.
 */
package com.fendenor.collector.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Runs as its own thread for announcing, and listens for notifications from the shared connector
 * server.
 */
public class Registration extends Thread implements
		NotificationListener {

	private Logger logger = Logger.getLogger("RUNTIME");

	private final String _MBeanContainerIP;
	private final int _MBeanContainerPort;
	/**
	 * Set by unregister once no beans remain; volatile so the background loops in run see the
	 * change.
	 */
	private volatile boolean STOPPED = false;
	/**
	 * A value of -1 or below lets startRmiRegistry pick a free port instead.
	 */
	private final int RMIPort;

	/**
	 * Filled by ConnectToServer from the socket's local address, so run can only build URLs after
	 * a successful connection.
	 */
	private String _LocalIPAddress = null;
	private MBeanServer _mbs = null;
	private String _LocalDomain = null;
	/**
	 * Set before start() so later registrations on this instance do not start the thread a second
	 * time.
	 */
	private boolean _bStarted = false;
	/**
	 * Every name registered through register and not yet unregistered; it is the source used to
	 * refill the pending list.
	 */
	private CopyOnWriteArrayList<String> alMBeans = new CopyOnWriteArrayList<String>();
	/**
	 * Names not yet sent to the collector; volatile because run and handleNotification replace the
	 * whole list from different threads.
	 */
	private volatile CopyOnWriteArrayList<String> alMBeansToRegister = new CopyOnWriteArrayList<String>();
	private boolean NetworkAvailable = true;
	private static JMXConnectorServer _cs = null;
	/**
	 * Counts instances that have reached createJMXConnectorServer; the shared connector is stopped
	 * only when this returns to zero.
	 */
	private static int numberOfThread = 0;
	private static Object t24CollectorRegistrationLock = new Object();
	private int _JMXServerPort = -1;
	/**
	 * Keeps each instance counted at most once in numberOfThread.
	 */
	private boolean _bCounted = false;

	public Registration(String mbeanContainerIP, int mbeanContainerPort) {
		this._MBeanContainerIP = mbeanContainerIP;
		this._MBeanContainerPort = mbeanContainerPort;
		this.RMIPort = -1;
	}

	public Registration(String mbeanContainerIP, int mbeanContainerPort,
			int rmiPort) {
		this._MBeanContainerIP = mbeanContainerIP;
		this._MBeanContainerPort = mbeanContainerPort;
		this.RMIPort = rmiPort;
	}

	/**
	 * Reads host and port from system properties; if either is missing, both are taken from
	 * $T24_COLLECTOR split at its first colon, so "collector1:9000" gives host "collector1" and
	 * port "9000". No colon, or a leading colon, leaves them null and the constructor throws; a
	 * non-numeric port fails in Integer.parseInt.
	 */
	public Registration() {
		String mbeanContainerIP = System
				.getProperty("com.fendenor.collector.host");
		String mbeanContainerPort = System
				.getProperty("com.fendenor.collector.port");

		if (mbeanContainerIP == null || mbeanContainerPort == null) {
			String t24CollectorAddr = System.getenv("T24_COLLECTOR");

			if (t24CollectorAddr != null) {
				int index = t24CollectorAddr.indexOf(":");

				if (index > 0) {
					mbeanContainerIP = t24CollectorAddr.substring(0, index);
					mbeanContainerPort = t24CollectorAddr.substring(index+1);
				}
			}
		}

		if ((mbeanContainerIP == null) || (mbeanContainerPort == null)) {
			throw new RuntimeException(
					"System property 'com.fendenor.collector.host & port' or env var $T24_COLLECTOR must be specified ");
		}

		this._MBeanContainerIP = mbeanContainerIP;
		this._MBeanContainerPort = Integer.parseInt(mbeanContainerPort);
		this.RMIPort = -1;
	}

	/**
	 * Resolves the collector address as the no-argument constructor does, but fixes the local RMI
	 * registry port.
	 */
	public Registration(int localRMIPort) {
		String mbeanContainerIP = System
				.getProperty("com.fendenor.collector.host");
		String mbeanContainerPort = System
				.getProperty("com.fendenor.collector.port");

		if (mbeanContainerIP == null || mbeanContainerPort == null) {
			String t24CollectorAddr = System.getenv("T24_COLLECTOR");

			if (t24CollectorAddr != null) {
				int index = t24CollectorAddr.indexOf(":");

				if (index > 0) {
					mbeanContainerIP = t24CollectorAddr.substring(0, index);
					mbeanContainerPort = t24CollectorAddr.substring(index+1);
				}
			}
		}

		if ((mbeanContainerIP == null) || (mbeanContainerPort == null)) {
			throw new RuntimeException(
					"System property 'com.fendenor.collector.host & port' must be specified");
		}

		this._MBeanContainerIP = mbeanContainerIP;
		this._MBeanContainerPort = Integer.parseInt(mbeanContainerPort);
		this.RMIPort = localRMIPort;
	}

	/**
	 * Returns null for a null or empty name, rejects Host=, Domain= or Service= keys found after
	 * the first character, and turns each '/' into a backslash.
	 */
	private String verifyName(String name) throws RuntimeException {
		if ((name == null) || (name.length() == 0))
			return null;

		if (name.indexOf("Host=") > 0)
			throw new RuntimeException(
					"'Host' attribute cannot be specified in Name.");

		if (name.indexOf("Domain=") > 0)
			throw new RuntimeException(
					"'Domain' attribute cannot be specified in Name.");

		if (name.indexOf("Service=") > 0)
			throw new RuntimeException(
					"'Service' attribute cannot be specified in Name.");

		return name.replace("/", "\\");
	}

	/**
	 * Domain and service must be non-empty; name must not be null, because it is searched before
	 * verifyName's null check.
	 */
	public ObjectName register(Object mbean, String domainName,
			String serviceName, String name) {

		if ((domainName == null) || (domainName.length() == 0)) {
			throw new RuntimeException("DomainName cannot be null.");
		}

		if ((serviceName == null) || (serviceName.length() == 0)) {
			throw new RuntimeException("ServiceName cannot be null.");
		}

		// Trim the MBean type before ", Id=" to its first word
		// Example:
		// JIMMBean 327730, Id=280470 to JIMMBean, Id=280470
		int index = name.indexOf(", Id=");
		String mbeanType = null;
		String idPart = null;
		// index > 0, so a name starting with ", Id=" keeps its whole text.
		if (index > 0) {
			mbeanType = name.substring(0, index);
			idPart = name.substring(index, name.length());
		
			int spaceIndex = mbeanType.indexOf(' ');
			if (spaceIndex > -1) {
				mbeanType = mbeanType.substring(0, spaceIndex);
			}
			name = mbeanType + idPart;
		}

		// ObjectName uses ':' to split the domain from the keys, so colons are stripped from both
		// parts; "a:b" becomes "ab".
		name = name.replace(":", "");
		domainName = domainName.replace(":", "");

		String realName = verifyName(name);
		String objectName = "";

		// For domain "D", service "S" and name "Type=Job, Id=7" the full name is "D:Service=S,
		// Type=Job, Id=7"; an empty name gives "D:Service=S".
		if (realName == null) {
			objectName = "Service=" + serviceName;
		} else {
			objectName = "Service=" + serviceName + ", " + realName;
		}

		ObjectName objName = registerMBean(mbean, domainName, objectName);

		// registerMBean returns null on failure, so only beans that registered are tracked and
		// announced.
		if (objName != null) {
			alMBeans.add(objName.toString());
			alMBeansToRegister.add(objName.toString());

			// Daemon, so the announcing thread does not keep the JVM alive.
			if (!_bStarted) {
				_bStarted = true;
				setDaemon(true);
				start();
			}
		}

		return objName;
	}

	private Socket ConnectToServer() {
		Socket socket = null;
		try {
			socket = new Socket(_MBeanContainerIP, _MBeanContainerPort);
			String ipAddress = socket.getLocalSocketAddress().toString();
			int index = ipAddress.indexOf(':');

			if (index > 0) {
				if (ipAddress.charAt(0) == '/') {
					ipAddress = ipAddress.substring(1, index);
				} else {
					ipAddress = ipAddress.substring(0, index);
				}
			}

			_LocalIPAddress = ipAddress;

			return socket;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Also caches the MBean server and its default domain, which run and createJMXConnectorServer
	 * use later. Returns null when the name is malformed or registration throws, for example on a
	 * duplicate name.
	 */
	private ObjectName registerMBean(Object mbean, String domainName,
			String objectName) {
		_mbs = ManagementFactory.getPlatformMBeanServer();
		_LocalDomain = _mbs.getDefaultDomain();
		if (_LocalDomain == null)
			_LocalDomain = "DefaultDomain";

		String name = domainName + ":" + objectName;
		ObjectName mbeanName = null;
		try {
			mbeanName = new ObjectName(name);
			_mbs.registerMBean(mbean, mbeanName);
		} catch (Exception e) {
			e.printStackTrace();
			mbeanName = null;
		}

		return mbeanName;
	}

	/**
	 * When the port property is absent, starts a registry and publishes its port in the property
	 * so later instances in this JVM reuse it.
	 */
	public void run() {
		_bStarted = true;

		String port = System.getProperty("com.fendenor.mbean.rmi.port");

		if (port == null) {
			_JMXServerPort = startRmiRegistry();
			System.setProperty("com.fendenor.mbean.rmi.port", String
					.valueOf(_JMXServerPort));
		} else {
			_JMXServerPort = Integer.parseInt(port);
		}

		// A port of -1 is only reported; the thread goes on.
		if (_JMXServerPort == -1) {
			System.out.println("Failed to start RMI server.");
		}

		Socket socket = null;

		// Retries every 10 seconds until the collector accepts or the instance is stopped.
		while (!STOPPED && (socket == null)) {
			socket = ConnectToServer();

			if (socket == null) {
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException ex) {
				}
			}
		}

		while (!STOPPED) {
			while (socket == null) {
				socket = ConnectToServer();

				if (socket == null) {
					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException ex) {
					}
				}
			}

			try {
				// Iterates a snapshot, because the pending list may be replaced meanwhile by
				// handleNotification or by the catch block below.
				CopyOnWriteArrayList<String> alClone = (CopyOnWriteArrayList<String>) alMBeansToRegister
						.clone();

				for (String mbeanName : alClone) {
					// Runs after connecting because it needs _LocalIPAddress; the server itself is
					// created at most once per JVM.
					createJMXConnectorServer();

					String url = "service:jmx:rmi:///jndi/rmi://"
							+ _LocalIPAddress + ":" + _JMXServerPort
							+ "/" + _LocalDomain + ":" + mbeanName;

					sendUrl(socket, url);

					// Removed only after a successful send; if sendUrl throws, the name stays
					// pending.
					alMBeansToRegister.remove(mbeanName);
				}

				// Each batch uses its own connection; shutting down output marks the end of the
				// batch for the collector.
				socket.shutdownOutput();
				socket.close();
				socket = null;

				// Polls every 5 seconds until register adds new pending names or the instance
				// stops.
				while (!STOPPED && (alMBeansToRegister.size() == 0)) {
					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException ex) {
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
				// After any failure the whole registered list becomes pending again, so every name
				// is re-sent on the next connection.
				alMBeansToRegister = (CopyOnWriteArrayList<String>) alMBeans.clone();
			}
		}
	}
	
	/**
	 * Counts this instance once, then creates the shared connector only if no connector URL
	 * property is set and none exists yet. Its URL is the announced URL without the bean name, and
	 * this instance becomes its listener. Errors are printed and swallowed.
	 */
	private void createJMXConnectorServer() {
		try {
			synchronized (t24CollectorRegistrationLock) {
				if (!_bCounted) {
					_bCounted = true;
					numberOfThread++;
				}
				String url = System.getProperty("com.fendenor.mbean.rmi.connector.url");
				if (url != null) {
					// a connector URL is already configured
				}else if (_cs == null) {
					url = "service:jmx:rmi:///jndi/rmi://" + _LocalIPAddress + ":" + _JMXServerPort + "/" + _LocalDomain;
					
					_cs = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, _mbs);
					_cs.addNotificationListener(this, null, null);
					_cs.start();
					
					logger.info("Start a JMXConnector server : " + url);
				}else {
					// connector server already running
				}
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uncounts this instance and stops the shared connector only when no counted instance remains,
	 * then clears the connector URL property.
	 */
	private void destroyJMXConnectorServer() {
		synchronized (t24CollectorRegistrationLock) {
			try {
				if (_bCounted) {
					_bCounted = false;
					numberOfThread--;
				}
				if (_cs != null && numberOfThread == 0) {
					try {
						_cs.removeNotificationListener(this);
					}catch (ListenerNotFoundException e) {
						//not existed.
						logger.debug("No Listener register");
					}
					if (_cs.getAddress() != null) {
						logger.info("Stopping JMXConnector server : " + _cs.getAddress().toString());
					}else {
						logger.info("Stopping JMXConnector server...");
					}
					_cs.stop();
					_cs = null;

					
					System.clearProperty("com.fendenor.mbean.rmi.connector.url");
				}
			} catch (Exception e) {
				logger.error("Error stop T24Collector JMXConnector.", e);
			}
		}
	}
	
	/**
	 * Writes one URL line and flushes. The one-second timeout applies to reads only, and the
	 * writer is left open so the socket stays usable.
	 */
	private void sendUrl(Socket sock, String url) throws Exception{
		if (sock != null) {
			sock.setSoTimeout(1000);
			BufferedWriter bwriter = new BufferedWriter(
					new OutputStreamWriter(sock.getOutputStream()));
			if (bwriter != null) {
				bwriter.write(url + "\n");
				bwriter.flush();
			}
		}	
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Any connector notification whose message contains "closed" after its first character
		// marks every registered name for re-sending.
		if (notification.getMessage().indexOf("closed") > 0) {
			alMBeansToRegister = (CopyOnWriteArrayList<String>)alMBeans.clone();
		}		
	}
	
	/**
	 * Removes the name from both lists and from the MBean server. Removing the last name stops the
	 * shared connector when no other instance is counted, and ends run. Exceptions are swallowed.
	 */
	public void unregister(ObjectName mbeanName){
		if (!NetworkAvailable)
			return;

		try
		{
			alMBeans.remove(mbeanName.toString());
			if (alMBeans.size() == 0) {
				destroyJMXConnectorServer();
			}
			alMBeansToRegister.remove(mbeanName.toString());
			if (_mbs != null)
				_mbs.unregisterMBean(mbeanName);
			if (alMBeans.size() == 0)
				STOPPED = true;
		}catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Uses the configured port or a free one. If creating a registry throws, it looks one up on
	 * the same port instead. The port is returned whether or not a registry was obtained, and is
	 * -1 only when no free port was found.
	 */
	private int startRmiRegistry() {
		int port = RMIPort;
		
		if (port <= 0) {
			port = findFreePort();
		}
		
		if (port > 0) {
			try {
				LocateRegistry.createRegistry(port);
			} catch (Exception ex) {
				try {
					LocateRegistry.getRegistry(port);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}else {
			System.out.println("Failed to find a new free port on this machine.");
		}
		
		return port;
	}
	
	/**
	 * Binding port 0 makes the OS choose a free port; the socket is closed before the number is
	 * returned, and -1 means binding failed.
	 */
	private static int findFreePort() {
		ServerSocket socket = null;
		
		try {
			socket = new ServerSocket(0);
			return socket.getLocalPort();
		} catch (IOException e) {
			
		}finally {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					//do nothing.
				}
			}
		}
		
		return -1;
	}
	
	public boolean logoffSessionFromSessionID(int sessionID) {
		if (logger.isInfoEnabled()) {
			logger.info("Logoff requested for session with uid:" + sessionID);
		}

		if (_mbs == null) {
			_mbs = ManagementFactory.getPlatformMBeanServer();
		}

		try {
			// Matches TAFJ names whose Id key equals the session id, with any other keys; id 42
			// gives "TAFJ:*, Id=42".
			ObjectName logoffName = new ObjectName("TAFJ:*, Id=" + sessionID);
			Set<ObjectName> logoffMbeans = _mbs.queryNames(logoffName, null);
			Iterator<ObjectName> itr = logoffMbeans.iterator();
			while (itr.hasNext()) {
				ObjectName name = itr.next();
				// Only the first match is logged off before returning true.
				_mbs.invoke(name, "logoff", null, null);
				
				if (logger.isInfoEnabled()) {
					logger.info("Logoff success session with sessionID:" + sessionID);
				}
				return true;
			}
		} catch (InstanceNotFoundException e) {
			logger.error(e);
		} catch (ReflectionException e) {
			logger.error(e);
		} catch (MalformedObjectNameException e) {
			logger.error(e);
		} catch (MBeanException e) {
			logger.error(e);
		}
		if (logger.isInfoEnabled()) {
			logger.info("Failed to logoff session with UID:" + sessionID);
		}
		return false;
	}
	
	/**
	 * Reads each TAFJ bean's port by invoking its jbcPORTNUM operation and logs off the first bean
	 * whose value equals portNum; a null result never matches.
	 */
	public boolean logoffSessionFromPortNum(long portNum) {
		if (logger.isInfoEnabled()) {
			logger.info("Logoff requested for session with PortNum:" + portNum);
		}

		if (_mbs == null) {
			_mbs = ManagementFactory.getPlatformMBeanServer();
		}

		try {
			ObjectName logoffName = new ObjectName("TAFJ:*");
			Set<ObjectName> logoffMbeans = _mbs.queryNames(logoffName, null);
			Iterator<ObjectName> itr = logoffMbeans.iterator();
			while (itr.hasNext()) {
				ObjectName name = itr.next();
				Long mbeanPortNum = (Long) _mbs.invoke(name, "jbcPORTNUM", null, null);
				if (Long.valueOf(portNum).equals(mbeanPortNum)) {
					_mbs.invoke(name, "logoff", null, null);
					if (logger.isInfoEnabled()) {
						logger.info("Logoff success session with PortNum:" + portNum);
					}
					return true;
				}
			}
		} catch (InstanceNotFoundException e) {
			logger.error(e);
		} catch (ReflectionException e) {
			logger.error(e);
		} catch (MalformedObjectNameException e) {
			logger.error(e);
		} catch (MBeanException e) {
			logger.error(e);
		}
		if (logger.isInfoEnabled()) {
			logger.info("Failed to logoff session with pid:" + portNum);
		}
		return false;
	}
	
	/**
	 * Returns the jbcPID of the first TAFJ bean whose jbcPORTNUM equals portNum, or 0 when none
	 * matches or a listed JMX exception occurs.
	 */
	public int getPIDfromPortNUM(long portNum) {
		if (_mbs == null) {
			_mbs = ManagementFactory.getPlatformMBeanServer();
		}

		try {
			ObjectName info = new ObjectName("TAFJ:*");
			Set<ObjectName> sessionMbeans = _mbs.queryNames(info, null);
			Iterator<ObjectName> itr = sessionMbeans.iterator();
			while (itr.hasNext()) {
				ObjectName name = itr.next();
				Long mbeanPortNum = (Long) _mbs.invoke(name, "jbcPORTNUM", null, null);
				if (Long.valueOf(portNum).equals(mbeanPortNum)) {
					return (Integer) _mbs.invoke(name, "jbcPID", null, null);
				}
			}
		} catch (InstanceNotFoundException e) {
			logger.error(e);
		} catch (ReflectionException e) {
			logger.error(e);
		} catch (MalformedObjectNameException e) {
			logger.error(e);
		} catch (MBeanException e) {
			logger.error(e);
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("Failed to get session with PortNUmber:" + portNum);
		}
		
		return 0;
	}

	/**
	 * Returns the jbcPORTNUM of the first TAFJ bean whose jbcPID equals pid, or 0 when none
	 * matches or a listed JMX exception occurs.
	 */
	public long getPortNUMfromPID(int pid) {
		if (_mbs == null) {
			_mbs = ManagementFactory.getPlatformMBeanServer();
		}

		try {
			ObjectName info = new ObjectName("TAFJ:*");
			Set<ObjectName> sessionMbeans = _mbs.queryNames(info, null);
			Iterator<ObjectName> itr = sessionMbeans.iterator();
			while (itr.hasNext()) {
				ObjectName name = itr.next();
				int mbeanPid = (Integer) _mbs.invoke(name, "jbcPID", null, null);
				if (pid == mbeanPid) {
					return (Long) _mbs.invoke(name, "jbcPORTNUM", null, null);
				}
			}
		} catch (InstanceNotFoundException e) {
			logger.error(e);
		} catch (ReflectionException e) {
			logger.error(e);
		} catch (MalformedObjectNameException e) {
			logger.error(e);
		} catch (MBeanException e) {
			logger.error(e);
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("Failed to get session with pid:" + pid);
		}
		
		return 0;
	}	
		
}
