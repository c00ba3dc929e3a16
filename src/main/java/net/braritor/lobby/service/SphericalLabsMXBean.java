/*
 * Defines the management interface for the lobby forwarding service. Each getter and setter pair
 * becomes a writable attribute, and a getter alone becomes a read-only attribute. clear and the
 * pool-size setters act on the running instance.
 */
package net.braritor.lobby.service;

/**
 * Attributes visible under net.braritor.lobby:type=SphericalLabs. Pool sizes and Enabled can be
 * changed on the running instance.
 */
public interface SphericalLabsMXBean {

    public String getProcessUrl();
    public void setProcessUrl(String processUrl);
    public boolean getEnabled();
    public void setEnabled(boolean enabled);
    public int getSent();
    public int getErrors();
    public String getLastError();
    public int getRequestTime();
    public int getQueueSize();
    public void clear();
    public int getHitsPerSecond();
    public int getMaxHitsPerSecond();
    public void setThreadPoolSize(int size);
    public int getThreadPoolSize();
    public void setThreadPoolMaxSize(int size);
    public int getThreadPoolMaxSize();
    public int getCurrentThreadPoolSize();
    public int getActiveThreadPoolSize();
    public int getLargestThreadPoolSize();

}
