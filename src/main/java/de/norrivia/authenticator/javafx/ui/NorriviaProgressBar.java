/*
 * Draws a fixed-size rounded progress bar from two stacked rectangles: a gradient background and a
 * left-aligned fill whose width is progress times the bar width. From construction, a colour
 * transition pulses the fill between two blues. A listener on the progress property resizes the
 * fill on each change, and at 1.0 or more it stops the pulse and sets a solid colour.
 */
package de.norrivia.authenticator.javafx.ui;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class NorriviaProgressBar extends StackPane {
    private Rectangle background;
    private Rectangle fill;

    /**
     * Min, max and preferred size are all set from these values, so layout keeps the bar at 250 by
     * 15 unless setWidth changes the width.
     */
    private double width = 250;
    private double height = 15;
    private DoubleProperty progress;
    private FillTransition fillTransition;

    public NorriviaProgressBar() {
        super.setMinSize(width, height);
        super.setMaxSize(width, height);
        super.setPrefSize(width, height);

        progress = new SimpleDoubleProperty(0.0);

        background = new Rectangle(width, height, Color.WHITE);
        background.setStyle("-fx-fill: linear-gradient(#EFEFEF, #FDFDFD, #EFEFEF);");
        background.setArcHeight(20);
        background.setArcWidth(20);
        background.setStroke(Paint.valueOf("#BBBBBB"));

        // Set the fill
        fill = new Rectangle(progress.get() * width, height);
        fill.setStroke(Color.TRANSPARENT);
        fill.setArcHeight(20);
        fill.setArcWidth(20);

        // StackPane
        super.getChildren().addAll(background, fill);
        super.setAlignment(Pos.CENTER_LEFT);

        // The transition is created before the listener is added, so fillTransition is never null
        // when a progress change reaches it.
        startFillAnimation();
        createProgressListener();
    }

    private void createProgressListener() {
        progress.addListener((observable, oldValue, newValue) -> {
            // For example, 0.4 on the default width gives a 100 px fill, and 1.2 first gives 300
            // px and is then clamped to 250 below.
            fill.setWidth(progress.doubleValue() * width);
            if (progress.doubleValue() >= 1.0) {
                fill.setWidth(width);
                fillTransition.stop();
                // static Color when animation is finished.
                fill.setFill(Color.valueOf("#007fad"));
            } else {
                // Calling play on a transition that is already running keeps it running, so this
                // only matters after a run that had reached 1.0.
                fillTransition.play();
            }
        });
    }

    private void startFillAnimation() {
        // This needs the fill rectangle to exist, which is why it is called after the fill is
        // created.
        fillTransition = new FillTransition(Duration.millis(1200), this.getFill());
        fillTransition.setFromValue(Color.valueOf("#007fad"));
        fillTransition.setToValue(Color.valueOf("#2cb3e8"));
        fillTransition.setCycleCount(Animation.INDEFINITE);
        // With auto-reverse and an indefinite cycle count, the colour goes back and forth, taking
        // 1200 ms in each direction.
        fillTransition.setAutoReverse(true);
        fillTransition.play();
    }

    @Override
    public void setWidth(double width) {
        // Storing the new width means later progress changes scale against it, and the fill is
        // recomputed right away for the current progress.
        this.width = width;
        super.setWidth(width);
        super.setMaxWidth(width);
        this.background.setWidth(width);
        this.fill.setWidth(progress.doubleValue() * width);
    }

    public void setProgress(double x) {
        // The property fires its listener only when the value actually changes, so setting the
        // same progress twice has no effect.
        progress.set(x);
    }

    public Rectangle getFill() {
        return fill;
    }

    public DoubleProperty progressProperty() {
        return progress;
    }
}
