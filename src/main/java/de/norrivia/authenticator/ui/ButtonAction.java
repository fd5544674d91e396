/*
 * Describes one dialog button: its caption, an optional timeout, two required IExecutable
 * callbacks, and default and cancel flags set fluently. The static assertOneDefaultAction picks a
 * default button in a list when none is flagged, matching captions from Messages
 * case-insensitively, and a caption is used only when exactly one button carries it.
 */
package de.norrivia.authenticator.ui;

import de.codecentric.messages.Messages;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ButtonAction {
    private String name;
    private Duration timeout;
    private IExecutable visibleExecutable;
    private IExecutable invisibleExecutable;

    private boolean defaultAction = false;
    private boolean cancelAction = false;

    /**
     * Both callbacks then default to simply returning true.
     */
    public ButtonAction(String name) {
        this(name, () -> true);
    }

    public ButtonAction(String name, IExecutable visibleExecutable) {
        this(name, null, visibleExecutable, () -> true);
    }

    public ButtonAction(String name, IExecutable visibleExecutable, IExecutable invisibleExecutable) {
        this(name, null, visibleExecutable, invisibleExecutable);
    }

    /**
     * Both executables are required and throw NullPointerException when null; a null timeout makes
     * isTimeOutAction false.
     */
    public ButtonAction(String name, Duration timeout, IExecutable executable, IExecutable invisibleExecutable) {
        super();
        this.name = name;
        this.timeout = timeout;
        this.visibleExecutable = Objects.requireNonNull(executable);
        this.invisibleExecutable = Objects.requireNonNull(invisibleExecutable);
    }

    /**
     * A single button always becomes default. Otherwise, when no button is flagged, captions are
     * tried in the order OK, Confirm, Retry, Quit, Close, Cancel, and the first one held by
     * exactly one button wins: for [Cancel, OK] OK is chosen, while two buttons named OK make it
     * skip on to Confirm. If nothing matches, no default is set; an empty list is left alone.
     */
    public static void assertOneDefaultAction(List<ButtonAction> buttonActions) {
        if (buttonActions.size() == 1) {
            buttonActions.get(0).setDefaultAction(true);
        } else if (!hasDefaultAction(buttonActions)) {
            List<String> primaryCaptions =
                List.of(Messages.get().dialogButtonOK(), Messages.get().dialogButtonConfirm(),
                    Messages.get().dialogButtonRetry(), Messages.get().dialogButtonQuit(),
                    Messages.get().dialogButtonClose(), Messages.get().dialogButtonCancel());

            for (String primaryCaption : primaryCaptions) {
                if (handleButtonActionForName(buttonActions, primaryCaption,
                    buttonAction -> buttonAction.setDefaultAction(true))) {
                    return;
                }
            }
        }
    }

    /**
     * Applies the consumer and returns true only for a unique case-insensitive caption match; zero
     * or several matches return false and change nothing.
     */
    private static boolean handleButtonActionForName(List<ButtonAction> buttonActions, String caption,
        Consumer<ButtonAction> consumer) {
        List<ButtonAction> candidateList = buttonActions.stream()
            .filter(buttonAction -> StringUtils.equalsIgnoreCase(caption, buttonAction.getName())).toList();

        if (candidateList.size() == 1) {
            consumer.accept(candidateList.get(0));
            return true;
        }

        return false;

    }

    private static boolean hasDefaultAction(List<ButtonAction> buttonActions) {
        for (ButtonAction buttonAction : buttonActions) {
            if (buttonAction.isDefaultAction()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Setters return this so the flags can be chained right after construction.
     */
    public ButtonAction setCancelAction(boolean cancelAction) {
        this.cancelAction = cancelAction;
        return this;
    }

    public ButtonAction setDefaultAction(boolean defaultAction) {
        this.defaultAction = defaultAction;
        return this;
    }

    public boolean isCancelAction() {
        return cancelAction;
    }

    public boolean isDefaultAction() {
        return defaultAction;
    }

    public String getName() {
        return name;
    }

    public boolean isTimeOutAction() {
        return timeout != null;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public IExecutable getVisibleExecutable() {
        return visibleExecutable;
    }

    public IExecutable getInvisibleExecutable() {
        return invisibleExecutable;
    }
}
