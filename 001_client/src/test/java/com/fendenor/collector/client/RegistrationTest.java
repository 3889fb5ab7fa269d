/*
 * Runs the shared registration tests by forwarding each register and unregister hook to the
 * capitalised Register and Unregister of Registration.
 */
package com.fendenor.collector.client;

import javax.management.ObjectName;

public class RegistrationTest extends AbstractRegistrationTest {

    @Override
    protected ObjectName register(Registration registrar, Object mbean, String domain, String service, String name) {
        return registrar.Register(mbean, domain, service, name);
    }

    @Override
    protected void unregister(Registration registrar, ObjectName name) {
        registrar.Unregister(name);
    }
}
