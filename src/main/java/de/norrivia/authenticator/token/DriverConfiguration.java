/*
 * Builds a name-to-Driver map from the "drivers" object of a JSON configuration and looks up the
 * driver for an operating system and JVM architecture. The lookup key is the OS type's driver
 * prefix; on every platform except macOS the bitness value is appended to it.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.utils.Bitness;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverConfiguration {

    final Map<String,Driver> drivers = new HashMap<>();


    public DriverConfiguration(JSONObject jsonObject) {
        JSONObject drivers=jsonObject.getJSONObject("drivers");
        String[] driverNames = JSONObject.getNames(drivers);
        // JSONObject.getNames returns null for an empty object, so an empty "drivers" section
        // leaves the map empty instead of failing.
        if (driverNames !=null) {
            for (String driverName : driverNames) {
                Driver driver = new Driver(drivers.getString(driverName));
                this.drivers.put(driverName, driver);
            }
        }
    }

    /**
     *
     * @return The corresponding {@link Driver}, if available, otherwise null
     */
    public Driver get(OS os, JvmArc jvmArc) {
        // A null OS yields null, and so does a key that has no entry in the map.
        if (os == null)  {
            return null;
        }

        if (os.isMacOS()) {
            return drivers.get(os.getOsType().getDriverPrefix());
        } else {
            // The key is the prefix directly followed by the bitness value. jvmArc is read only on
            // this branch, so it must be non-null here but may be null for macOS.
            String driverKey = os.getOsType().getDriverPrefix();
            Bitness bitness = jvmArc.getBitness();
            String combinedKey = driverKey + bitness.getValue();
            return drivers.get(combinedKey);
        }
    }
}
