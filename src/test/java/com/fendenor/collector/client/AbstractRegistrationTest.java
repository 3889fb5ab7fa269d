package com.fendenor.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * What both parts' Registration do, run by each part's RegistrationTest through its own
 * register and unregister calls. A ServerSocket on 127.0.0.1 acts as the collector.
 */
public abstract class AbstractRegistrationTest {

    /** The registration thread polls every 5 s and retries a failed connection every 10 s. */
    protected static final int TIMEOUT = 30 * 1000;

    /** No collector listens on port 0, so a registration made with it never announces. */
    protected static final int NO_COLLECTOR = 0;

    /**
     * The tests check isRegistered here, so registrations are expected in this JVM-wide server,
     * which is shared by all tests.
     */
    protected final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private ServerSocket collector;

    protected abstract ObjectName register(Registration registrar, Object mbean, String domain, String service, String name);

    protected abstract void unregister(Registration registrar, ObjectName name);

    public interface CounterMBean {
        int getCount();
    }

    public static class Counter implements CounterMBean {
        private final int count;

        public Counter(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    @Before
    public void startCollector() throws Exception {
        // Port 0 lets the system pick a free port. The accept timeout makes a test with no
        // incoming connection fail instead of hang.
        collector = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        collector.setSoTimeout(TIMEOUT);
        // Set after binding so the chosen port is known.
        System.setProperty("com.fendenor.collector.host", "127.0.0.1");
        System.setProperty("com.fendenor.collector.port", String.valueOf(collector.getLocalPort()));
    }

    @After
    public void stopCollector() throws Exception {
        collector.close();
        System.clearProperty("com.fendenor.collector.host");
        System.clearProperty("com.fendenor.collector.port");
    }

    /** Accepts the registration's connections until it has sent the given number of URLs. */
    private Set<String> receive(int count) throws Exception {
        // A set, so a URL sent again over a later connection counts once. Connections are accepted
        // until count distinct lines have arrived.
        Set<String> urls = new HashSet<String>();
        while (urls.size() < count) {
            try (Socket socket = collector.accept()) {
                socket.setSoTimeout(TIMEOUT);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Each connection is read until the registration closes it; the read timeout ends
                // a connection left open.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    urls.add(line);
                }
            }
        }
        return urls;
    }

    @Test
    public void announcesEachMBeanAndAgainWhenTheCollectorDisconnects() throws Exception {
        Registration registrar = new Registration();
        ObjectName first = register(registrar, new Counter(1), "Test", "Announce", "Name=first");
        ObjectName second = register(registrar, new Counter(2), "Test", "Announce", "Name=second");

        Set<String> urls = receive(2);
        String service = urls.iterator().next().split(":Test:")[0];
        assertTrue(service, service.matches("service:jmx:rmi:///jndi/rmi://127\\.0\\.0\\.1:\\d+/" + mbs.getDefaultDomain()));
        assertEquals(new HashSet<String>(Arrays.asList(service + ":" + first, service + ":" + second)), urls);

        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(service));
        for (String url : urls) {
            // Skips the service URL and the colon that joins it to the object name.
            ObjectName name = new ObjectName(url.substring(service.length() + 1));
            // Remote reads of Count must give 1 for first and 2 for second.
            assertEquals(name.equals(first) ? 1 : 2, connector.getMBeanServerConnection().getAttribute(name, "Count"));
        }
        connector.close();
        // Closing the JMX connection must make the registration send both URLs again.
        assertEquals(urls, receive(2));

        // the MBean still registered is announced again after another one is unregistered
        unregister(registrar, first);
        // Connecting and disconnecting again must trigger another announcement, now of second
        // only.
        JMXConnectorFactory.connect(new JMXServiceURL(service)).close();
        assertEquals(new HashSet<String>(Arrays.asList(service + ":" + second)), receive(1));

        // the connector server stops with the last MBean
        unregister(registrar, second);
        assertFalse(mbs.isRegistered(first));
        assertFalse(mbs.isRegistered(second));
        // With the last MBean gone the connect must fail with IOException.
        try {
            JMXConnectorFactory.connect(new JMXServiceURL(service)).close();
            fail("the connector server still runs");
        } catch (IOException expected) {
        }
    }

    @Test
    public void refusesReservedOrEmptyNamesAndEscapesTheRest() throws Exception {
        Registration registrar = new Registration("127.0.0.1", NO_COLLECTOR);
        // Host, Domain and Service keys are refused in the name, as are an empty domain and an
        // empty service; each must throw RuntimeException.
        String[][] refused = {{"Test", "Rules", "Name=a, Host=h"}, {"Test", "Rules", "Name=a, Domain=d"},
                {"Test", "Rules", "Name=a, Service=s"}, {"", "Rules", "Name=a"}, {"Test", "", "Name=a"}};
        for (String[] args : refused) {
            try {
                register(registrar, new Counter(0), args[0], args[1], args[2]);
                fail("registered " + Arrays.toString(args));
            } catch (RuntimeException expected) {
            }
        }

        // An object without an MBean interface is not refused by an exception; register returns
        // null.
        assertNull(register(registrar, new Object(), "Test", "Rules", "Name=notAnMBean"));

        ObjectName name = register(registrar, new Counter(0), "Te:st", "Rules", "Name=a:b/c");
        // The colon is removed from the domain and from the value, and the slash becomes a
        // backslash: "a:b/c" gives "ab\c".
        assertEquals(new ObjectName("Test:Service=Rules, Name=ab\\c"), name);
        unregister(registrar, name);
    }

    @Test
    public void refusesToStartWithoutACollector() {
        // Skipped when T24_COLLECTOR is set, since that variable can also name a collector.
        // Clearing the port property leaves no collector, so the constructor must throw.
        Assume.assumeTrue(System.getenv("T24_COLLECTOR") == null);
        System.clearProperty("com.fendenor.collector.port");
        try {
            new Registration();
            fail("started without a collector");
        } catch (RuntimeException expected) {
        }
    }
}
