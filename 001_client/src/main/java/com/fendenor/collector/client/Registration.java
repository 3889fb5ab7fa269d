package com.fendenor.collector.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * <pre>
 * Use this class to register your mbeans.
 * The registration process occurs asynchronously.
 * The MBean is registered in the platform MBean server, and a background thread
 * sends the Collector server the RMI urls which the server can use to communicate back with your JAVA application.
 * In case of failure to connect, it retries to connect to the server again later.
 * </pre>
 * <pre>
 * Example of use:
 * ---------------------------------
 *
 * private Registration registrar = null;
 * private ObjectName mbn;
 * private MyImplementClass myClassInstance;
 *
 * void start() {
 *     myClassInstance = new MyImplementClass();
 *     registrar = new Registration("collector.example", 8090, rmiPort);
 *     mbn = registrar.Register(myClassInstance, "DomainName", "ServiceName", "MyMBeanName");
 *     ...
 * }
 *
 * void stop() {
 *     registrar.Unregister(mbn);
 *     ...
 * }
 * </pre>
 */
public class Registration extends Thread implements NotificationListener {

    private Logger logger = Logger.getLogger("RUNTIME");

    private final String _MBeanContainerIP;
    private final int _MBeanContainerPort;

    private volatile boolean STOPPED = false;
    private final int RMIPort;
    private String _LocalIPAddress = null;
    private MBeanServer _mbs = null;
    private String _LocalDomain = null;
    private boolean _bStarted = false;
    private CopyOnWriteArrayList<String> alMBeans = new CopyOnWriteArrayList<String>();
    private volatile CopyOnWriteArrayList<String> alMBeansToRegister = new CopyOnWriteArrayList<String>();
    private boolean NetworkAvailable = true;


    /**
     * Constructor with no parameters that would use system properties instead
     * for remote collector configuration.
     */
    public Registration() {
        // we could get collector parameters from system properties
        String sHost = System.getProperty("com.fendenor.collector.host");
        String sPort = System.getProperty("com.fendenor.collector.port");

        // first fallback, if properties are not set
        if((sHost == null) || (sPort == null)) {
            // try to get them from environment
            String sHostPort = System.getenv("T24_COLLECTOR");
            if(sHostPort != null) {
                // nPos > 0 requires a non-empty host before the colon. A value without a colon
                // leaves host and port unset, which leads to the exception below.
                int nPos = sHostPort.indexOf(":");
                if(nPos > 0) {
                    sHost = sHostPort.substring(0, nPos);
                    sPort = sHostPort.substring(nPos + 1);
                }
            }
        }

        // final failure to retrieve remote collector parameters
        if((sHost == null) || (sPort == null)) {
            throw new RuntimeException("System property 'com.fendenor.collector.host & port' or env var $T24_COLLECTOR must be specified ");
        }

        _MBeanContainerIP = sHost;
        // Throws NumberFormatException if the port text is not an integer.
        _MBeanContainerPort = Integer.parseInt(sPort);

        // -1 makes startRmiRegistry pick a free port.
        RMIPort = -1;
    }

    public Registration(int nRmiPort) {
        // we could get collector parameters from system properties
        String sHost = System.getProperty("com.fendenor.collector.host");
        String sPort = System.getProperty("com.fendenor.collector.port");

        // first fallback, if properties are not set
        if((sHost == null) || (sPort == null)) {
            // try to get them from environment
            String sHostPort = System.getenv("T24_COLLECTOR");
            if(sHostPort != null) {
                int nPos = sHostPort.indexOf(":");
                if(nPos > 0) {
                    sHost = sHostPort.substring(0, nPos);
                    sPort = sHostPort.substring(nPos + 1);
                }
            }
        }

        // final failure to retrieve remote collector parameters
        if((sHost == null) || (sPort == null)) {
            throw new RuntimeException("System property 'com.fendenor.collector.host & port' must be specified");
        }

        _MBeanContainerIP = sHost;
        _MBeanContainerPort = Integer.parseInt(sPort);

        RMIPort = nRmiPort;
    }

