package net.braritor.lobby.model;

/**
 * A lobby message: the command names what to do, the parameter is sent as JSON.
 */
public class Message {

    private final String command;
    private final Object param;

    public Message(String command, Object param) {
        this.command = command;
        this.param = param;
    }

    public String getCommand() {
        return command;
    }

    public Object getParam() {
        return param;
    }
}
