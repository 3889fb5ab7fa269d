/*
 * Stand-in for the T24 Collector, the monitoring server that this library announces its MBeans
 * to. It is not the collector: it only does what the examples need of one.
 *
 *     java stubs/Collector.java <port>
 *
 * It listens on <port> and takes connections one after another. For each line received,
 * service:jmx:rmi:///jndi/rmi://<ip>:<port>/<default domain>:<object name>, it prints the URL,
 * connects back through the URL's service part and prints the attributes of the MBean that
 * the rest of the line names. Those JMX connections stay open while it runs.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Collector {

    private static final List<JMXConnector> connections = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Collector stand-in listening on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    for (String url = in.readLine(); url != null; url = in.readLine()) {
                        System.out.println(url);
                        try {
                            read(url);
                        } catch (Exception e) {
                            System.out.println("  cannot read it: " + e);
                        }
                    }
                }
            }
        }
    }

    /** Connects back through the URL's service part and prints the named MBean's attributes. */
    private static void read(String url) throws Exception {
        int domain = url.indexOf('/', url.indexOf("/jndi/rmi://") + "/jndi/rmi://".length());
        int split = url.indexOf(':', domain);
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url.substring(0, split)));
        connections.add(connector);
        MBeanServerConnection server = connector.getMBeanServerConnection();
        ObjectName name = new ObjectName(url.substring(split + 1));
        for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
            Object value = server.getAttribute(name, attribute.getName());
            System.out.println("  " + attribute.getName() + " = "
                    + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
    }
}
