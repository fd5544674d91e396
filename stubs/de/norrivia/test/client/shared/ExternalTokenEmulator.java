/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 * Emulator einer Signaturkarte auf einer PKCS#12-Datei mit vorhandenen Zertifikaten: erzeugt keine Schlüssel; ist das
 * PIN-Dialog-Bit einer Operation 0 (1 = Signatur, 2 = Entschlüsselung), kommt die PIN wie von einem PIN-Pad aus dem Supplier.
 */
package de.norrivia.test.client.shared;

import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;

import java.io.File;
import java.util.function.Supplier;

public class ExternalTokenEmulator extends GenericSecurityDevice {

    private final int needsPinDialog;
    private final Supplier<char[]> pinSupplier;

    public ExternalTokenEmulator(String p12Path, int needsPinDialog, Supplier<char[]> pinSupplier) {
        this.needsPinDialog = needsPinDialog;
        this.pinSupplier = pinSupplier;
        bind(new File(p12Path));
    }

    @Override
    public int init(TokenParamSpec device) {
        return 0;
    }

    @Override
    public int needsPinDialog() {
        return needsPinDialog;
    }

    @Override
    protected String pin(String pin, int operation) {
        return (needsPinDialog & operation) == 0 ? new String(pinSupplier.get()) : pin;
    }

    @Override
    protected boolean generatesKeys() {
        return false;
    }
}
