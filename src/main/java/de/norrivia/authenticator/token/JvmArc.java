/*
 * Maps the JVM's architecture to a Bitness. detect computes it once and caches it in a static
 * field until clearChache resets it.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.utils.Bitness;

public enum JvmArc {
    JVM_ARC_32(Bitness.Bitness32),
    JVM_ARC_64(Bitness.Bitness64),
    JVM_ARC_UNKNOWN(Bitness.UNKNOWN);

    private final Bitness bitness;

    JvmArc(Bitness bitness) {
        this.bitness = bitness;
    }

    private static JvmArc jvmArc;

    public static JvmArc detect() {
        if (jvmArc==null) {
            // macOS is treated as 64-bit without reading os.arch.
            if (OsType.detect() == OsType.MACOS) {
                jvmArc = JvmArc.JVM_ARC_64;
            } else {
                final String osArch = System.getProperty("os.arch");

                // The order matters: "amd64" and "x86_64" contain both "64" and "86", so the 64
                // check comes first. "x86" and "i386" map to 32-bit, and anything else, such as
                // "arm", maps to unknown.
                if (osArch.contains("64")) {
                    jvmArc = JVM_ARC_64;
                } else if (osArch.contains("86")) {
                    jvmArc = JVM_ARC_32;
                } else {
                    jvmArc = JVM_ARC_UNKNOWN;
                }
            }
        }

        return jvmArc;

    }

    public static void clearChache() {
        jvmArc=null;
    }

    public Bitness getBitness() {
        return bitness;
    }
}
