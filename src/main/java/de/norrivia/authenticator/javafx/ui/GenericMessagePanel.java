/*
 * Shows a Message in a fixed 370 by 435 Swing panel with absolute positioning, under a header made
 * of a green line and a brand label painted at the top. Below the header it shows the title row
 * with the type's icon and a coloured underline, a read-only styled text body with clickable
 * links, an optional "do not show again" checkbox, and a right-aligned row of buttons. setMessage
 * stores the message and button actions and calls refresh. refresh rebuilds the document, the link
 * list and the buttons. While the message is not finished, a listener on its finished property
 * hands refresh to ThreadHelper.run again. Clicking a link hands its target to the shared
 * SystemHelper, either to open it as a URL or to run it as a command, depending on the link type.
 */
package de.norrivia.authenticator.javafx.ui;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.DiagnosticsFacade;
import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.authenticator.diagnostics.utils.ResourceHelper;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.StringHelper;
import de.norrivia.authenticator.utils.StringUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;


/**
 * Allgemeines Panel, das in beliebige Dialoge eingebaut werden kann, um Nachrichten darzustellen. Die angezeigten
 * Buttons und der Titel sind anpassbar.
 *
 */
public class GenericMessagePanel extends JPanel {

    /**
     * Fill colour of primary buttons and text and outline colour of secondary ones; it is static
     * because the static createNorriviaButton uses it.
     */
    private static final Color NORRIVIA_BLUE = Color.decode("#007fad");
    /**
     * Used for both the header line in paintComponent and the brand label added by the
     * constructor.
     */
    private static final Color NORRIVIA_GREEN = Color.decode("#93c500");

    /**
     * Every font here is derived from this one with deriveFont (24 brand label, 18 title, 13 body
     * and buttons, 12 checkbox); any exception while reading or parsing the resource falls back to
     * plain Arial 13.
     */
    private static Font NORRIVIA_FONT;

    /**
     * Character ranges of the link runs in the current document, refilled on every refresh and
     * read by both mouse listeners; both ends are checked inclusively.
     */
    private final List<Link> links = new ArrayList<>();

    /**
     * Buttons added by the last refresh, kept so that the next refresh removes exactly these
     * before adding new ones.
     */
    private final List<JButton> buttons = new ArrayList<>();

    /**
     * One instance shared by all panels; link actions use it to open URL targets and run command
     * targets.
     */
    private static final SystemHelper systemHelper = new SystemHelper();

    private final Cursor linkCursor = new Cursor(Cursor.HAND_CURSOR);
    private final JLabel titleLabel;
    private final JTextPane textPane;
    private final JScrollPane scrollPane;

	private final JCheckBox optionalCheckBox;

    /**
     * Null until setMessage; the checkbox listener and refresh both check for null before using
     * it.
     */
    private Message message;
    
	// Bereich des Textes ohne bzw. mit sichtbarer Checkbox "nicht erneut anzeigen"
    private Rectangle messageKeyInvisibleBounds = new Rectangle(27, 84, 313, 276);
    /**
     * The visible variant is 21 px shorter, so the text ends at 84 + 255 = 339, 20 px above the
     * checkbox at y = 359; the hidden variant ends at 360.
     */
    private Rectangle messageKeyVisibleBounds = new Rectangle(27, 84, 313, 255);

	/**
	 * Empty until setMessage supplies the caller's actions; refresh copies them into a new list
	 * instead of changing this one.
	 */
	private List<ButtonAction> buttonActions = Collections.emptyList();

