/* Stand-in for the Digital Turbine Ignite service SDK: only the members this project calls. The Ignite
 * service is a system app; here it accepts a connection from any app with a non-empty app id and
 * answers on the main thread. */
package com.digitalturbine.ignite.cl.aidl;

public interface IIgniteService {
    void connect(IgniteConnectionCallback callback);

    void disconnect(IgniteConnectionCallback callback);
}