    /**
     * Prevent buggy usage with non allowed parameters
     *
     * @param sName String MBean name specified in
     * @return String MBean name adjusted to use in Mbean Framework
     * @throws RuntimeException
     */
    private String verifyName(String sName)
            throws RuntimeException {
        String sCkWord;

        if (sName == null || sName.length() == 0) {
            return null;
        }

        // Check host
        sCkWord = "Host=";
        if (sName.indexOf(sCkWord) > 0) {
            throw new RuntimeException("'" + sCkWord.replace("=", "") + "' attribute cannot be specified in Name.");
        }

        // Check domain
        sCkWord = "Domain=";
        if (sName.indexOf(sCkWord) > 0) {
            throw new RuntimeException("'" + sCkWord.replace("=", "") + "' attribute cannot be specified in Name.");
        }

        sCkWord = "Service=";
        if (sName.indexOf(sCkWord) > 0) {
            throw new RuntimeException("'" + sCkWord.replace("=", "") + "' attribute cannot be specified in Name.");
        }

        // Slashes become backslashes. The name ends up inside the announced JMX URL, where '/' is
        // a path separator.
        sName = sName.replace("/", "\\");

        return sName;
    }

    private static int numberOfThread=0;

    private static Object t24CollectorRegistrationLock = new Object();
    private static  JMXConnectorServer _cs=null;
    private  int _JMXServerPort=-1;
    private boolean _bCounted = false;

    /**
     * Registers an MBean object in the platform MBean server and queues it
     * for announcement to the collector.
     *
     * Usage:
     * Registration registrar = null;
     * private ObjectName mbn;
     * mbn = registrar.Register(o, "Tracing", "MyService", "MyName");
     * ...
     * registrar.Unregister(mbn);
     *
     * @param o the MBean object to register
     * @param DomainName Domain Name object hosted in collector
     * @param ServiceName the service name to use to classify the MBean
     * @param MBeanName attribute list separated by comma (", ") Attribute=Value, Attribute=Value, ...
     *
     * @return ObjectName mbean object name to be used only in unregister method, or null if it could not be registered
     */
    public ObjectName Register(Object o, String DomainName, final String ServiceName, String MBeanName) {

        if (DomainName == null || DomainName.length() == 0) {
            throw new RuntimeException("DomainName cannot be null.");
        }

        if (ServiceName == null || ServiceName.length() == 0) {
            throw new RuntimeException("ServiceName cannot be null.");
        }

        // ':' separates the domain from the key properties in an ObjectName, so it is removed from
        // both parts.
        MBeanName = MBeanName.replace(":", "");
        DomainName = DomainName.replace(":", "");

        MBeanName = verifyName(MBeanName);

        if (MBeanName == null) {
            // The Service key always comes first in the key property list.
            MBeanName = "Service=" + ServiceName;
        } else {
            MBeanName = "Service=" + ServiceName + ", " + MBeanName;
        }

        ObjectName ret = registerMBean(o, DomainName, MBeanName);
        if (ret != null) {
            alMBeans.add(ret.toString());
            alMBeansToRegister.add(ret.toString());

            // A Thread can be started only once, so the background sender starts on the first
            // successful registration only.
            if (!_bStarted) {
                _bStarted = true;

                // A daemon thread does not keep the JVM alive.
                setDaemon(true);
                start();
            }
        }

        return ret;
    }

    public Registration(String MBeanContainerIP, int MBeanContainerPort, int nRmiPort) {
        _MBeanContainerIP = MBeanContainerIP;
        _MBeanContainerPort = MBeanContainerPort;

        RMIPort = nRmiPort;
    }

    public Registration(String MBeanContainerIP, int MBeanContainerPort) {
        _MBeanContainerIP = MBeanContainerIP;
        _MBeanContainerPort = MBeanContainerPort;

        RMIPort = -1;
    }

    private void checkIfStopped()
            throws RuntimeException {
        if (STOPPED) {
            throw new RuntimeException("Cannot register twice on the same registration object.");
        }
    }


