/*
 * Shows a Message in a fixed 370 by 435 Swing panel that uses absolute positioning: a title row
 * with the type's icon and a coloured underline, a read-only styled text body with clickable link
 * ranges, an optional "do not show again" checkbox, and a right-aligned row of buttons. setMessage
 * stores the message and its button actions and calls refresh. refresh rebuilds the document, the
 * link list and the buttons from scratch. While the message is not finished, a listener on its
 * finished property hands refresh to ThreadHelper.run again. The links list is filled by
 * generateContent and read by the two mouse listeners, which hit-test document offsets against it.
 * Buttons come from the static createNorriviaButton, and the boolean returned by each button's
 * callback decides whether the enclosing window is disposed.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.DiagnosticsFacade;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GenericMessagePanel extends JPanel {


	/**
	 * Fill colour of primary buttons and text and outline colour of secondary ones; it is static
	 * because the static createNorriviaButton uses it.
	 */
	private final static Color NORRIVIA_BLUE = Color.decode("#007fad");
	/**
	 * Width and height returned by getPreferredSize, and through it by getMinimumSize and
	 * getMaximumSize, so a layout manager cannot grow or shrink the panel.
	 */
	private final static int SCENE_WIDTH = 370;
	private final static int SCENE_HEIGHT = 435;

	/**
	 * Every font in the panel is derived from this one with deriveFont: 18 for the title, 13 for
	 * the body and buttons, 12 for the checkbox. Any exception while reading or parsing the
	 * resource makes the static block fall back to plain Arial 13.
	 */
	private static Font NORRIVIA_FONT;

	static {
		try {
			NORRIVIA_FONT = Font.createFont(Font.TRUETYPE_FONT, GenericMessagePanel.class.getResourceAsStream("/fonts/OpenSans-Regular.ttf"));
		} catch (Exception e) {
			// Empfohlener Font für Diagnose Tool ist nicht verfügbar.
			NORRIVIA_FONT = new Font("Arial", Font.PLAIN, 13);
		}
	}

	/**
	 * Character ranges of the link runs in the current document, refilled on every refresh. Both
	 * ends are checked inclusively, so the offset just after a link's last character still counts
	 * as part of the link.
	 */
	private final List<Link> links = new ArrayList<>();
	/**
	 * Buttons added by the last refresh, kept so that the next refresh removes exactly these from
	 * the panel before adding new ones.
	 */
	private final List<JButton> buttons = new ArrayList<>();
	private final Cursor linkCursor = new Cursor(Cursor.HAND_CURSOR);
	private final JLabel titleLabel;
	private final JTextPane textPane;
	private final JScrollPane scrollPane;
	private final JCheckBox optionalCheckBox;
	/**
	 * Null until setMessage is called; the checkbox listener and refresh both check for null
	 * before using it.
	 */
	private Message message;
	/**
	 * Scroll pane bounds while the checkbox is hidden. The visible variant below is 20 px shorter,
	 * so the text ends at 50 + 270 = 320, just above the checkbox at y = 322.
	 */
	private Rectangle messageKeyInvisibleBounds = new Rectangle(27, 50, 313, 290);
	private Rectangle messageKeyVisibleBounds = new Rectangle(27, 50, 313, 270);
	/**
	 * Empty until setMessage supplies the caller's actions; refresh copies them into a new list
	 * instead of changing this one.
	 */
	private List<ButtonAction> buttonActions = Collections.emptyList();

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(SCENE_WIDTH, SCENE_HEIGHT);
	}

	public GenericMessagePanel() {
		// With no layout manager, every child must get explicit bounds through setBounds or
		// setLocation, as the constructor and refresh do.
		setLayout(null);
		setBackground(Color.WHITE);
		textPane = new JTextPane();
		textPane.setName("textPane");
		textPane.setEditable(false);
		textPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// viewToModel2D maps the click point to a document offset. The first link whose
				// inclusive range contains that offset wins, and a click outside every range does
				// nothing.
				int pos = textPane.viewToModel2D(mouseEvent.getPoint());
				links.stream().filter(link -> link.start <= pos && link.end >= pos).findFirst().ifPresent(link -> {
					// The link's action is queued on the event thread instead of running inside
					// the mouse handler.
					SwingUtilities.invokeLater(link.runnable);
				});
			}
		});
		textPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent mouseEvent) {
				// The same hit test runs on every mouse move: over a link the hand cursor and the
				// link's tooltip are shown, anywhere else the default cursor returns and the
				// tooltip is removed.
				int pos = textPane.viewToModel2D(mouseEvent.getPoint());
				links.stream().filter(link -> link.start <= pos && link.end >= pos).findFirst().ifPresentOrElse(link -> {
					textPane.setCursor(linkCursor);
					textPane.setToolTipText(link.tooltip);
				}, () -> {
					textPane.setCursor(Cursor.getDefaultCursor());
					textPane.setToolTipText(null);
				});
			}
		});
		textPane.setCursor(Cursor.getDefaultCursor());
		textPane.setBackground(Color.WHITE);

		titleLabel = new JLabel();
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleLabel.setAlignmentX(2.0F);
		titleLabel.setIconTextGap(10);

		this.titleLabel.setFont(NORRIVIA_FONT.deriveFont(18f));
		this.add(titleLabel);
		titleLabel.setBounds(30, 10, 310, 30);

		scrollPane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		scrollPane.setBackground(Color.WHITE);
		this.add(scrollPane);
		// Starts with the taller bounds because the checkbox is still hidden.
		scrollPane.setBounds(messageKeyInvisibleBounds);

		optionalCheckBox = new JCheckBox(de.codecentric.messages.Messages.get().m_nichtErneutAnzeigen());
		// Toggling adds or removes the message key on the blacklist, but only while a message with
		// a key is set; otherwise the click changes nothing.
		optionalCheckBox.addActionListener(actionEvent -> {
            if (message != null && message.hasMessageKey()) {
                if (optionalCheckBox.isSelected()) {
                    message.addKeyToBlacklist();
                } else {
                    message.removeKeyFromBlacklist();
                }
            }
        });
		this.add(optionalCheckBox);
		optionalCheckBox.setFont(NORRIVIA_FONT.deriveFont(12f));
		optionalCheckBox.setBackground(Color.WHITE);
		optionalCheckBox.setBounds(27, 322, 313, 20);
		// Stays hidden until refresh finds a message that has a message key.
		optionalCheckBox.setVisible(false);
		try {
			// The custom box images are read through ResourceHelper; an IOException is rethrown
			// unchecked, so construction fails when they cannot be read.
			ImageIcon icon = new ImageIcon(ImageIO.read(ResourceHelper.getResourceAsStream(GenericMessagePanel.this.getClass(), "images/checkbox.png")));
			ImageIcon icon2 = new ImageIcon(ImageIO.read(ResourceHelper.getResourceAsStream(GenericMessagePanel.this.getClass(), "images/checkbox selected.png")));
			optionalCheckBox.setIcon(icon);
			optionalCheckBox.setSelectedIcon(icon2);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Width is the text's advance width, truncated to int, plus 30 px of padding; height is always
	 * 38. Example: a label 70.6 px wide gives 70 + 30 = 100 by 38.
	 */
	private static Dimension caltulateDimension(String text, Font font) {
		// Identity transform, with antialiasing and fractional metrics on, so measuring does not
		// depend on any screen's graphics.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

		Rectangle2D bounds = font.getStringBounds(text, frc);
		return new Dimension((int) bounds.getWidth() + 30, 38);
	}

	/**
	 * Builds a styled button: primary means a blue fill clipped to rounded corners with white
	 * text; otherwise white with blue text and a 1 px blue rounded outline. The action carries the
	 * given name as its label.
	 */
	public static JButton createNorriviaButton(String name, IExecutable runnable, boolean primary) {

		final JButton jButton = new JButton() {

			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setPaint(this.getBackground());

				if (primary) {
					// Clipping to a rounded rectangle with arc 4 keeps the default square fill
					// from showing at the corners.
					g2d.setClip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 4, 4));
					// Colours are set anew on every paint, so values set on the button from
					// outside are replaced the next time it is painted.
					this.setBackground(NORRIVIA_BLUE);
					this.setForeground(Color.WHITE);
					super.paintComponent(g2d);
				} else {
					this.setBackground(Color.WHITE);
					this.setForeground(NORRIVIA_BLUE);
					super.paintComponent(g2d);
					g2d.setPaint(NORRIVIA_BLUE);
					g2d.setStroke(new BasicStroke(1));
					// The outline is drawn after the default painting so it lies on top; width - 1
					// and height - 1 keep the 1 px stroke inside the button's bounds.
					g2d.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 4, 4));
				}
			}
		};
		jButton.setAction(new AbstractAction(name) {

			private static final long serialVersionUID = -461522898256425299L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The callback's boolean decides: true disposes the window that contains the
				// button, false leaves it open.
				if (runnable.execute()) {
					Window window = SwingUtilities.getWindowAncestor(jButton);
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
	 * message must not be null, because its finished property is read right after the refresh. The
	 * listener is registered only while the message is unfinished and fires on every change of
	 * that property.
	 */
	public void setMessage(Message message, List<ButtonAction> buttonActions) {
		this.message = message;
		this.buttonActions = buttonActions;
		refresh();
		if (!message.finishedProperty().get()) {
			message.finishedProperty().addListener((observable, oldValue, newValue) -> {
                ThreadHelper.run(this::refresh);
            });
		}
	}

	/**
	 * Old link ranges and buttons are removed first, because generateContent only appends and the
	 * button loop only adds. A new document per call drops the previous text and styles.
	 */
	private void refresh() {
		links.clear();
		buttons.forEach(this::remove);
		buttons.clear();
		StyledDocument doc = new DefaultStyledDocument();
		textPane.setDocument(doc);
		textPane.setFont(NORRIVIA_FONT.deriveFont(13F));
		// Define a plain text style
		Style plainAttrs = doc.addStyle("PlainText", null);
		StyleConstants.setForeground(plainAttrs, Color.BLACK);

		// Define a hyperlink style
		Style linkAttrs = doc.addStyle("Hyperlink", plainAttrs);
		StyleConstants.setUnderline(linkAttrs, true);
		StyleConstants.setForeground(linkAttrs, Color.BLUE);
		// With a null message the panel keeps an empty body and no buttons, while the title and
		// checkbox keep their previous state.
		if (this.message != null) {
			updateHeader();
			generateContent(doc, this.message.getDetails(), plainAttrs, linkAttrs);
			if (this.message.hasMessageKey()) {
				optionalCheckBox.setVisible(true);
				scrollPane.setBounds(messageKeyVisibleBounds);
			} else {
				optionalCheckBox.setVisible(false);
				scrollPane.setBounds(messageKeyInvisibleBounds);
			}

			List<ButtonAction> finalButtonAction = new ArrayList<>();
			// The diagnostics button is put before the caller's actions, so it ends up leftmost;
			// its callback returns false, so the window stays open after the tool starts.
			if (message.isShowDiagnostics()) {
				finalButtonAction.add(new ButtonAction(Messages.get().diagnoseBtnShort(), () -> {
					DiagnosticsFacade.startDiagnosticsTool();
					return false;
				}));
			}
			finalButtonAction.addAll(buttonActions);
			// The check runs on the combined list, diagnostics button included.
			ButtonAction.assertOneDefaultAction(finalButtonAction);

			// Layout trace: the right edge starts at 360, each button's width is subtracted before
			// placing it, and 10 px are subtracted after. With widths 80 (first) and 100 (last),
			// the last is placed at 260, x drops to 250, and the first is placed at 170.
			int x = 360;
			int y = 348;

			// buttons are laid out right-aligned, from the last to the first
			for (int i = finalButtonAction.size() - 1; i >= 0; i--) {
				ButtonAction buttonAction = finalButtonAction.get(i);
				// isDefaultAction selects the primary styling.
				JButton norriviaButton = createNorriviaButton(buttonAction.getName(), buttonAction.getVisibleExecutable(), buttonAction.isDefaultAction());

				norriviaButton.setSize(caltulateDimension(buttonAction.getName(), norriviaButton.getFont()));
				x -= norriviaButton.getWidth();
				norriviaButton.setLocation(x, y);
				x -= 10;
				this.add(norriviaButton);
				buttons.add(norriviaButton);
			}
		}
		// Repaints after children were removed and added; with a null layout, no revalidation is
		// needed to position them.
		this.repaint();
	}

	/**
	 * With an image the title gets the type's icon and a 10 px gap; without one it gets no icon
	 * and a zero gap, so the text starts at the label's left edge. The bottom border is a 4 px
	 * line in the type's CSS colour with 3 px of empty space above it, and getCssColor must return
	 * a string that Color.decode accepts.
	 */
	private void updateHeader() {

		MessageType messageType = this.message.getMessageType();
		if (messageType.getImage() == null) {
			titleLabel.setIconTextGap(0);
			titleLabel.setIcon(null);
		} else {
			titleLabel.setIcon(messageType.getImageIcon());
			titleLabel.setIconTextGap(10);
		}
		titleLabel.setText(this.message.getTitle());
		titleLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 4, 0, Color.decode(messageType.getCssColor())),
				BorderFactory.createEmptyBorder(0, 0, 3, 0)));
	}

	/**
	 * StringHelper.parseText reports plain runs and link matches through two callbacks. Each
	 * callback appends at the current end of the document, so the text appears in the order
	 * parseText calls them. Of the match groups, 1 is the link text, 2 the type, 3 the target and
	 * 5 the tooltip.
	 */
	private void generateContent(StyledDocument doc, String details, Style plainAttrs, Style linkAttrs) {
		StringHelper.parseText(details,
				plainText -> {
					try {
						doc.insertString(doc.getLength(), plainText, plainAttrs);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				},
				matcher -> {
					try {
						String linkText = matcher.group(1);
						String linkTooltip = matcher.group(5);
						String linkType = matcher.group(2);
						String linkTarget = matcher.group(3);

						Link link = new Link();
						// The start is read before the insert. Example: with 12 characters already
						// in the document, the link text "hier" gets start 12 and end 16, and the
						// inclusive hit test then accepts offsets 12 to 16.
						link.start = doc.getLength();
						link.end = link.start + linkText.length();
						// A blank tooltip group falls back to showing the target.
						link.tooltip = StringUtils.defaultIfBlank(linkTooltip, linkTarget);
						doc.insertString(doc.getLength(), linkText, linkAttrs);
						link.runnable = () -> {
							if ("url".equalsIgnoreCase(linkType)) {
								// TODO implement
							} else if ("execute".equalsIgnoreCase(linkType)) {
								// TODO implement
							} else {
								throw new RuntimeException("Ungültiger LinkType: " + linkTarget);
							}
						};
						links.add(link);
					} catch (Exception e) {
						// Any failure while handling a link match is rethrown unchecked and ends
						// the refresh.
						throw new RuntimeException(e);
					}

				});
	}

	/**
	 * Returns the title set by the last refresh, or an empty title before any message was shown.
	 */
	public String getTitle() {
		return this.titleLabel.getText();
	}

	public Icon getIcon() {
		return titleLabel.getIcon();
	}

	/**
	 * Returns the document's plain text, link texts included, without styles or link targets.
	 */
	public String getTextBody() {
		Document document = this.textPane.getDocument();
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
