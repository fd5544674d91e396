/*
 * A JavaFX Button that shows the state of a DownloadInfo as an icon with a tooltip. setDownload
 * moves three change listeners and the visibility binding from any previous DownloadInfo to the
 * new one. A change of progress, state or message then reruns update. update picks an icon from
 * the state, or from the progress frames while downloading, and takes the tooltip from the
 * message. Image changes are queued onto the FX application thread through Platform.runLater.
 */
package de.norrivia.authenticator.javafx.ui;

import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.SettingsController;
import de.norrivia.authenticator.utils.ToolTipHelper;
import de.norrivia.portal.DownloadInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.StyleableProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadButton extends Button {

	/**
	 * Icons are loaded once, when the class is initialised, from absolute classpath paths through
	 * SettingsController's class.
	 */
	private static final Image ERROR_IMAGE = new Image(
			SettingsController.class.getResourceAsStream("/images/download_error.png"));

	private static final Image NEW_VERSION_IMAGE = new Image(
			SettingsController.class.getResourceAsStream("/images/download_available.png"));

	private static final Image DOWNLOAD_COMPLETE_IMAGE = new Image(
			SettingsController.class.getResourceAsStream("/images/download_16.png"));

	private static final Image PENDING_IMAGE = new Image(
			SettingsController.class.getResourceAsStream("/images/download_pending.png"));

	private static final Image CHECKING_IMAGE = new Image(
			SettingsController.class.getResourceAsStream("/images/download_checking.gif"));

	private static final Logger log = LoggerFactory.getLogger(DownloadButton.class);

	private DownloadInfo downloadInfo;

	private final ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> {
		update();
	};

	private final ChangeListener<DownloadInfo.State> stateListener = (observable, oldState, newState) -> {
		update();
	};

	private final ChangeListener<Message> messageListener = (observable, oldMessage, newMessage) -> {
		update();
	};

	private final ImageView imageView = new ImageView();

	/**
	 * Progress frames keyed 0 to 16, shared by every button and filled once by the static block
	 * below.
	 */
	private static final Map<Integer, Image> imageCache = new HashMap<>();

	static {
		// Loads 17 frames; leftPad pads the index to two digits, e.g. 7 gives download_07.png and
		// 16 gives download_16.png.
		for (int i = 0; i < 17; i++) {
			imageCache.put(i,
					new Image(SettingsController.class
							.getResourceAsStream("/images/download_" + StringUtils.leftPad("" + i, 2, "0") + ".png")));
		}
	}

	/**
	 * Starts hidden with the pending icon; setDownload later binds visibility to the DownloadInfo.
	 */
	public DownloadButton() {
		setImage(PENDING_IMAGE);
		this.setVisible(false);
	}

	/**
	 * Null is ignored. Exactly -1.0 gives the pending icon. A value in 0..1 selects frame (int)(16
	 * * value), e.g. 0.5 gives 8, 0.99 gives 15 and 1.0 gives 16. Any other value throws
	 * IllegalArgumentException.
	 */
	private void setProgress(Number newValue) {
		if (newValue != null) {
			if (newValue.doubleValue() == -1.0) {
				setImage(PENDING_IMAGE);
			} else if (newValue.doubleValue() >= 0 && newValue.doubleValue() <= 1) {
				int index = (int) (16 * newValue.doubleValue());
				setImage(imageCache.get(index));
			} else {
				throw new IllegalArgumentException("Ungültiger Wert: " + newValue);
			}
		}
	}

	/**
	 * Posts the change to the FX application thread. A null image leaves the ImageView's current
	 * picture in place, but the ImageView is still applied as the graphic through the
	 * StyleableProperty view of graphicProperty.
	 */
	private void setImage(Image image) {
		// Grafik im FX-Thread setzen
		Platform.runLater(() -> {
			if (image != null) {
				imageView.setImage(image);
			}
			((StyleableProperty<Node>) graphicProperty()).applyStyle(null, imageView);
		});
	}

	/**
	 * Detaches the three listeners and the visibility binding from the previous DownloadInfo
	 * first, so the old source can no longer trigger update on this button.
	 */
	public void setDownload(DownloadInfo downloadInfo) {
		if (this.downloadInfo != null) {
			this.downloadInfo.stateProperty().removeListener(stateListener);
			this.downloadInfo.progressProperty().removeListener(progressListener);
			this.downloadInfo.messageProperty().removeListener(messageListener);
			this.visibleProperty().unbind();
		}
		// A null argument throws NullPointerException here, after any previous source has already
		// been detached.
		this.downloadInfo = Objects.requireNonNull(downloadInfo);
		this.visibleProperty().bind(downloadInfo.visibleProperty());
		downloadInfo.progressProperty().addListener(progressListener);
		downloadInfo.stateProperty().addListener(stateListener);
		downloadInfo.messageProperty().addListener(messageListener);
		// Refreshes at once so the button shows the current state without waiting for the next
		// change.
		update();
	}

	private void update() {
		if (downloadInfo == null) {
			setImage(null);
			ToolTipHelper.setToolTip(this, null, null);
		} else {
			// Every listener call goes through this switch, so the icon always follows the current
			// state and not the property that changed.
			switch (downloadInfo.getState()) {
				case CHECKING :
					setImage(CHECKING_IMAGE);
					break;
				// Passing null here leaves the ImageView unchanged, because setImage replaces only
				// non-null images.
				case CHECKING_COMPLETE_NONE :
					setImage(null);
					break;
				case CHECKING_COMPLETE_NEW_VERSION :
					setImage(NEW_VERSION_IMAGE);
					break;
				case DOWNLOADING :
					// Progress is read only in this state, e.g. progress 0.25 selects frame 4.
					setProgress(downloadInfo.progressProperty().doubleValue());
					break;
				case DOWNLOAD_COMPLETE :
					setImage(DOWNLOAD_COMPLETE_IMAGE);
					break;
				case ERROR :
					setImage(ERROR_IMAGE);
					break;
				case NONE :
					setImage(null);
					break;
				// A state not listed above throws, with the state's name as the message.
				default :
					throw new RuntimeException("" + downloadInfo.getState());
			}
			// The message is used without a null check. If it has a title, the title becomes the
			// tooltip; otherwise its text is used.
			Message message = downloadInfo.messageProperty().get();
			String toolTipText;
			if (message.hasTitle())
				toolTipText = message.getTitle();
			else
				toolTipText = message.getText();
			ToolTipHelper.setToolTip(this, toolTipText);
		}

	}


}