    private Socket ConnectToServer() {
        try {
            // Connect and remember the local address used for the connection
            Socket so = new Socket(_MBeanContainerIP, _MBeanContainerPort);
            // The local address string looks like "/a.b.c.d:54321". The leading slash and the
            // ":port" part are stripped to leave the bare address used in announced URLs.
            String ipAddrStr = so.getLocalSocketAddress().toString();
            int nPos = ipAddrStr.indexOf(':');
            if (nPos > 0) {
                if(ipAddrStr.charAt(0) == '/') {
                    ipAddrStr = ipAddrStr.substring(1, nPos);
                }
                else {
                    ipAddrStr = ipAddrStr.substring(0, nPos);
                }
            }
            _LocalIPAddress = ipAddrStr;
            return so;
        } catch (Exception ex) {
            return null;
        }
    }

    private ObjectName registerMBean(Object mBean, String sDomainName, String sMBeanName) {

        _mbs = ManagementFactory.getPlatformMBeanServer();
        _LocalDomain = _mbs.getDefaultDomain();
        // Falls back to a fixed domain when the server reports none, so announced URLs always have
        // a domain part.
        if(_LocalDomain == null)
            _LocalDomain = "DefaultDomain";

        String mbeanObjectNameStr = sDomainName + ":" + sMBeanName;
        ObjectName mbeanObjectName = null;
        try {
            mbeanObjectName = new ObjectName(mbeanObjectNameStr);
            // If the name is malformed or registration fails, the method returns null and the
            // caller queues nothing.
            _mbs.registerMBean(mBean, mbeanObjectName);
        } catch (Exception e) {
            e.printStackTrace();
            mbeanObjectName = null;
        }


        return mbeanObjectName;
    }

