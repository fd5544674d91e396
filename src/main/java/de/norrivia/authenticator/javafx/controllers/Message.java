/*
 * Holds one user-facing message as JavaFX read-only wrapped properties (type, raw text, title,
 * details and a finished flag), set up through chained with* setters that each return this.
 * Setting text splits encoded text into title and details. The getters then fall back: details to
 * the raw text, title to the type's default title, and type to NONE. withDelayedText shows WAITING
 * and hands the text computation to ThreadHelper.run, which restores the earlier type and sets
 * finished afterwards. An optional message key lets a message be suppressed through a
 * comma-separated blacklist kept in the shared Config.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.token.exceptions.SeverityProvider;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.StringHelper;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Message {
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

	private final ReadOnlyObjectWrapper<MessageType> messageTypeProperty = new ReadOnlyObjectWrapper<>();

	private final ReadOnlyStringWrapper textProperty = new ReadOnlyStringWrapper();
	private final ReadOnlyStringWrapper titleProperty = new ReadOnlyStringWrapper();
	private final ReadOnlyStringWrapper detailsProperty = new ReadOnlyStringWrapper();
	/**
	 * Starts false here, but the constructor sets it to true, so a message counts as finished
	 * unless withDelayedText has cleared it.
	 */
	private final ReadOnlyBooleanWrapper finishedProperty = new ReadOnlyBooleanWrapper(false);
	private String messageKey;
	/**
	 * Null means no explicit choice; isShowDiagnostics then derives the answer from the message
	 * type.
	 */
	private Boolean showDiagnostics = null;
	/**
	 * The supplier is asked again on every getDetailsAction call, and shouldShowLink makes such a
	 * call too.
	 */
	private Supplier<Runnable> detailsActionProvider;
	private boolean linkEnabled;

	public Message() {
		finishedProperty.set(true);
		// by default show the link
		withLinkEnabled(true);
	}

	public Message withLinkEnabled(boolean linkEnabled) {
		this.linkEnabled = linkEnabled;
		return this;
	}

	public Message withShowDiagnostics(Boolean showDiagnostics) {
		this.showDiagnostics = showDiagnostics;
		return this;
	}

	public Message withMessageType(MessageType messageType) {
		this.messageTypeProperty.set(messageType);
		return this;
	}

	public Message withText(String text) {
		// Encoded text fills title and details; plain text clears both, so a title or details from
		// earlier text never outlive it. The raw text is stored either way.
		if (StringHelper.isEncodedText(text)) {
			withTitle(StringHelper.getFirstEncodedLine(text));
			withDetails(StringHelper.getEncodedTextBody(text));
		}
		else {
			withTitle(null);
			withDetails(null);
		}
		this.textProperty.set(text);
		return this;
	}

	public Message withDelayedText(Supplier<String> plainTextSupplier) {
		finishedProperty.set(false);
		// Captured before switching to WAITING so the task can restore it; if no type was set the
		// backup is null, and getMessageType then yields NONE.
		final MessageType messageTypeBackup = messageTypeProperty.getValue();
		withMessageType(MessageType.WAITING);

		ThreadHelper.run(() -> {
			final String s = plainTextSupplier.get();
			withText(s);
			withMessageType(messageTypeBackup);
			// Set last, so a listener on finishedProperty finds the final text and the restored
			// type already in place.
			finishedProperty.set(true);
		});
		return this;
	}

	public Message withTitle(String title) {
		this.titleProperty.set(title);
		return this;
	}

	public Message withDetails(String details) {
		this.detailsProperty.set(details);
		return this;
	}

	public ReadOnlyBooleanProperty finishedProperty() {
		return finishedProperty.getReadOnlyProperty();
	}

	public String getDetails() {
		// Falls back only when details are null, not when they are blank; for plain text "x" the
		// details were cleared, so "x" is returned.
		return Optional.ofNullable(this.detailsProperty.get()).orElse(getText());
	}

	public String getTitle() {
		return Optional.ofNullable(this.titleProperty.get()).orElse(getMessageType().getDefaultTitle());
	}

	public String getText() {
		return this.textProperty.get();
	}

	public MessageType getMessageType() {
		return Optional.ofNullable(this.messageTypeProperty.get()).orElse(MessageType.NONE);
	}

	public boolean hasTitle() {
		// Checks the stored title only, so the type's default title that getTitle falls back to
		// does not count.
		return StringUtils.isNotBlank(this.titleProperty.get());
	}

	public boolean hasDetails() {
		return StringUtils.isNotBlank(this.detailsProperty.get());
	}

	@Override
	public String toString() {
		return "Message{" + "messageType=" + this.messageTypeProperty.get() + ", plain=" + this.textProperty.get()
		+ ", titleText=" + this.titleProperty.get() + ", detailsText=" + this.detailsProperty.get() + ", linkEnabled="
		+ isLinkEnabled() + ", linkVisible=" + shouldShowLink() + '}';
	}

	public boolean isShowDiagnostics() {
		// With no explicit choice, diagnostics are shown only for ERROR messages.
		return Objects.requireNonNullElseGet(showDiagnostics, () -> getMessageType() == MessageType.ERROR);
	}

	public Message withDetailsAction(Supplier<Runnable> detailsAction) {
		this.detailsActionProvider = detailsAction;
		return this;
	}

	public Runnable getDetailsAction() {
		if (this.detailsActionProvider != null) {
			return this.detailsActionProvider.get();
		}
		return null;
	}

	public boolean isLinkEnabled() {
		return linkEnabled;
	}

	/**
	 * Severity comes from the exception when it implements SeverityProvider and is ERROR
	 * otherwise; diagnostics are then set explicitly, true only for ERROR severity.
	 */
	public static Message fromThrowable(final Throwable exception) {
		MessageType severity;
		if (exception instanceof SeverityProvider) {
			severity = ((SeverityProvider) exception).getSeverity();
		}
		else {
			severity = MessageType.ERROR;
		}

		return new Message().withText(Messages.fromException(exception))
				.withMessageType(severity).withShowDiagnostics(severity == MessageType.ERROR);
	}

	public boolean shouldShowLink() {
		// Needs the link enabled plus either a non-blank stored title or a non-null details
		// action; checking the action invokes its supplier.
		return isLinkEnabled() && (hasTitle() || getDetailsAction() != null);
	}

	public boolean hasMessageKey() {
		return StringUtils.isNotBlank(messageKey);
	}

	public boolean shouldShow() {
		// A message without a key is never blacklisted, so it is always shown.
		return !isMessageKeyBlacklisted();
	}

	public void addKeyToBlacklist() {
		final boolean shouldShow = shouldShow();
		final boolean hasMessageKey = hasMessageKey();
		final Config config = BaseConfiguration.getConfig();
		// Skipped without a key or when the key is already listed, so this path adds no
		// duplicates; e.g. list "a" and key "b" become "a, b".
		if (hasMessageKey && shouldShow) {
			final String messageShownKeys = config.get(Config.Property.messageKeyBlackList);
			if (messageShownKeys == null) {
				config.set(Config.Property.messageKeyBlackList, messageKey);
			}
			else {
				config.set(Config.Property.messageKeyBlackList, messageShownKeys + ", " + messageKey);
			}
		}
	}

	public boolean isMessageKeyBlacklisted() {
		if (hasMessageKey()) {
			final Config config = BaseConfiguration.getConfig();
			final String messageKeyBlackList = config.get(Config.Property.messageKeyBlackList);
			if (messageKeyBlackList != null) {
				// The regex swallows spaces around commas, so "a , b" yields "a" and "b"; matching
				// is exact and case-sensitive.
				return Stream.of(messageKeyBlackList.split("\\s*,\\s*")).anyMatch(hay -> messageKey.equals(hay));
			}
		}
		else {
			return false;
		}
		return false;
	}

	public void removeKeyFromBlacklist() {
		if (hasMessageKey()) {
			final Config config = BaseConfiguration.getConfig();
			final String messageKeyBlackList = config.get(Config.Property.messageKeyBlackList);
			if (messageKeyBlackList != null) {
				// Drops every entry equal to the key and rejoins the rest with ", ".
				final String list = Stream.of(messageKeyBlackList.split("\\s*,\\s*")).filter(hay -> !messageKey.equals(hay))
						.collect(Collectors.joining(", "));

				// When nothing remains (e.g. list "b" with key "b"), the property is removed
				// rather than stored empty.
				if (StringUtils.isBlank(list)) {
					config.remove(Config.Property.messageKeyBlackList);
				}
				else {
					config.set(Config.Property.messageKeyBlackList, list);
				}
			}
		}
	}

	/**
	 * A null or blank key makes the blacklist methods change nothing and report the message as not
	 * blacklisted.
	 */
	public Message withMessageKey(String messageKey) {
		this.messageKey = messageKey;
		return this;
	}
}
