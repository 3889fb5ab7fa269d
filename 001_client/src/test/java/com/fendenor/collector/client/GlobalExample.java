package com.fendenor.collector.client;

import javax.management.ObjectName;

/**
 * Example, not a test: registers one MBean whose interface extends IGlobal with the collector
 * named by T24_COLLECTOR=host:port, keeps it registered for 10 s, then unregisters it.
 */
public class GlobalExample {

    /**
     * Standard MBean rule: the interface is named after the class plus MBean, so Orders exposes
     * getOrderCount remotely as attribute OrderCount.
     */
    public interface OrdersMBean extends IGlobal {
        int getOrderCount();
    }

    public static class Orders implements OrdersMBean {
        public String[] getFields() {
            return new String[] {"ORDER.ID", "AMOUNT", "CURRENCY"};
        }

        public int getOrderCount() {
            return 42;
        }
    }

    public static void main(String[] args) throws Exception {
        Registration registrar = new Registration();
        ObjectName name = registrar.Register(new Orders(), "Example", "Orders", "Name=orders");
        System.out.println("Registered " + name + "; the collector has 10 s to read it");
        // Keeps the MBean registered long enough for the collector to connect back and read it.
        Thread.sleep(10 * 1000);
        registrar.Unregister(name);
        System.out.println("Unregistered " + name);
    }
}
