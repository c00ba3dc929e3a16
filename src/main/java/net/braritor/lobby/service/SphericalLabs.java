/*
 * Forwards lobby messages to an HTTP processing endpoint in the background and exposes delivery
 * statistics and pool settings over JMX. sendMessage counts every call. When forwarding is
 * enabled, it also queues a task that posts the message parameter as gzip-compressed JSON to the
 * process URL plus the command name. Worker threads update the shared sent, error and timing
 * counters, which the getters read back and clear resets. When the pool and queue are full, the
 * rejection handler turns forwarding off until setEnabled(true). The constructor registers the
 * bean under a fixed name, so shutdown must run before another instance is created.
 */
package net.braritor.lobby.service;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.management.ObjectName;

import net.braritor.lobby.client.ProtoAccess;
import net.braritor.lobby.gen.JSONGameAccess;
import net.braritor.lobby.model.Message;
import net.braritor.lobby.server.LobbySession;
import net.braritor.mobile.io.json.JSONWriter;
import net.braritor.util.CallCounter;

public class SphericalLabs implements SphericalLabsMXBean, RejectedExecutionHandler {

    private String processUrl = "http://localhost:9000/process/lobby/";
    /**
     * Starts false, so nothing is sent until it is enabled over JMX; it is written by JMX and the
     * rejection handler and read on every sendMessage call.
     */
    private volatile boolean enabled = false;
    /**
     * sent counts only requests that got a response; errors counts every failure, including ones
     * before a connection opened.
     */
    private int sent, errors;
    /**
     * Milliseconds summed over successful sends only.
     */
    private long totalTime;
    private String lastError;
    /**
     * Counts sendMessage calls per second whether or not forwarding is enabled.
     */
    private CallCounter counter = new CallCounter();
    private final JSONGameAccess json;
    private final ThreadPoolExecutor executor;

    public SphericalLabs(ProtoAccess.ObjectProvider objectProvider) {

        // Extra threads beyond the 10 core ones start only once the 100-slot queue is full: tasks
        // 11 to 110 wait in the queue, 111 to 150 get new threads, and a 151st outstanding task is
        // rejected; extra threads end after 5 idle seconds.
        executor = new ThreadPoolExecutor(
            10, // core pool of 10 threads
            50, // maximum of 50 threads
            5, TimeUnit.SECONDS,
            new LinkedBlockingQueue(100), // queue that can hold 100 items
            new ThreadFactory() {
                ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = defaultFactory.newThread(r);
                    // Gives names such as SphericalLabs-pool-1-thread-3, so these workers stand
                    // out in thread dumps.
                    t.setName("SphericalLabs-"+t.getName());
                    return t;
                }
            }
        );

        // Rejected tasks go to rejectedExecution instead of throwing RejectedExecutionException at
        // the caller of sendMessage.
        executor.setRejectedExecutionHandler(this);

        json = new JSONGameAccess() {

            @Override
            protected Object getObjectId(Object object) {
                return objectProvider.getObjectId(object);
            }

            @Override
            protected Object getObjetById(Object id, Class clas) {
                return objectProvider.getObjetById(id, clas);
            }

            @Override
            protected void saveObject(JSONWriter serializer, Object object) throws IOException {
                // Byte arrays are written as a fixed placeholder text, never as their contents.
                if (object != null && object instanceof byte[]) {
                    // raw bytes are never sent, they may hold personal data
                    serializer.value("[pii data removed]");
                }
                else if (object != null && object instanceof Integer) {
                    // Integers are written directly as numbers; every other value goes to the
                    // inherited saveObject.
                    serializer.value( ((Integer)object).intValue() );
                }
                else {
                    super.saveObject(serializer, object);
                }
            }
        };

        try {
            // Registration under a name that is already registered fails, so a second instance
            // ends in IllegalStateException unless shutdown ran on the first.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName("net.braritor.lobby:type=SphericalLabs"));
        }
        catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Runs on the thread that called sendMessage. The rejected message is dropped, and because
        // no new tasks are queued, the backlog can drain.
        enabled = false; // turn off sphericallabs so queue size goes down!

