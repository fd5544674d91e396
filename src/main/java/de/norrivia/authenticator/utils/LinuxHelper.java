/*
 * Checks on Linux hosts that the PC/SC smart-card library libpcsclite.so.1 exists at the expected
 * /lib path, and reports problems to the user through message overlays. checkLibPCSCdExists first
 * runs the daemon check, which acts only when /etc/issue reads "Ubuntu 19.04". It then picks the
 * 32- or 64-bit paths from MainApp.os. For each architecture there are three outcomes: the library
 * is present under /lib (debug log only), it is present only under /usr/lib (an error overlay that
 * offers to copy a symlink command), or it is absent from both (an error overlay with only a
 * cancel button).
 */
package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.diagnostics.utils.FileUtils;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.util.SystemProcess;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(LinuxHelper.class);
    /**
     * Only the /lib path counts as correct; its /usr/lib twin serves as the fallback check and as
     * the link target in the suggested command.
     */
    final String x64_libpcsc_korrekt = "/lib/x86_64-linux-gnu/libpcsclite.so.1";
    final String x64_libpcsc_installation = "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1";

    final String x32_libpcsc_korrekt = "/lib/i386-linux-gnu/libpcsclite.so.1";
    final String x32_libpcsc_installation = "/usr/lib/i386-linux-gnu/libpcsclite.so.1";

    public void checkLibPCSCdExists(final ScreensController mainContainer) {

        // The daemon check runs before and apart from the library check, so one call can request
        // two overlays.
        checkPcscdDeamon();

        // On a non-Linux system only an error is logged, and no overlay is shown.
        if (MainApp.os.isLinux()) {
            if (MainApp.os.getBitness() == Bitness.Bitness64) {
                handle64BitDevices();
            } else if (MainApp.os.getBitness() == Bitness.Bitness32) {
                handle32BitDevices();
            } else {
                // Any bitness other than 64 or 32 is logged and handled as 64-bit.
                LOGGER.debug(Messages.get().d_linux_NehmeAnEsIstEinLinuxx64());
                handle64BitDevices();
            }
        } else {
            LOGGER.error(Messages.get().d_KonnteBSNichtErkennen());
        }
    }

    private void handle32BitDevices() {
        File libpcscd_so = new File(x32_libpcsc_korrekt);
        if (libpcscd_so.exists()) {
            // ok
            LOGGER.debug(String.format(Messages.get().libPcscdFoundSuccesMsg(), x32_libpcsc_korrekt));
        } else {
            File libpcscd_installation = new File(x32_libpcsc_installation);
            // A library missing from both directories cannot be fixed with a symlink, so only the
            // error overlay without a copy button appears.
            if (!libpcscd_installation.exists()) {
                String msg = String.format(Messages.get().libPcscdNotFoundErrorMsg(), "/lib/i386-linux-gnu/ ", "/usr/lib/i386-linux-gnu/");
                pcscdNotInstalled(msg);
            } else {
                LOGGER.warn(String.format(Messages.get().libPcscdNotFound(), Messages.get().b_KopierenPcscd()));
                dialog32Bit();
            }
        }
    }


    private void handle64BitDevices() {
        File libpcscd_korrekt = new File(x64_libpcsc_korrekt);
        if (libpcscd_korrekt.exists()) {
            // nichts weiter zu tun
            LOGGER.debug(String.format(Messages.get().libPcscdFoundSuccesMsg(), x64_libpcsc_korrekt));
        } else {
            // Existiert die Datei im alten, nicht vorgesehenen Verzeichnis?
            File libpcscd_installation = new File(x64_libpcsc_installation);
            if (!libpcscd_installation.exists()) {
                String msg = String.format(Messages.get().libPcscdNotFoundErrorMsg(), "/lib/x86_64-linux-gnu/", "/usr/lib/x86_64-linux-gnu/");
                pcscdNotInstalled(msg);
            } else {
                // The file exists only under /usr/lib, so the user is offered a command that links
                // it into /lib.
                LOGGER.warn(String.format(Messages.get().libPcscdNotFound(), Messages.get().b_KopierenPcscd()));
                dialog64Bit();
            }
        }
    }

    private void pcscdNotInstalled(String msg) {
        // Shows an ERROR overlay with the fatal alert title, msg as the details, and only the main
        // container's cancel button.
        UiState.showMessageInOverlay(new Message()
                .withText(Messages.get().fatalAlertTitle())
                .withDetails(msg)
                .withMessageType(MessageType.ERROR),
                MainApp.getMainContainer().getCancelBtn(false));
    }

    private void dialog64Bit() {
        // The command is never executed here; it is only placed on the clipboard. It creates a
        // link at the /lib path that points to the installed file under /usr/lib.
        final String shellCommand = "sudo ln -s " + x64_libpcsc_installation + " " + x64_libpcsc_korrekt;
        String msg = String.format(Messages.get().libPcscdNotFound(), Messages.get().b_KopierenPcscd());
        ButtonAction kopierenBtn = new ButtonAction(Messages.get().b_KopierenPcscd(), new IExecutable() {

            @Override
            public boolean execute() {
                copyTextToClipboard(shellCommand);
                return false;
            }
        });

        UiState.showMessageInOverlay(new Message()
                .withText(Messages.get().fatalAlertTitle())
                .withDetails(msg)
                .withMessageType(MessageType.ERROR),
                kopierenBtn, MainApp.getMainContainer().getCancelBtn(false));
    }

    private void dialog32Bit() {
        final String shellCommand = "sudo ln -s " + x32_libpcsc_installation + " " + x32_libpcsc_korrekt;
        String msg = String.format(Messages.get().libPcscdNotFound(), Messages.get().b_KopierenPcscd());
        ButtonAction kopierenBtn = new ButtonAction(Messages.get().b_KopierenPcscd(), new IExecutable() {

            @Override
            public boolean execute() {
                copyTextToClipboard(shellCommand);
                return false;
            }
        });

        UiState.showMessageInOverlay(new Message()
                .withText(Messages.get().fatalAlertTitle())
                .withDetails(msg)
                .withMessageType(MessageType.ERROR),
                kopierenBtn, MainApp.getMainContainer().getCancelBtn(false));
    }


    /**
     * Puts the text on the AWT system clipboard; a null owner means no lostOwnership callback when
     * the contents are later replaced.
     */
    private static void copyTextToClipboard(String text) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        StringSelection strSel = new StringSelection(text);
        clipboard.setContents(strSel, null);
    }


    public String getUbuntuVersion() {
        // Reads all of /etc/issue as UTF-8 and extracts the first "name version" pair from it.
        String text = FileUtils.readText(new File("/etc/issue"), "UTF-8", "Ubuntu-Version anzeigen");
        return getUbuntuVersion(text);
    }

    /**
     * Parst den Inhalt von /etc/issue.
     *
     * @param zeile
     * @return Distribution und Version, z. B. "Ubuntu 19.04", oder null
     */
    static String getUbuntuVersion(String zeile) {
        // The lazy prefix skips to the first run of non-whitespace followed by one whitespace
        // character and two dot-separated numbers. For example, "Ubuntu 20.04.1 LTS" yields
        // "Ubuntu 20.04", because the second \d+ stops at the next dot. Text without such a pair,
        // like "Debian GNU/Linux 10", gives no group.
        List<String> groupValues = StringUtils.getGroupValues(zeile,
                ".*?(\\S+\\s\\d+\\.\\d+).*");
        if (groupValues.isEmpty()) {
            return null;
        } else {
            return groupValues.get(0);
        }
    }

    void checkPcscdDeamon() {
        // equalsIgnoreCase is called on the literal, so a null version simply fails the test and
        // the check does nothing.
        if ("Ubuntu 19.04".equalsIgnoreCase(getUbuntuVersion())) {
            SystemProcess systemProcess = new SystemProcess(StandardCharsets.UTF_8, "systemctl", "status", "pcscd.service");
            systemProcess.run();

            // Both conditions must hold: exit code 4 and exactly this error text, ignoring case.
            // Any other status output leaves the user unnotified.
            if (systemProcess.getExitCode() == 4 && systemProcess.getErrorOutputString().equalsIgnoreCase("Unit pcscd.service could not be found.")) {
                String msg = String.format(Messages.get().pcscdNotFoundErrorMsg());
                pcscdNotInstalled(msg);
            }
        }

    }

}
