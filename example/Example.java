// Example: connects to a Sixp server, logs in, prints a table snapshot and a news text, then
// subscribes to the table and prints the updates it gets for a number of seconds.
// Run: java -cp target/classes example/Example.java localhost:<port> <user> <password> [seconds]
import java.util.Vector;

import Six.Sixp.Client.*;
import Six.Sixp.Client.Error;

public class Example {
    public static void main(String[] args) throws Exception {
        // Fewer than three arguments ends the program here with an ArrayIndexOutOfBoundsException,
        // before any client is created.
        String address = args[0], user = args[1], password = args[2];
        // The optional fourth argument sets how long updates are printed; without it the program
        // listens for 10 seconds.
        int seconds = args.length > 3 ? Integer.parseInt(args[3]) : 10;

        Client client = new Client();
        // The handler turns debug logging off through getIsDebugLoggingEnabled, so only the other
        // levels are printed.
        client.SetLogging(new IClientLogging() {
            public void OnLogMessage(LogLevel level, String message) { System.out.println("log " + level + ": " + message); }
            public void OnLogMessage(LogLevel level, String format, Exception ex) { System.out.println("log " + level + ": " + format + " " + ex); }
            public boolean getIsDebugLoggingEnabled() { return false; }
        });

        // The address string may also name several servers or use the other forms that
        // CreateSession accepts. Every session event only prints a line, so nothing else here
        // depends on them.
        ISession session = client.CreateSession(address, new ISessionEventListener() {
            public void OnError(ISession s, SixpServerSettings server, Error errno, String text) { System.out.println("error " + errno + ": " + text); }
            public void OnConnecting(ISession s, SixpServerSettings server, boolean reconnecting) { System.out.println("connecting"); }
            public void OnConnected(ISession s, SixpServerSettings server, boolean reconnecting) { System.out.println("connected"); }
            public void OnDisconnected(ISession s, boolean unexpected) { System.out.println("disconnected"); }
            public void OnLoggedIn(ISession s, boolean reconnecting) { System.out.println("logged in"); }
            public void OnLoggedOut(ISession s, SixpServerSettings server, Error errno, String text) { System.out.println("logged out " + errno + ": " + text); }
            public void OnTimingInfo(ISession s, long pingTime, long delay, long queueSize) { System.out.println("ping " + pingTime + " delay " + delay + " queue " + queueSize); }
        });
        // The finally block disposes the session before the client, even when connecting, logging
        // in or a query throws.
        try {
            run(session, user, password, seconds);
        } finally {
            session.Dispose();
            client.Dispose();
        }
    }

    static void run(ISession session, String user, String password, int seconds) throws Exception {
        // Connect and Login both block until they finish. A snapshot query on a session that is
        // not logged in throws SixpExceptionNotLoggedIn.
        session.Connect();
        session.Login(new ClassicLogin(user, password));

        ISnapshotRequester snapshot = session.CreateSnapshotRequester();
        IRecordSet table = snapshot.Query("equities", 10);
        StringBuilder names = new StringBuilder();
        // The header comes from the field info set, so its columns are in the same order as the
        // fields of each row below.
        for (FieldInfo f : table.GetFieldInfoSet().elements())
            names.append(f.GetName()).append(" | ");
        System.out.println(names);
        for (IDataRow row : table.Rows()) {
            StringBuilder line = new StringBuilder();
            for (Field f : row.Fields())
                line.append(f.GetValue()).append(" | ");
            System.out.println(line);
        }
        // This prints the whole text in one blocking call. Asking for the Table format here would
        // throw an invalid-parameter exception.
        System.out.println(snapshot.QueryText("news/1", 10, AcceptFormat.Text));

        // The third argument true keeps the request open as a subscription after the table is
        // filled. The listener is what prints the live changes.
        IRequest subscription = session.CreateRequest("equities", AcceptFormat.Table, true, new IRequestEventListener() {
            public void OnInitTable(IRequest r, int rows) { System.out.println("subscribed, " + rows + " rows"); }
            public void OnTableFilled(IRequest r) { }
            public void OnRecordUpdate(IRequest r, Vector<Update> updates) {
                for (Update u : updates) {
                    // Initial updates repeat the rows that the snapshot above already printed, so
                    // only the later changes reach the output.
                    if (u.GetUpdateType() == UpdateType.Initial)
                        continue;
                    StringBuilder line = new StringBuilder(u.GetUpdateType() + " " + u.GetKey() + ":");
                    for (Field f : u.GetFields())
                        line.append(" ").append(f.GetFieldInfo().GetName()).append("=").append(f.GetValue());
                    System.out.println(line);
                }
            }
            public void OnClearTable(IRequest r) { System.out.println("table cleared"); }
            public void OnError(IRequest r, Error error, String text) { System.out.println("request error " + error + ": " + text); }
            public void OnFieldSetReceived(IRequest r, FieldInfoSet fields) { }
            public void OnText(IRequest r, String text) { }
            public void OnDestroyed(IRequest r) { System.out.println("subscription ended"); }
        });
        // ExecuteAsync returns at once, and the listener is called from another thread while main
        // sleeps.
        subscription.ExecuteAsync();
        // The 1000L makes the product a long, so a large seconds value cannot overflow int.
        Thread.sleep(seconds * 1000L);

        // Disposing the request ends the subscription, and the listener then prints "subscription
        // ended".
        subscription.Dispose();
    }
}
