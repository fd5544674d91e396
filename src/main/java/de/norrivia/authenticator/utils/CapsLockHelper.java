package de.norrivia.authenticator.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.norrivia.authenticator.token.OS;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;

public class CapsLockHelper {

    // Für unittesting injectbar
    private static Supplier<Boolean> capsLockStrategy = CapsLockHelper::getCAPSLockState_internal;

    private static final OS<?> os = OS.detect();

    public interface MyWinUser extends Library {
        /**
         * The native library is loaded only when the interface is first used, which happens only
         * on the Windows branch.
         */
        MyWinUser INSTANCE = Native.loadLibrary("user32", MyWinUser.class);

        short GetKeyState(int i);
    }

    /**
     * Liefert zuerst den Caps-Lock Status zurück. Der wird zum Testen mit {@link #capsLockStrategy} weg injectet.
     *
     * @return
     */
    public static boolean getCAPSLockState() {
        return capsLockStrategy.get();
    }


    /**
     * Liefert den aktuellen "Caps Lock" Status zurück
     *
     * @return
     */
    public static boolean getCAPSLockState_internal() {
        boolean caps_state = false; // Initialize return variable
        if (os.isWindowsFamily()) {
            // In the GetKeyState result, the low-order bit is the toggle state. This tests whether
            // Caps Lock is switched on, not whether the key is held down.
            if ((MyWinUser.INSTANCE.GetKeyState(0x14) & 0x0001) != 0) {   // if Caps Lock key is on
                caps_state = true;
            } else               // (Default action - handles off
                caps_state = false;    // and error);
        } else if (os.isLinux()) {
            caps_state = linux();
        } else if (os.isMacOS()) {
            caps_state = mac();
        }
        // On an operating system that none of the checks recognise, this returns false.
        return caps_state;
    }

    private static boolean mac() {
        if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
            return true;
        }
        return false;
    }

    private static boolean linux() {
        // Toolkit.getLockingKeyState throws UnsupportedOperationException where the platform
        // cannot report the state. That exception reaches the caller.
        if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
            return true;
        }
        return false;
    }

}
