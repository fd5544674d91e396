/*
 * Ranks validation outcomes by severity through declaration order; each constant also records
 * whether it blocks and which MessageType, and therefore which icon, it shows. The comparison
 * helpers and getMax rely on compareTo, so ordinal position decides which of two statuses wins.
 */
package de.norrivia.authenticator.domain.valueobjects.validation;

import de.norrivia.authenticator.javafx.controllers.MessageType;

import java.util.Collection;

import javafx.scene.image.ImageView;

/**
   * Kritikalität in Enum, dessen Reihenfolge sich nach Schwere richtet
   * (Enum-Reihenfolge nicht ändern, da genutzt für compareTo!)
   */
  public enum ValidationStatus {
    UNKNOWN(false, null),
    OK(false, null),
    /**
     * Blocking and severity are independent: this blocking status ranks below the non-blocking
     * warnings and errors.
     */
    BLOCKING_TRIVIAL(true, MessageType.INFORMATION),
    OK_ALWAYS_SHOW(false, null),
    PROCESSING(true, MessageType.WAITING),
    NON_BLOCKING_INFO(false, MessageType.INFORMATION),
    BLOCKING_INFO(true, MessageType.INFORMATION),
    NON_BLOCKING_WARN(false, MessageType.WARNING),
    NON_BLOCKING_ERROR(false, MessageType.ERROR),
    BLOCKING_WARN(true, MessageType.WARNING),
    BLOCKING_ERROR(true, MessageType.ERROR);
    private final boolean blocker;
    private final MessageType messageType;


    ValidationStatus(final boolean blocker, final MessageType messageType) {
      this.blocker = blocker;
      this.messageType = messageType;
    }

    public boolean isBlocker() {
      return this.blocker;
    }

    /**
     * Strictly greater ordinal, e.g. BLOCKING_WARN.isHigherThan(NON_BLOCKING_ERROR) is true.
     */
    public boolean isHigherThan(final ValidationStatus other) {
      return other.compareTo(this) < 0;
    }

    public boolean isHigherEqual(final ValidationStatus other) {
      return other.compareTo(this) <= 0;
    }

    public boolean isLowerEqual(final ValidationStatus other) {
      return other.compareTo(this) >= 0;
    }

    public static ValidationStatus getMax(final ValidationStatus a, final ValidationStatus b) {
      // On a tie b is returned, which is the same constant.
      if (a.isHigherThan(b)) {
        return a;
      } else {
        return b;
      }
    }

    public static ValidationStatus getMax(final Collection<ValidationStatus> severities) {
      ValidationStatus result = null;
      // An empty collection yields null rather than a status, and a null element makes the
      // comparison throw.
      if (severities.isEmpty()) {
        return null;
      }

      // Seeding with the first element gives the loop a real status to compare against; for
      // example, {OK, NON_BLOCKING_ERROR, BLOCKING_WARN} ends with BLOCKING_WARN.
      result = severities.iterator().next();

      for (final ValidationStatus validationStatus : severities) {
        result = getMax(validationStatus, result);
      }
      return result;
    }


    public ImageView getIcon() {
      // UNKNOWN, OK and OK_ALWAYS_SHOW have no MessageType and so no icon; for the others a new
      // ImageView is built on each call.
      if(getMessageType() == null) {
        return null;
      }
      return new ImageView(getMessageType().getImage());
    }

    public MessageType getMessageType() {
      return this.messageType;
    }
  }