    /**
     * The run method of the Thread.
     *
     */
    public void run() {

        _bStarted = true;

        // The registry port is published as a system property. Later Registration instances in the
        // same JVM then reuse it instead of starting another registry.
        String sTmpPort = System.getProperty("com.fendenor.mbean.rmi.port");
        if(null == sTmpPort) {
            this._JMXServerPort = this.startRmiRegistry();
            System.setProperty("com.fendenor.mbean.rmi.port", String.valueOf(_JMXServerPort));
        }
        else
          _JMXServerPort = Integer.parseInt(sTmpPort);

        if(_JMXServerPort==-1)
            System.out.println("Failed to start RMI server.");
        String url = null;

        Socket tcpSocket = null;

        // Wait here until the collector is reachable or the instance is stopped, retrying every 10
        // seconds.
        while ((!STOPPED) && (tcpSocket == null)) {
            tcpSocket = ConnectToServer();
            if (tcpSocket == null) {
                // Sleep for 10 seconds
                try {
                    sleep(10 * 1000);
                } catch (InterruptedException e) {
                }
            }
        }

        while (!STOPPED) {
            while (tcpSocket == null) {
                tcpSocket = ConnectToServer();

                if (tcpSocket == null) {
                    // Sleep for 10 seconds
                    try {
                        sleep(10 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            try {
                // Iterate over a copy of the pending list. Each entry is removed only after its
                // URL has been written, so a failure partway through leaves the unsent entries
                // queued.
                CopyOnWriteArrayList<String> tmpAl = (CopyOnWriteArrayList<String>) alMBeansToRegister
                        .clone();
                for (String mBean : tmpAl) {
                    createJMXConnectorServer();

                    url = "service:jmx:rmi:///jndi/rmi://" + _LocalIPAddress + ":" + _JMXServerPort+ "/" + _LocalDomain +":"+ mBean;

                    sendUrl(tcpSocket, url);

                    alMBeansToRegister.remove(mBean);
                }

                // Each batch uses its own connection. Shutting down output signals end of stream
                // to the collector before the socket is closed.
                tcpSocket.shutdownOutput();
                tcpSocket.close();
                tcpSocket = null;

                // Check every 5 seconds for newly queued MBeans or for a stop request.
                while (!STOPPED && alMBeansToRegister.size() == 0) {

                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    tcpSocket.close();
                } catch (IOException e) {
                }
                tcpSocket = null;
                // On any send failure, queue every MBean still registered again, so the next
                // connection announces the full set, not just what was left.
                alMBeansToRegister = (CopyOnWriteArrayList<String>) alMBeans.clone();
            }
        }
    }


    private void createJMXConnectorServer() {
        try{
            // The static lock guards the JVM-wide counter and the single shared connector server.
            // _bCounted makes sure each instance is counted at most once.
            synchronized (t24CollectorRegistrationLock) {
                if (!_bCounted) {
                    _bCounted = true;
                    numberOfThread++;
                }
                // When this property is set, no connector server is created here.
                if (System.getProperty("com.fendenor.mbean.rmi.connector.url") == null) {
                    if(_cs==null) {
                        String MBeanServerUrl = "service:jmx:rmi:///jndi/rmi://" + _LocalIPAddress + ":" + _JMXServerPort+ "/" + _LocalDomain;
                        // Create an RMI connector server
                        JMXServiceURL urlJMX = new JMXServiceURL(MBeanServerUrl);
                        _cs = JMXConnectorServerFactory.newJMXConnectorServer(urlJMX, null, _mbs);
                        // Add listener
                        _cs.addNotificationListener(this, null, null);
                        _cs.start();
                        logger.info("Start a JMXConnector server : " + MBeanServerUrl);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void destroyJMXConnectorServer() {
        synchronized (t24CollectorRegistrationLock) {
            if (_bCounted) {
                _bCounted = false;
                numberOfThread--;
            }
            try{
                // Stop the shared connector only once the last counted instance has released it.
                if(_cs!=null && numberOfThread==0){
                    try{
                        _cs.removeNotificationListener(this);
                    }catch (ListenerNotFoundException ex){
                        logger.debug("No Listener register");
                    }
                    logger.info("Stopping JMXConnector server : "+_cs.getAddress().toString());
                    _cs.stop();
                    _cs=null;
                    System.clearProperty("com.fendenor.mbean.rmi.connector.url");
                }
            }catch (Exception e) {
                logger.error("Error stop T24Collector JMXConnector.", e);
            }
        }
    }

    private void sendUrl(Socket socket, String sUrl) throws Exception {

        // One-second read timeout on the socket; only writes happen here.
        socket.setSoTimeout(1000);

        BufferedWriter os = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        if (socket == null || os == null) {
            return;
        }

        // The collector receives newline-terminated URLs, one per line.
        os.write(sUrl + "\n");
        os.flush();

    }

    public void handleNotification(Notification notification, Object handback) {
        if(notification.getMessage().indexOf("closed")>0){
            // A connector notification whose message contains "closed" after its first character
            // queues every registered MBean again for announcement to the collector.
            alMBeansToRegister = (CopyOnWriteArrayList<String>) alMBeans.clone();
        }
    }

    public void Unregister(ObjectName mbeanObjectName) {

        // Skip when the network is flagged as unavailable
        if (!NetworkAvailable)
            return;

        try {
            alMBeans.remove(mbeanObjectName.toString());

            //Close JMXConnector server if all MBeans has been unregister
            if (alMBeans.size() == 0) {
                // The connector is released when the last MBean is removed, before the MBean
                // itself is unregistered from the server.
                destroyJMXConnectorServer();
            }

            alMBeansToRegister.remove(mbeanObjectName.toString());

            if (_mbs != null)
                _mbs.unregisterMBean(mbeanObjectName);

            // Ends the run loop. Because a Thread cannot be restarted, this instance cannot
            // announce again after this.
            if (alMBeans.size() == 0)
                STOPPED = true;

        }catch (Exception e) {
            // Failures during unregistration are ignored
        }
    }

    /**
     * Start the RMI Registry dynamically.
     */
    private int startRmiRegistry() {
        int nPort = this.RMIPort;
        if(nPort <= 0) {
            // Binding port 0 asks the OS for any free port. The probe socket is closed before the
            // registry binds it.
            nPort = findFreePort();
        }

        // Start RMI Registry here, or reuse an existing one on that port
        if(nPort > 0) {
            try {
                // If creation fails, for example because a registry already exists on that port in
                // this JVM, fall back to a local stub for that port.
                LocateRegistry.createRegistry(nPort);
            }catch(Exception ex)
            {
                try{
                    LocateRegistry.getRegistry(nPort);
                }catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
        else {
            System.out.println("Failed to find a new free port on this machine.");
        }
        return nPort;
    }

    private static int findFreePort() {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS choose. -1 is returned when no socket could be opened.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return -1;
    }
}
