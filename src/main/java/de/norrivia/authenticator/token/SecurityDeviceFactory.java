/*
 * Static facade that opens or creates a security device by type and subtype. Each call is
 * forwarded through a stored function to the shared client factory method of the same name.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.util.ThrowingBiFunction;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

public class SecurityDeviceFactory {

    /**
     * Calls run through these stored functions rather than straight to the shared factory; each
     * passes type and subtype on unchanged.
     */
    private static ThrowingBiFunction<Integer, Integer, SecurityDevice, SecurityDeviceException> open = (deviceType, deviceSubType) -> {
        return de.norrivia.client.shared.SecurityDeviceFactory.openSecurityDevice(deviceType, deviceSubType);
    };

    /** Öffnet über de.norrivia.client.shared.SecurityDeviceFactory.openSecurityDevice ein SecurityDevice.
     *
     *  @param deviceType Typ des Geräts
     *  @param deviceSubType Untertyp des Geräts
     *  @return {@link SecurityDevice} Instanz des geöffneten Geräts
     */
    public static SecurityDevice openSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException {
        return open.apply(deviceType, deviceSubType);
    }

    /**
     * Same forwarding as open, for the shared factory's create operation.
     */
    private static ThrowingBiFunction<Integer, Integer, SecurityDevice, SecurityDeviceException> create = (deviceType, deviceSubType) -> {
        return de.norrivia.client.shared.SecurityDeviceFactory.createSecurityDevice(deviceType, deviceSubType);
    };

    public static SecurityDevice createSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException {
        return create.apply(deviceType, deviceSubType);
    }

}
