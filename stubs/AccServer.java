package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ACC alarm server (the real one commands the phones and is not rebuilt here).
 * It speaks the app's TCP protocol: XML TCPMessages, one after the other.
 * It answers Alive, JobAckn and the session control operations 11, 12, 21, 22, 23, 31, 32, 41, 42
 * and 51 from what it receives and its own small state, and pushes messages typed on standard input:
 *   job TEXT                       an alarm that needs acknowledgement
 *   info TEXT                      an info message
 *   update ACKNID REASON [WORKER;ADDRESS]   an update for a job it sent (279053, 327429, 327664, 327665)
 *   ma STATUS                      a new status for the last man alone message (327427, 327429)
 *   subscriber SENDERID NAME       the subscriber who uses the app with that number
 * Start: java stubs/AccServer.java PORT
 */
public class AccServer implements AutoCloseable {

    private static final Pattern MESSAGE = Pattern.compile("<TCPMessage>.*?</TCPMessage>", Pattern.DOTALL);

    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** Every message received from the app, as sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private int nextAcknId = 1;
    private int nextMonitoringId = 1;
    private final Map<Integer, String> jobIds = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private String subscriberStatus = "0";
    private String lastManAloneMessage;
    /** Standby teams by id; the first subscriber of a team is on standby. */
    private final Map<String, List<String>> teams = new LinkedHashMap<>();
    /** Hermes teams by name, each a list of subscriber;position;escalation step. */
    private final Map<String, List<String[]>> hermesTeams = new LinkedHashMap<>();
    private final String[][] hermesFunctions = { { "Shift leader", "0" }, { "Electrician", "1" } };

