/*
 * Defines the message severities. Each one carries a default title from Messages, an optional
 * classpath icon loaded both as a JavaFX Image and as a Swing ImageIcon, a CSS color, and the
 * Worker states that map to it.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javafx.concurrent.Worker;
import javafx.scene.image.Image;

import javax.swing.ImageIcon;

import org.slf4j.LoggerFactory;

public enum MessageType {
	NONE(Messages.get().dialogTitleInfo(), null, "#c5c5c5", Worker.State.READY, Worker.State.SCHEDULED),
	ERROR(Messages.get().dialogTitleError(), "/images/icon_error.png", "#CF4821", Worker.State.FAILED),
	WARNING(Messages.get().dialogTitleWarning(), "/images/icon_warning.png", "#fbb03b"),
	INFORMATION(Messages.get().dialogTitleInfo(), "/images/icon_info.png", "#94c502", Worker.State.SUCCEEDED),
	WAITING(Messages.get().dialogTitleWaiting(), "/images/throbber.gif", "#000000", Worker.State.RUNNING);

	private Image image;
	private ImageIcon imageIcon;
	private final List<Worker.State> states;
	private String defaultTitle;
	private String cssColor;

	MessageType(final String defaultTitle, final String imagePath, final String cssColor,
			final Worker.State... states) {
		this.defaultTitle = defaultTitle;
		this.cssColor = cssColor;

		// Each icon is read from its own resource stream. Any exception while loading is logged
		// and leaves both images null, as does the null path given for NONE.
		try {
			this.image = imagePath == null ? null
					: new Image(getClass().getResourceAsStream(imagePath));
			this.imageIcon = imagePath == null ? null
					: new ImageIcon(getClass().getResourceAsStream(imagePath).readAllBytes());
		}
		catch (Exception e) {
			LoggerFactory.getLogger(MessageType.class).error("Fehler beim Laden der Bilddatei: " + imagePath, e);
			this.image = null;
			this.imageIcon = null;
		}
		this.states = states == null ? Collections.emptyList() : List.of(states);
	}

	public static MessageType fromWorkerState(final Worker.State state) {
		// Picks the first constant in declaration order whose states contain the given one, else
		// NONE. FAILED gives ERROR, while CANCELLED, which no constant lists, falls back to NONE.
		// WARNING lists no states, so it is never returned here.
		return Stream.of(MessageType.values()).filter(stateType -> stateType.states.contains(state)).findFirst().orElse(NONE);
	}

	public Image getImage() {
		return image;
	}
	public ImageIcon getImageIcon() {
		return imageIcon;
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public String getCssColor() {
		return cssColor;
	}
}