        Alert.sendAlert("SphericalLabs",
                "rejectedExecution!" +
                " queueSize=" + getQueueSize() +
                " poolSize=" + getActiveThreadPoolSize() +
                " hitsPerSecond=" + getHitsPerSecond() +
                " lastError=" + lastError, null
        );
    }

    @Override
    public void setThreadPoolSize(int size) {
        // Applies to the live pool; surplus core threads end when they next fall idle.
        executor.setCorePoolSize(size);
    }
    @Override
    public int getThreadPoolSize() {
        return executor.getCorePoolSize();
    }
    @Override
    public int getCurrentThreadPoolSize() { return executor.getPoolSize(); }
    @Override
    public void setThreadPoolMaxSize(int size) {
        executor.setMaximumPoolSize(size);
    }
    @Override
    public int getThreadPoolMaxSize() {
        return executor.getMaximumPoolSize();
    }
    @Override
    public int getActiveThreadPoolSize() {
        return executor.getActiveCount();
    }
    @Override
    public int getLargestThreadPoolSize() {
        return executor.getLargestPoolSize();
    }

    public void shutdown() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("net.braritor.lobby:type=SphericalLabs"));
        }
        catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Tasks already queued still run; later submissions are rejected and reach
        // rejectedExecution, which disables forwarding.
        executor.shutdown();
    }

    @Override
    public void clear() {
        // Pool settings and enabled are left unchanged.
        sent  = 0;
        errors  = 0;
        totalTime  = 0;
        lastError = null;
        counter.reset();
    }

    @Override
    public String getProcessUrl() {
        return processUrl;
    }

    @Override
    public void setProcessUrl(String processUrl) {
        this.processUrl = processUrl;
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getSent() {
        return sent;
    }

    @Override
    public int getErrors() {
        return errors;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public int getRequestTime() {
        // Average milliseconds per successful send, or -1 before the first; e.g. 4 sends totalling
        // 1000 ms give 250.
        if (sent==0) return -1;
        return (int)(totalTime / sent);
    }

    @Override
    public int getQueueSize() {
        return executor.getQueue().size();
    }

    @Override
    public int getHitsPerSecond() {
        return counter.getCount();
    }

    @Override
    public int getMaxHitsPerSecond() {
        return counter.getMax();
    }

    public void sendMessage(final LobbySession session, final Message msg) {

        // Counted before the enabled check, so the hit rate still shows traffic while forwarding
        // is off.
        counter.add();

        if (!enabled) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                URLConnection conn = null;
                try {
                    long startTime = System.nanoTime();
                    // For a command named login the URL is the base URL followed by login.
                    conn = new URL(processUrl+msg.getCommand()).openConnection();

                    // Without these limits a silent endpoint could hold a worker thread
                    // indefinitely and fill the pool.
                    conn.setConnectTimeout( 5000 );
                    conn.setReadTimeout( 5000 );

                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.addRequestProperty("X-Forwarded-For", session.getRemoteAddress());
                    conn.setRequestProperty("Cookie","JSESSIONID="+session.getSessionUID());

                    String clientUserAgent = session.getUserAgent();

                    // The literal text "null null" is replaced with "Java/" followed by the
                    // running JVM version.
                    if ("null null".equals(clientUserAgent)) {
                        clientUserAgent = "Java/" + System.getProperty("java.version");
                    }

                    conn.setRequestProperty("User-Agent",clientUserAgent+", "+ session.getClientVersion());

                    // Locale text such as en_US becomes the header form en-US; a null locale is
                    // sent as the text null.
                    conn.addRequestProperty("Accept-Language", String.valueOf(session.getLocale()).replace("_", "-"));

                    // Date header in RFC 1123 format, UTC
                    String now = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
                    conn.setRequestProperty("Date", now);

                    // Closing the stream in finally writes the gzip trailer before the response is
                    // read; without it the endpoint receives a truncated body.
                    GZIPOutputStream gout = new GZIPOutputStream(conn.getOutputStream());
                    try {
                        json.save(gout, msg.getParam());
                    } finally {
                        gout.close();
                    }

                    // Reading the response waits for the endpoint; an HTTP error status throws
                    // here and lands in the catch below.
                    String result = ProfileServer.toString(conn.getInputStream());

                    // Nanoseconds divided by 1,000,000 give milliseconds, covering connect, upload
                    // and response.
                    long estimatedTime = (System.nanoTime()-startTime)/1000000;

                    // Both counters change under the instance lock, so concurrent workers don't
                    // lose increments.
                    synchronized (SphericalLabs.this) {
                        sent++;
                        totalTime += estimatedTime;
                    }

                    Logger.getLogger(SphericalLabs.class.getName()).log(Level.INFO, "SL result: {0} took {1}", new Object[]{result,estimatedTime});
                }
                catch (Throwable ex) {

                    // Timeouts, HTTP error statuses and serialization failures are all counted
                    // here.
                    synchronized (SphericalLabs.this) {
                        errors++;
                    }

                    lastError = ex.toString();
                    try {
                        // Appends the endpoint's error body when one exists; if the connection was
                        // never opened, this lookup fails and the inner catch records that
                        // instead.
                        InputStream errorStream = ((HttpURLConnection) conn).getErrorStream();

                        if (errorStream != null) {
                            lastError += '\n' + ProfileServer.toString(errorStream);
                        }
                    }
                    catch (Throwable th) {
                        lastError += "\nUnable to get ErrorStream: " + th;
                    }
                    Logger.getLogger(SphericalLabs.class.getName()).log(Level.WARNING, "SL error: "+lastError, ex);
                }
            }
        });
    }
}