    public AccServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        teams.put("0", new ArrayList<>(List.of("0", "1", "2")));
        teams.put("1", new ArrayList<>(List.of("3", "4")));
        teams.put("2", new ArrayList<>(List.of("5", "6", "7")));
        teams.put("3", new ArrayList<>(List.of("8", "9")));
        hermesTeams.put("Boiler house", new ArrayList<>(List.<String[]>of(new String[] { "Meier", "0", "0" },
                new String[] { "Schmidt", "0", "1" })));
        hermesTeams.put("Water works", new ArrayList<>(List.<String[]>of(new String[] { "Huber", "0", "0" })));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public AccServer start() {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    clients.add(client);
                    Thread reader = new Thread(() -> read(client));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // server closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void read(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            char[] chars = new char[1024];
            for (int n; (n = in.read(chars)) != -1; ) {
                buffer.append(chars, 0, n);
                Matcher m = MESSAGE.matcher(buffer);
                int end = 0;
                while (m.find()) {
                    end = m.end();
                    received.add(m.group());
                    handle(client, m.group());
                }
                buffer.delete(0, end);
            }
        } catch (IOException closed) {
            // connection ended
        }
        clients.remove(client);
    }

    private synchronized void handle(Socket client, String xml) throws IOException {
        String sender = value(xml, "SenderID");
        switch (value(xml, "Type")) {
            case "Alive":
                send(client, message("Alive", "<ACCMessageData><SubscriberAddress>" + escape(sender)
                        + "</SubscriberAddress></ACCMessageData>"));
                break;
            case "JobAckn":
                int acknId = Integer.parseInt(value(xml, "AcknID"));
                if ("true".equalsIgnoreCase(value(xml, "AcknString")) && jobIds.containsKey(acknId)) {
                    send(client, update(acknId, "279053", "Acknowledgement counted", null));
                }
                break;
            case "SessionControl":
                sessionControl(client, sender, value(xml, "Operation"), values(xml, "Parameters"));
                break;
            default:
                break;
        }
    }

    private void sessionControl(Socket client, String sender, String operation, List<String> p) throws IOException {
        switch (operation) {
            case "11":
                send(client, standby());
                break;
            case "12":
                for (String team : p.get(2).split(";")) {
                    List<String> members = teams.get(team);
                    if (members != null) {
                        members.remove(p.get(0));
                        if (!p.get(1).equals("2")) {
                            members.add(Math.min(Integer.parseInt(p.get(1)), members.size()), p.get(0));
                        }
                    }
                }
                send(client, standby());
                break;
            case "21":
                names.put(sender, p.get(0));
                send(client, data("D", "0", String.valueOf(nextMonitoringId++)));
                break;
            case "22":
            case "23":
                send(client, data("D", operation.equals("22") ? "1" : "2", p.get(0)));
                break;
            case "31":
                subscriberStatus = p.get(0);
                send(client, data("ST", subscriberStatus, names.getOrDefault(sender, "Telefon number unknown")));
                break;
            case "32":
                send(client, data("ST", subscriberStatus, names.getOrDefault(sender, "Telefon number unknown")));
                break;
            case "41":
                send(client, hermes(sender));
                break;
            case "42":
                String user = names.getOrDefault(sender, "Huber");
                for (String team : p.get(1).split(";")) {
                    List<String[]> members = hermesTeams.get(team);
                    if (members != null) {
                        members.removeIf(member -> member[0].equals(user));
                        if (p.get(0).equals("0")) {
                            long position = members.stream().filter(member -> member[2].equals("0")).count();
                            members.add(new String[] { user, String.valueOf(position), "0" });
                        }
                    }
                }
                send(client, hermes(sender));
                break;
            case "51":
                names.put(sender, p.get(0));
                lastManAloneMessage = p.get(2);
                send(client, data("MA", lastManAloneMessage, "0"));
                break;
            default:
                break;
        }
    }

    /** Carries out one command line, as typed on standard input. */
    public synchronized void command(String line) throws IOException {
        String[] words = line.trim().split(" ", 2);
        String text = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "job":
            case "info":
                String jobId = UUID.randomUUID().toString().replace("-", "");
                String ackn = "";
                if (words[0].equals("job")) {
                    jobIds.put(nextAcknId, jobId);
                    ackn = "<AcknID>" + nextAcknId++ + "</AcknID>";
                }
                push(message(words[0].equals("job") ? "Job" : "Info", "<ACCMessageData><Message>" + escape(text)
                        + "</Message>" + ackn + "<JobID>" + jobId + "</JobID></ACCMessageData>"));
                break;
            case "update":
                String[] u = text.split(" ", 3);
                push(update(Integer.parseInt(u[0]), u[1], "Update " + u[1], u.length > 2 ? u[2] : null));
                break;
            case "ma":
                push(data("MA", lastManAloneMessage, text));
                break;
            case "subscriber":
                String[] s = text.split(" ", 2);
                names.put(s[0], s[1]);
                break;
            default:
                System.out.println("unknown command: " + line);
        }
    }

    private void push(String xml) throws IOException {
        for (Socket client : clients) {
            send(client, xml);
        }
    }

    private String update(int acknId, String reason, String text, String worker) {
        String subscriber = "";
        if (worker != null) {
            String[] w = worker.split(";", 2);
            subscriber = "<Subscriber>" + escape(w[0]) + "</Subscriber><SubscriberAddress>" + escape(w.length > 1 ? w[1] : "")
                    + "</SubscriberAddress>";
        }
        return message("Update", "<ACCMessageData><Message>" + escape(text) + "</Message><AcknID>" + acknId
                + "</AcknID>" + subscriber + "<JobID>" + jobIds.get(acknId) + "</JobID><Reason>" + reason
                + "</Reason></ACCMessageData>");
    }

    private String standby() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> team : teams.entrySet()) {
            rows.add("ServiceTeam");
            rows.add(team.getKey() + (team.getValue().isEmpty() ? "" : "," + String.join(",", team.getValue())));
        }
        return data("S", rows.toArray(new String[0]));
    }

    private String hermes(String sender) {
        String user = names.getOrDefault(sender, "Huber");
        List<String> rows = new ArrayList<>(List.of("SubscriberName", user));
        for (String[] function : hermesFunctions) {
            rows.addAll(List.of("EscalationRowFunction", function[0] + ";" + function[1]));
        }
        for (Map.Entry<String, List<String[]>> team : hermesTeams.entrySet()) {
            for (String[] member : team.getValue()) {
                rows.addAll(List.of("ServiceTeamSubscribers", team.getKey() + ";" + String.join(";", member)));
                if (member[0].equals(user)) {
                    String[] function = hermesFunctions[Integer.parseInt(member[2])];
                    rows.addAll(List.of("EscalationRow", function[0] + ";" + function[1]));
                }
            }
        }
        return data("ServiceTeamHermes", rows.toArray(new String[0]));
    }

    /** A SessionControl reply; rows are name/value pairs, or plain values named "Data". */
    private String data(String operation, String... rows) {
        boolean named = operation.equals("S") || operation.equals("ServiceTeamHermes");
        StringBuilder xml = new StringBuilder("<SessionControlData><Operation>" + operation
                + "</Operation><ResultCode>0</ResultCode><Data>");
        for (int i = 0, seq = 0; i < rows.length; i += named ? 2 : 1, seq++) {
            xml.append("<DataRow sequence=\"").append(seq).append("\" name=\"").append(named ? rows[i] : "Data")
                    .append("\">").append(escape(named ? rows[i + 1] : rows[i])).append("</DataRow>");
        }
        return message("SessionControl", xml.append("</Data></SessionControlData>").toString());
    }

    private static String message(String type, String additionalData) {
        return "<TCPMessage><Timestamp>" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())
                + "</Timestamp><SenderID>ACC</SenderID><Type>" + type + "</Type><AdditionalData>" + additionalData
                + "</AdditionalData></TCPMessage>";
    }

    /** Writes one message. */
    private static void send(Socket client, String xml) throws IOException {
        synchronized (client) {
            OutputStream out = client.getOutputStream();
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String value(String xml, String tag) {
        List<String> all = values(xml, tag);
        return all.isEmpty() ? "" : all.get(0);
    }

    private static List<String> values(String xml, String tag) {
        List<String> all = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            all.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&"));
        }
        return all;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        AccServer server = new AccServer(Integer.parseInt(args[0])).start();
        System.out.println("ACC server stand-in listening on port " + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.command(line);
            }
        }
    }
}
