package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Fokusverwaltung der Tastatursteuerung.
 *
 */
public class FocusManager {

    private final Node rootNode;

    /**
     * Nimmt einen {@link Node} entgegen und verteilt Listener mittels
     * {@link #enhanceNode(Node)} auf diesen Knoten und
     * dessen Kinder, um das Fokus-Manager-Verhalten umzusetzen.
     *
     * @param rootNode
     */
    public FocusManager(final Node rootNode) {
        // Tab navigation always searches from this root, regardless of which node received the
        // key.
        this.rootNode = rootNode;
        // Rufe die enhance-Node Methode auf, um die Events zu registrieren.
        enhanceNode(rootNode);
    }

    /**
     * Diese Methode setzt für einen Node einen Event-Filter für die Tab-Taste. Ist dieser Knoten ein Parent, wird
     * rekursiv
     * auch den Kindern jeweils diese Methode eingesetzt.
     *
     * @param node
     */
    public void enhanceNode(final Node node) {
        //-- EventFilter setzen.
        node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Consuming the event stops JavaFX's own traversal. Filters run from the outermost
            // node inward, so the outermost enhanced ancestor handles Tab and inner filters never
            // see it.
            if (event.getCode() == KeyCode.TAB) {
                event.consume();
                // Entscheide die Gehrichtung in dem javafx-fokus.
                if (event.isShiftDown()) {
                    focusNext(rootNode, false);
                } else {
                    focusNext(rootNode, true);
                }
            }
        });

        // Wenn es eine eltern-Node ist, führe diese Methode bei allen Kindern aus.
        if (node instanceof Parent) {
            // Only the children present now get the filter. Nodes added later need their own
            // enhanceNode call.
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                enhanceNode(child);
            }
        }
    }

    /**
     * Diese Methode übernimmt die Steuerung der Tastaturnavigation.
     *
     * @param parent  Elterknoten (mögl. mit Kindern)
     * @param forward Richtung, gibt an ob die Liste an Focus-Kandidaten vorwärts oder rückwärts durchgelaufen wird.
     */
    public static void focusNext(final Node parent, final boolean forward) {
        // Ermittle alle fokussierbaren knoten und merke sie in einer Liste..
        List<Node> focusCandidates = getFocusCandidates(parent);

        // If no candidate exists, Tab does nothing.
        if (focusCandidates.isEmpty()) {
            // Keine Fokusanwärter
            return;
        }

        // Ermittle die Node welche momentan fokussiert ist.

        Node focusNode = getFocusNode(focusCandidates);

        int nextFocusIndex;

        // Wenn wir nicht auf einem Element im Fokus stehen
        // fokussiere das erste Element.
        if (focusNode == null) {
            nextFocusIndex = 0;

        } else {
            // Ermittle den nächsten Index
            int focusIndex = focusCandidates.indexOf(focusNode);
            // The index wraps at both ends. With 3 candidates, forward from index 2 gives 0, and
            // backward from 0 gives 2.
            nextFocusIndex = focusIndex + (forward ? 1 : -1);

            // Wenn wir über die grenze hinaus wollen, beginne von vorne.
            if (nextFocusIndex > focusCandidates.size() - 1) {
                nextFocusIndex = 0;
            }
            // Wenn wir über die grentze hinaus
            // suche das letzte..
            if (nextFocusIndex < 0) {
                nextFocusIndex = focusCandidates.size() - 1;
            }
        }
        //Fokus auf das neu ermittelte Element setzen.
        focusCandidates.get(nextFocusIndex).requestFocus();
    }

    /**
     * Ermittelt das momentan fokussierte Element.
     *
     * @param focusCandidates Liste an var fokusierbaren Elementen.
     * @return Null oder die momentan fokussierte Node.
     */
    private static Node getFocusNode(final List<Node> focusCandidates) {
        // The first candidate that reports focus wins; a null result means none of them has focus.
        return focusCandidates.stream().filter(FocusManager::isFocused).findFirst().orElse(null);
    }

    /**
     * Bestimme ob die Node und alle ihre Eltern sichtbar sind
     *
     * @param node
     * @return
     */
    private static boolean isVisibleInHierarchy(final Node node) {
        // A node outside any scene, or with an invisible ancestor, counts as not visible.
        if (node != null && node.getScene() != null && node.isVisible()) {
            if (node.getParent() == null)
                return true;
            else
                return isVisibleInHierarchy(node.getParent());
        }
        return false;
    }

    /**
     * Bestimme ob die einzelne Node direkt fokussiert oder ihr Kind eines ist
     *
     * @param node
     * @return
     */
    private static boolean isFocused(final Node node) {
        if (node instanceof NorriviaPasswordField) {
            // A password field counts as focused when its inner pin field has focus, because the
            // wrapper itself may not.
            return ((NorriviaPasswordField) node).getPinField().isFocused();
        } else {
            return node.isFocused();
        }
    }

    /**
     * Liste an var fokusierbaren Elementen.
     *
     * @param node
     * @return Liste an Fokuskandidaten.
     */
    private static List<Node> getFocusCandidates(final Node node) {
        List<Node> focusCandidates = new ArrayList<>();
        // Controls are treated as leaves, and their children are not searched. Depth-first
        // scene-graph order defines the tab order.
        if (node instanceof NorriviaPasswordField) {
            focusCandidates.add(node);
        } else if (node instanceof ButtonBase) {
            focusCandidates.add(node);
        } else if (node instanceof ComboBoxBase) {
            focusCandidates.add(node);
        } else if (node instanceof TextInputControl) {
            focusCandidates.add(node);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                focusCandidates.addAll(getFocusCandidates(child));
            }
        }
        // peek runs for every collected node, including disabled and hidden ones, because it comes
        // before the filters. Removing first keeps "focc" present exactly once on repeated calls.
        return focusCandidates.stream()
                .peek(n -> {
                    n.getStyleClass().remove("focc");
                    n.getStyleClass().add("focc");
                })
                .filter(n -> !n.isDisabled())
                //Filter darauf, dass die Node wirklich angezeigt wird, damit nicht angezeigte
                //Komponenten keinen Fokus erhalten.
                .filter(FocusManager::isVisibleInHierarchy)
                .toList();
    }
}