    static {
        try {
            NORRIVIA_FONT = Font.createFont(Font.TRUETYPE_FONT,
                    GenericMessagePanel.class.getResourceAsStream("/fonts/OpenSans-Regular.ttf"));
        } catch (final Exception e) {
            NORRIVIA_FONT = new Font("Arial", Font.PLAIN, 13);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
		return new Dimension(370, 435);
    }

    /**
     * Standard-Konstruktor, der das Panel darstellt.
     */
    public GenericMessagePanel() {
        // With no layout manager, every child needs explicit bounds, which is why each component
        // gets setBounds or setLocation.
        this.setLayout(null);
        this.setBackground(Color.WHITE);

        this.textPane = new JTextPane();
        this.textPane.setName("textPane");
        this.textPane.setEditable(false);
        this.textPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent mouseEvent) {
                // viewToModel2D maps the click to a document offset. The first link whose
                // inclusive range contains it has its action queued on the event thread, and a
                // click outside every range does nothing.
                int pos = textPane.viewToModel2D(mouseEvent.getPoint());

                links.stream()
                        .filter(link -> link.start <= pos && link.end >= pos).findFirst()
                        .ifPresent(link -> SwingUtilities.invokeLater(link.runnable));
            }
        });
        this.textPane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // The same hit test on every move switches between the hand cursor with the link's
                // tooltip and the default cursor with no tooltip.
                int pos = textPane.viewToModel2D(e.getPoint());

                links.stream()
                        .filter(link -> link.start <= pos && link.end >= pos).findFirst()
                        .ifPresentOrElse(link -> {
                            textPane.setCursor(linkCursor);
                            textPane.setToolTipText(link.tooltip);
                        }, () -> {
                            textPane.setCursor(Cursor.getDefaultCursor());
                            textPane.setToolTipText(null);
                        });
            }
        });
        this.textPane.setCursor(Cursor.getDefaultCursor());
        this.textPane.setBackground(Color.WHITE);

        this.titleLabel = new JLabel();
        this.titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.titleLabel.setAlignmentX(2.0f);
        this.titleLabel.setIconTextGap(10);
        this.titleLabel.setFont(NORRIVIA_FONT.deriveFont(18f));
        this.add(titleLabel);
        // The title sits at y = 47, below the header line at y = 28, which paintComponent draws.
        this.titleLabel.setBounds(30, 47, 310, 30);

        this.scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.setBorder(null);
        this.scrollPane.setBackground(Color.WHITE);
        this.add(this.scrollPane);
        // Starts with the taller bounds because the checkbox is still hidden.
        this.scrollPane.setBounds(messageKeyInvisibleBounds);

		// die Checkbox für "nicht erneut anzeigen" ergänzen
        this.optionalCheckBox = new JCheckBox(Messages.get().m_nichtErneutAnzeigen());
        // Toggling adds or removes the message key on the blacklist, but only while a message with
        // a key is set; otherwise the click changes nothing.
        this.optionalCheckBox.addActionListener(actionEvent -> {
            if (message != null && message.hasMessageKey()) {
                if (optionalCheckBox.isSelected()) {
                    message.addKeyToBlacklist();
                } else {
                    message.removeKeyFromBlacklist();
                }
            }
        });
        this.add(this.optionalCheckBox);
        this.optionalCheckBox.setFont(NORRIVIA_FONT.deriveFont(12f));
        this.optionalCheckBox.setBackground(Color.WHITE);
        this.optionalCheckBox.setBounds(27, 359, 313, 20);
		// unsichtbar. erst durch setMessage() sichtbar schalten (wenn message.hasMessageKey())
        this.optionalCheckBox.setVisible(false);

		// eigene Icons für die Checkbox setzen
        try {
            // The image reads are wrapped in one try, so an IOException from either makes the
            // constructor fail unchecked.
            ImageIcon icon = new ImageIcon(ImageIO.read(ResourceHelper.getResourceAsStream(this.getClass(),
                    "images/checkbox.png")));
            ImageIcon icon2 = new ImageIcon(ImageIO.read(ResourceHelper.getResourceAsStream(this.getClass(),
                    "images/checkbox selected.png")));
            this.optionalCheckBox.setIcon(icon);
            this.optionalCheckBox.setSelectedIcon(icon2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

		// Schriftzug im Kopf des Panels
        final JLabel norriviaAuthenticator = new JLabel("<html><b>ELSTER</b>AUTHENTICATOR</html>");
        norriviaAuthenticator.setFont(NORRIVIA_FONT.deriveFont(24f));
        norriviaAuthenticator.setForeground(NORRIVIA_GREEN);

        // The negative y shifts the 50 px high label upward, so its text sits in the strip above
        // the green line at y = 28.
        norriviaAuthenticator.setBounds(8, -13, 350, 50);
        this.add(norriviaAuthenticator);
    }

    /**
     * Berechnet die Dimension des übergebenen Strings.
     *
     * @param text text to calculate
     * @param font font to be used
     * @return size
     */
    private static Dimension caltulateDimension ( final String text, final Font font ) {
        // Identity transform with antialiasing and fractional metrics on, so measuring does not
        // depend on a screen's graphics.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Rectangle2D bounds = font.getStringBounds(text, frc);

        // Width is the text's advance width, truncated to int, plus 30 px of padding; height is
        // always 38. Example: 70.6 px of text gives 70 + 30 = 100 by 38.
        return new Dimension((int) bounds.getWidth() + 30, 38);
    }



    /**
     * Pinselt das Panel.
     *
     * @param g {@link Graphics}
     */
    @Override
    protected void paintComponent ( final Graphics g ) {
        // Background and children are painted first by the superclass; the green line is then
        // drawn across the full current width at y = 28.
        super.paintComponent(g);

        g.setColor(NORRIVIA_GREEN);
        g.drawLine(0, 28, this.getWidth(), 28);
    }

    /**
     * Creates Norrivia Styled Button with text and action.
     *
     * @param name name of action
     * @param runnable {@link IExecutable} callback
     * @param primary true if primary
     * @return {@link JButton}
     */
	public static JButton createNorriviaButton( final String name, final IExecutable runnable, boolean primary ) {
		// Primary means a blue fill clipped to rounded corners with white text; otherwise a white
		// button with blue text and a 1 px blue rounded outline.
		final JButton jButton = new JButton() {
			protected void paintComponent( Graphics g ) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                g2d.setPaint(getBackground());

				if ( primary ) {
					// Clipping to a rounded rectangle with arc 4 keeps the default square fill
					// from showing at the corners.
					g2d.setClip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 4, 4));

                    // Colours are set on every paint, so values set on the button from outside are
                    // replaced the next time it is painted.
                    setBackground(NORRIVIA_BLUE);
                    setForeground(Color.WHITE);

                    super.paintComponent(g2d);
                } else {
                    setBackground(Color.WHITE);
                    setForeground(NORRIVIA_BLUE);

                    super.paintComponent(g2d);

                    //border
                    g2d.setPaint(NORRIVIA_BLUE);
                    g2d.setStroke(new BasicStroke(1));
                    // width - 1 and height - 1 keep the 1 px stroke inside the bounds; the outline
                    // is drawn after the superclass so it lies on top.
                    g2d.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1f, getHeight() - 1f, 4, 4));
                }
            }

        };
        jButton.setAction(new AbstractAction(name) {
			private static final long serialVersionUID = -461522898256425299L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                if ( runnable.execute() ) {
					// Falls der Callback `true` zurückgibt, schließen wir das Fenster
                    final Window window = SwingUtilities.getWindowAncestor(jButton);
                    window.dispose();
                }
            }
        });
        jButton.setFont(NORRIVIA_FONT.deriveFont(13f));
        // Not focusable and without a border, so no focus ring or look-and-feel frame is drawn
        // around the custom painting.
        jButton.setFocusable(false);
        jButton.setBorder(null);

        return jButton;
    }

    /**
     * message must not be null, because its finished property is read after the refresh. The
     * listener is added only while the message is unfinished and fires on every change of that
     * property, running refresh through ThreadHelper.run.
     */
    public void setMessage( final Message message, final List<ButtonAction> buttonActions ) {
        this.message = message;
        this.buttonActions = buttonActions;

        refresh();

        if(!message.finishedProperty().get()) {
            message.finishedProperty().addListener((observable, oldValue, newValue) -> ThreadHelper.run(this::refresh));
		}
	}

    private void refresh() {
        // Old link ranges and buttons are removed first because generateContent only appends and
        // the button loop only adds; a new document per call drops the previous text and styles.
        links.clear();
        buttons.forEach(this::remove);
        buttons.clear();
        StyledDocument doc = new DefaultStyledDocument();
        textPane.setDocument(doc);
        textPane.setFont(NORRIVIA_FONT.deriveFont(13f));
		// Set default Attributes für normalen Text
        Style plainAttrs = doc.addStyle("PlainText", null);
        StyleConstants.setForeground(plainAttrs, Color.BLACK);

        // Set default Attributes für Link
        Style linkAttrs = doc.addStyle("Hyperlink", plainAttrs);
        StyleConstants.setUnderline(linkAttrs, true);
        StyleConstants.setForeground(linkAttrs, Color.BLUE);

        // With a null message the body stays empty and no buttons are added; the title and
        // checkbox keep their previous state.
        if (this.message != null) {

			this.updateHeader();
            this.generateContent(doc, this.message.getDetails(), plainAttrs, linkAttrs);
			if ( this.message.hasMessageKey() ) {
                this.optionalCheckBox.setVisible(true);
                this.scrollPane.setBounds(messageKeyVisibleBounds);
            } else {
                this.optionalCheckBox.setVisible(false);
                this.scrollPane.setBounds(messageKeyInvisibleBounds);
            }

			// Buttons generieren -------------------<
			List<ButtonAction> finalButtonAction = new ArrayList<>();

            // Put first, the diagnostics button ends up leftmost; its callback returns false, so
            // the window stays open after the tool starts.
            if (this.message.isShowDiagnostics()) {
				// Wenn gewünscht, ergänzen wir den diagnostischen Button
                finalButtonAction.add(new ButtonAction(Messages.get().diagnoseBtnShort(),
                        () -> {
							DiagnosticsFacade.startDiagnosticsTool();
							return false;
						}));
            }
			finalButtonAction.addAll(buttonActions);
			// The check runs on the combined list, diagnostics button included.
			ButtonAction.assertOneDefaultAction(finalButtonAction);

			// die Buttons sind rechtsbündig und werden vom letzten zum ersten von rechts nach links platziert
            int x = 360;
            // Trace: the right edge starts at 360, and each width is subtracted before placing and
            // 10 px after. With widths 80 (first) and 100 (last), the last goes to x = 260 and the
            // first to 250 - 80 = 170, both at y = 388, so 38 px tall buttons end at 426 inside
            // the 435 px panel.
            int y = 388;
            for ( int i = finalButtonAction.size() - 1; i >= 0; i-- ) {
                final ButtonAction buttonAction = finalButtonAction.get(i);

                // isDefaultAction selects the primary styling.
                final JButton norriviaButton = createNorriviaButton(buttonAction.getName(), buttonAction.getVisibleExecutable(), buttonAction.isDefaultAction());
                norriviaButton.setSize(caltulateDimension(buttonAction.getName(), norriviaButton.getFont()));

                x -= norriviaButton.getWidth();
                norriviaButton.setLocation(x, y);
                x -= 10;

                this.add(norriviaButton);
                buttons.add(norriviaButton);
            }
        }
        // Repaints after children were swapped; with a null layout, no revalidation is needed to
        // position them.
        this.repaint();
	}

	/**
	 * Aktualisiert den Header mit den Daten des Message-Objekts.
	 *
	 */
    private void updateHeader() {
        // Without an image the gap is set to zero, so the title text starts at the label's left
        // edge.
        final MessageType messageType = this.message.getMessageType();

		// Icon setzen -------------------<
        if (messageType.getImage() == null) {
            this.titleLabel.setIconTextGap(0);
            this.titleLabel.setIcon(null);
		} else {
            this.titleLabel.setIcon(messageType.getImageIcon());
            this.titleLabel.setIconTextGap(10);
		}

		// Title setzen -------------------<
        this.titleLabel.setText(this.message.getTitle());

		// Eventuelle Trenner setzen -------------------<
        this.titleLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 4, 0, Color.decode(messageType.getCssColor())), BorderFactory.createEmptyBorder(0, 0, 3, 0)));
    }

    private void generateContent(StyledDocument doc, String details, Style plainAttrs, Style linkAttrs) {
        // parseText reports plain runs and link matches through two callbacks; each appends at the
        // current end, so text appears in the order of the calls. Groups: 1 link text, 2 type, 3
        // target, 5 tooltip.
        StringHelper.parseText(details,
            plain -> {
                try {
                    doc.insertString(doc.getLength(), plain, plainAttrs);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            },
            matcher -> {
                try {
                    final String linkText = matcher.group(1);
                    final String linkTooltip = matcher.group(5);
                    final String linkType = matcher.group(2);
                    final String linkTarget = matcher.group(3);

					// Füge einen Link ein
                    final Link link = new Link();
                    // The start is read before the insert. Example: with 12 characters already
                    // present, "hier" gets start 12 and end 16, and the inclusive hit test accepts
                    // offsets 12 to 16.
                    link.start = doc.getLength();
                    link.end = link.start + linkText.length();

                    // A blank tooltip group falls back to showing the target.
                    link.tooltip = StringUtils.defaultIfBlank(linkTooltip, linkTarget);

                    doc.insertString(doc.getLength(), linkText, linkAttrs);

                    // The type is matched case-insensitively when the link is clicked, not while
                    // parsing; an unknown type throws inside the queued event-thread task, not
                    // during refresh.
                    link.runnable = () -> {
                        if ("url".equalsIgnoreCase(linkType)) {
                            systemHelper.openUrlString(linkTarget);
						} else if ("execute".equalsIgnoreCase(linkType)) {
                            systemHelper.executeCommand(linkTarget);
                        } else {
                            throw new RuntimeException("Ungültiger LinkType: " + linkTarget);
                        }
                    };
                    this.links.add(link);
                } catch (final Exception e) {
                    // Any failure while handling a match is rethrown unchecked and ends the
                    // refresh.
                    throw new RuntimeException(e);
                }
            }
		);
    }

	/**
	 * Gibt den Titel des Panels zurück.
	 *
	 * @return titel
	 */
    public String getTitle() {
        return this.titleLabel.getText();
    }

	/**
	 * Gibt das Icon des Panels zurück.
	 *
	 * @return icon
	 */
    public Icon getIcon() {
        return this.titleLabel.getIcon();
    }

	/**
	 * Gibt den Text der Textfläche des Panels zurück.
	 *
	 * @return text
	 */
	public String getTextBody() {
		// Returns the plain text of the current document, link texts included, without styles or
		// targets.
		final Document document = this.textPane.getDocument();
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * Mutable holder for one link run; start and end are document offsets, checked inclusively by
     * the mouse listeners.
     */
    class Link {
        public int start;
        public int end;
        public Runnable runnable;
        public String tooltip;
    }
}
