package sample;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // sample.fxml is looked up beside Main in package sample; the test loads the same file
        // through Main.class.
        Parent root = FXMLLoader.load(getClass().getResource("sample.fxml"));
        primaryStage.setTitle("Luxafor Pomodoro timer");
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
    }

    // The Controller's device timer is no daemon thread: end the program with the window
    @Override
    public void stop() {
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
