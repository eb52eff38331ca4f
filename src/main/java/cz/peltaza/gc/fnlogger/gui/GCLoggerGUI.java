package cz.peltaza.gc.fnlogger.gui;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class GCLoggerGUI extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // GCLoggerGUIView is built with this application as its owner, and show then displays that
        // view's frame.
        show(new GCLoggerGUIView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Nothing is configured here.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of GCLoggerGUI
     */
    public static GCLoggerGUI getApplication() {
        // Returns the single instance created by launch; it is only valid after launch has run.
        return Application.getInstance(GCLoggerGUI.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch starts the application on the event dispatch thread, which then calls startup.
        launch(GCLoggerGUI.class, args);
    }
}
