package net.braritor.lobby.server;

import java.util.Locale;

/**
 * One client's connection to the lobby, with what the client reported about itself.
 */
public class LobbySession {

    private final String remoteAddress;
    private final String sessionUID;
    private final String platform;
    private final String platformVersion;
    private final String clientVersion;
    private final Locale locale;

    public LobbySession(String remoteAddress, String sessionUID, String platform, String platformVersion,
            String clientVersion, Locale locale) {
        this.remoteAddress = remoteAddress;
        this.sessionUID = sessionUID;
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.clientVersion = clientVersion;
        this.locale = locale;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getSessionUID() {
        return sessionUID;
    }

    /**
     * Platform and its version as the client reported them; "null null" when it reported neither.
     */
    public String getUserAgent() {
        return platform + " " + platformVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public Locale getLocale() {
        return locale;
    }
}
