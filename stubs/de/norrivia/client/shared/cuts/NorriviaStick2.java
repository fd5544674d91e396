/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 * Platzhalter des Sicherheitssticks der zweiten Generation (siehe HardwareSecurityDevice).
 */
package de.norrivia.client.shared.cuts;

import de.norrivia.client.shared.HardwareSecurityDevice;

import java.util.Map;

public class NorriviaStick2 extends HardwareSecurityDevice {

    public NorriviaStick2() {
        super("NorriviaStick2");
    }

    @Override
    public int getSecurityDeviceInfo(Map<String, String> infos) {
        infos.put(SecurityDeviceInfos.AppletVersion.name(), "02.00");
        infos.put(SecurityDeviceInfos.AppletId.name(), "D276000098");
        return 0;
    }
}
