package net.braritor.lobby.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alerts for operators, logged at SEVERE under the source's name.
 */
public class Alert {

    public static void sendAlert(String source, String message, Throwable cause) {
        Logger.getLogger(source).log(Level.SEVERE, message, cause);
    }
}
