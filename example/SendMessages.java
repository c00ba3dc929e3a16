// Does the lobby server's part: sends one message a line of standard input, written as
// "command key=value ...", then prints the counters. Run after `mvn -B -q compile` with:
// java -cp target/classes example/SendMessages.java [processUrl]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.braritor.lobby.client.ProtoAccess;
import net.braritor.lobby.model.Message;
import net.braritor.lobby.server.LobbySession;
import net.braritor.lobby.service.SphericalLabs;

public class SendMessages {

    public static void main(String[] args) throws Exception {
        SphericalLabs labs = new SphericalLabs(new ProtoAccess.ObjectProvider() {
            // This example knows no game objects, so none is sent as an id.
            @Override
            public Object getObjectId(Object object) {
                return null;
            }

            @Override
            public Object getObjetById(Object id, Class clas) {
                return null;
            }
        });
        if (args.length > 0) labs.setProcessUrl(args[0]);
        labs.setEnabled(true);

        LobbySession session = new LobbySession("127.0.0.1", UUID.randomUUID().toString(),
                System.getProperty("os.name"), System.getProperty("os.version"), "1.0", Locale.getDefault());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            Map<String, Object> param = new LinkedHashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                param.put(pair[0], value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value);
            }
            labs.sendMessage(session, new Message(words[0], param));
        }

        // Shutdown lets the queued sends finish; the pool is empty once they have.
        labs.shutdown();
        while (labs.getCurrentThreadPoolSize() > 0) Thread.sleep(50);
        System.out.println("Sent: " + labs.getSent());
        System.out.println("Errors: " + labs.getErrors());
        System.out.println("LastError: " + labs.getLastError());
        System.out.println("RequestTime: " + labs.getRequestTime());
        System.out.println("HitsPerSecond: " + labs.getHitsPerSecond());
        System.out.println("MaxHitsPerSecond: " + labs.getMaxHitsPerSecond());
    }
}
