/*
 * Closes a popup when its close icon is clicked, by removing the icon's parent node from that
 * node's parent Pane.
 */
package sample;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.SVGPath;

public class ControllerForPopup {

    @FXML
    private SVGPath imageClose;


    @FXML
    public void initialize() {



    }

    @FXML
    public void onImageClicked(MouseEvent mouseEvent) {
        // The cast needs the popup's parent to be a Pane.
        Node popup = imageClose.getParent();
        ((Pane) popup.getParent()).getChildren().remove(popup);
    }
}
