/*
 * Shows a Swing window during startup with an image, a version line and a progress bar. The bar's
 * maximum is the step count given at construction. Each logProgress call advances it by one step
 * and shows the given message, with the UI updates done on the Swing event thread. Hiding is
 * delayed so that the window stays visible for at least three seconds after it was constructed.
 */
package de.norrivia.authenticator.javafx.ui;

import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class Splashscreen extends JWindow implements ProgressIndicator {

    private final int padding = 2;
    final JProgressBar progressBar;
    final JLabel versionLabel = new JLabel();
    private int currentStep = 0;

    final Color progressBarColor = new Color(235, 235, 235);
    /**
     * Measured from the start field, which is set when the window is constructed.
     */
    private static final long MIN_VISIBLE_MS = 3000; // 3 Sekunden mindestens sichtbar

    final long start = System.currentTimeMillis();

    private static Font NORRIVIA_FONT;
    static {
        try {
            NORRIVIA_FONT = Font.createFont(Font.TRUETYPE_FONT, GenericMessagePanel.class.getResourceAsStream("/fonts/OpenSans-Regular.ttf"));
         } catch (Exception e) {
            NORRIVIA_FONT = new Font("Arial", Font.PLAIN, 13);
        }
    }

    public Splashscreen(int stepCount, String initialMessage) throws IOException {
        // The range is 0 to stepCount, so the bar is full after stepCount calls to logProgress.
        progressBar = new JProgressBar(0, stepCount);
        // The text drawn over the bar is black over both the filled and the unfilled part.
        progressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return Color.black;
            }

            @Override
            protected Color getSelectionForeground() {
                return Color.black;
            }
        });
        progressBar.setString(initialMessage);
        progressBar.setForeground(progressBarColor);
        progressBar.setBackground(Color.white);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(true);
        progressBar.setFont(NORRIVIA_FONT.deriveFont(12f));

        setBackground(Color.WHITE);
        JPanel contentPane = new JPanel();
        setContentPane(contentPane);
        contentPane.setLayout(new BorderLayout());
        ImageIcon icon = new ImageIcon(getClass().getResourceAsStream("/images/Splashscreen.png").readAllBytes());
        JLabel iconLabel = new JLabel(icon, JLabel.CENTER);
        // With a null layout the version label stays where it is placed by hand at the end of the
        // constructor.
        iconLabel.setLayout(null);
        iconLabel.add(versionLabel);
        contentPane.add(iconLabel, BorderLayout.CENTER);
        contentPane.add(progressBar, BorderLayout.SOUTH);
        versionLabel.setText("Version "+getVersionString());
        versionLabel.setFont(NORRIVIA_FONT.deriveFont(15f).deriveFont(Font.BOLD));
        versionLabel.setHorizontalAlignment(JLabel.CENTER);
        contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
        setBackground(Color.WHITE);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // This runs after pack(), so the icon label already has its final width. The version text
        // is centred across that width, 225 pixels from the image's top.
        versionLabel.setSize(new Dimension(iconLabel.getWidth(), 20));
        versionLabel.setLocation(0,225);
    }

    /**
     * Builds "version (versionInfo)" from the bundled properties, or just the version when
     * versionInfo is blank. An I/O error yields a fixed fallback text.
     */
    private String getVersionString() {
        try (InputStream in = getClass().getResourceAsStream("/conf/intern.properties")) {
            Properties p = new Properties();
            p.load(in);
            String versionInfo = p.getProperty("versionInfo");
            if (StringUtils.isNotBlank(versionInfo)) {
                return p.getProperty("version") + " (" + versionInfo + ")";
            } else {
                return p.getProperty("version");
            }
        } catch (IOException e) {
            return "Unbekannte Version";
        }
    }

    @Override
    public void logProgress(String message) {
        // The step counter is incremented on the calling thread, and the event thread later reads
        // whatever value it holds then.
        currentStep++;
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(currentStep);
            progressBar.setString(message);
        });
    }

    @Override
    public void setVisible(boolean visible ) {
        if (!visible) {
            long timeSpent = System.currentTimeMillis() - start;
            if (timeSpent < MIN_VISIBLE_MS) {
                ThreadHelper.invokeLater(() -> SwingUtilities.invokeLater(() -> super.setVisible(visible)), Duration.ofMillis(MIN_VISIBLE_MS - timeSpent));
            } else {
                SwingUtilities.invokeLater(() -> super.setVisible(visible));
            }
        } else {
            SwingUtilities.invokeLater(() -> super.setVisible(visible));
        }
    }
}
