// Stand-in for the SafetyCam dash cam (a device; not the maker's firmware): a plain TCP server that answers the
// app's JSON commands the way camera/safetyCam/data describes them. Command port 8988 (SafetyCamDataSender),
// file-write port 8990 (SafetyCamFileWriter). Setting: bind host (argument or system property dashcam.host,
// default 127.0.0.1); the app reaches it through the preference SafetyCamConnectionManager.PREF_CAMERA_HOST.
package dashcam;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The camera: it has recorded continuously for the last day (in one-minute loop segments), keeps a catalogue of
 * files on its SD card, cuts loop files for a requested range (LOOP_FILE), hands them out (FILE_TRANSFER), deletes
 * them (DELETE), formats the card (FORMAT), sets its clock (SET_TIME) and applies firmware or config files written
 * to it (UPDT).
 */
public final class DashCam implements Closeable {

    public static final int COMMAND_PORT = 8988;
    public static final int FILE_PORT = 8990;
    /** Size of each cut loop file. */
    static final int SEGMENT_BYTES = 4096;

    public final String serialNumber;
    public volatile String firmwareVersion = "1.0.0";
    public volatile String configName = "default.cfg";
    /** Camera clock minus real time, ms (SET_TIME). */
    public volatile long clockOffset;
    /** Start of the recorded range, ms. */
    public volatile long recordedSince = System.currentTimeMillis() - 24 * 3600_000L;

    private final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<>());
    private final Map<String, ByteArrayOutputStream> received = Collections.synchronizedMap(new TreeMap<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket commandServer;
    private final ServerSocket fileServer;

    private DashCam(String host, String serialNumber) throws IOException {
        this.serialNumber = serialNumber;
        InetAddress address = InetAddress.getByName(host);
        commandServer = new ServerSocket(COMMAND_PORT, 4, address);
        try {
            fileServer = new ServerSocket(FILE_PORT, 4, address);
        } catch (IOException e) {
            commandServer.close();
            throw e;
        }
        accept(commandServer, true);
        accept(fileServer, false);
    }

    public static DashCam start(String serialNumber) throws IOException {
        return start(System.getProperty("dashcam.host", "127.0.0.1"), serialNumber);
    }

    /** On a host of its own (e.g. another 127.x.y.z), so runs side by side keep the camera's fixed ports apart. */
    public static DashCam start(String host, String serialNumber) throws IOException {
        return new DashCam(host, serialNumber);
    }

    /** The files on the card (name -> bytes), for a look from outside. */
    public Map<String, byte[]> files() {
        return files;
    }

    /** The ReqType of every command received, in order. */
    public List<String> commands() {
        return commands;
    }

    private void accept(ServerSocket server, boolean commandPort) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread c = new Thread(() -> serve(socket, commandPort), "dashcam-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "dashcam-accept");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket, boolean commandPort) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    return;
                }
                if (commandPort) {
                    JsonObject request = JsonParser.parseString(new String(frame, StandardCharsets.UTF_8)).getAsJsonObject();
                    byte[] reply = handle(request);
                    synchronized (out) {
                        out.write(Integer.toString(reply.length).getBytes(StandardCharsets.US_ASCII));
                        out.write(',');
                        out.write(reply);
                        out.flush();
                    }
                } else {
                    byte[] reply = writeChunk(frame).getBytes(StandardCharsets.UTF_8);
                    out.write(Integer.toString(reply.length).getBytes(StandardCharsets.US_ASCII));
                    out.write(',');
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // connection dropped
        }
    }

    /** A frame: decimal length, ',', that many bytes. Null at the end of the stream. */
    static byte[] readFrame(InputStream in) throws IOException {
        StringBuilder digits = new StringBuilder();
        int ch;
        while ((ch = in.read()) != ',') {
            if (ch < 0) {
                return null;
            }
            digits.append((char) ch);
        }
        int length = Integer.parseInt(digits.toString().trim());
        byte[] data = in.readNBytes(length);
        if (data.length < length) {
            return null;
        }
        return data;
    }

    /** "name|size|offset|length," then the chunk; the reply repeats the header with status 1 (0 when out of order). */
    private String writeChunk(byte[] frame) {
        int comma = 0;
        while (frame[comma] != ',') {
            comma++;
        }
        String header = new String(frame, 0, comma, StandardCharsets.UTF_8);
        String[] t = header.split("\\|");
        String name = t[0];
        long offset = Long.parseLong(t[2]);
        int length = Integer.parseInt(t[3]);
        ByteArrayOutputStream file = received.computeIfAbsent(name, k -> new ByteArrayOutputStream());
        int status = 0;
        synchronized (file) {
            if (offset == 0) {
                file.reset();
            }
            if (file.size() == offset && frame.length - comma - 1 == length) {
                file.write(frame, comma + 1, length);
                status = 1;
            }
        }
        return header + "," + status;
    }

    private byte[] handle(JsonObject request) throws IOException {
        String type = request.get("ReqType").getAsString();
        commands.add(type);
        JsonObject data = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("ReqType", type);
        reply.addProperty("Timestamp", System.currentTimeMillis() + clockOffset);
        reply.addProperty("status", 200);
        switch (type) {
            case "GET_INFO": {
                JsonObject info = new JsonObject();
                info.addProperty("serialNumber", serialNumber);
                info.addProperty("macAddress", "02:00:00:00:00:01");
                JsonObject fw = new JsonObject();
                fw.addProperty("name", "firmware.bin");
                fw.addProperty("version", firmwareVersion);
                info.add("firmware", fw);
                JsonObject cfg = new JsonObject();
                cfg.addProperty("name", configName);
                info.add("config", cfg);
                reply.add("data", info);
                break;
            }
            case "CATALOGUE": {
                JsonArray list = new JsonArray();
                synchronized (files) {
                    for (Map.Entry<String, byte[]> f : files.entrySet()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("fname", f.getKey());
                        o.addProperty("fsize", f.getValue().length);
                        o.addProperty("fSHA", Integer.toHexString(java.util.Arrays.hashCode(f.getValue())));
                        list.add(o);
                    }
                }
                reply.add("data", list);
                break;
            }
            case "LOOP_FILE": {
                long from = data.get("time").getAsLong();
                long to = from + data.get("duration").getAsLong() * 1000L;
                int view = data.get("type").getAsInt();
                long now = System.currentTimeMillis() + clockOffset;
                JsonArray names = new JsonArray();
                for (long t = Math.max(from, recordedSince) / 60_000L * 60_000L; t < Math.min(to, now); t += 60_000L) {
                    if (view == 1 || view == 3) {
                        names.add(cut(t, "A"));
                    }
                    if (view == 2 || view == 3) {
                        names.add(cut(t, "B"));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("file", names);
                reply.add("data", o);
                break;
            }
            case "FILE_TRANSFER": {
                byte[] content = files.get(data.get("fname").getAsString());
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(content == null ? 0 : 1);
                if (content != null) {
                    b.write(content);
                }
                return b.toByteArray();
            }
            case "DELETE": {
                String name = data.get("fname").getAsString();
                if (files.remove(name) == null) {
                    reply.addProperty("status", 404);
                    reply.addProperty("err", "No such file");
                }
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                reply.add("data", o);
                break;
            }
            case "FORMAT": {
                boolean all = "ALL".equals(data.get("type").getAsString());
                synchronized (files) {
                    files.keySet().removeIf(n -> all || n.startsWith("E_"));
                }
                reply.addProperty("data", "0x00");
                break;
            }
            case "SET_TIME": {
                long time = data.get("time").getAsLong();
                clockOffset = time - System.currentTimeMillis();
                JsonObject o = new JsonObject();
                o.addProperty("time", time);
                reply.add("data", o);
                break;
            }
            case "UPDT": {
                String name = data.get("fname").getAsString();
                ByteArrayOutputStream file = received.remove(name);
                if (file == null || file.size() != data.get("fsize").getAsLong()) {
                    reply.addProperty("status", 400);
                    reply.addProperty("err", "Update file incomplete");
                } else if ("FIRMWARE".equals(data.get("type").getAsString())) {
                    firmwareVersion = name.replaceAll("\\.[^.]*$", "");
                } else {
                    configName = name;
                }
                break;
            }
            default:
                reply.addProperty("status", 400);
                reply.addProperty("err", "Unknown request " + type);
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Cuts the loop file of one camera view for the minute starting at t; its bytes name the minute and view. */
    private JsonObject cut(long t, String view) {
        String name = "L_" + (t / 1000L) + "_" + view + "_.mp4";
        byte[] content = new byte[SEGMENT_BYTES];
        byte[] label = (serialNumber + " " + view + " " + t).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < content.length; i++) {
            content[i] = label[i % label.length];
        }
        files.put(name, content);
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    /** Adds an event recording (E_ files are what FORMAT of events clears). */
    public void addEventFile(String name, byte[] content) {
        files.put(name, content);
    }

    @Override
    public void close() throws IOException {
        commandServer.close();
        fileServer.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("dashcam.host", args[0]);
        }
        start(args.length > 1 ? args[1] : "DC_0001".substring(3));
        System.out.println("Dash-cam stand-in on " + System.getProperty("dashcam.host", "127.0.0.1") + ":" + COMMAND_PORT + "/" + FILE_PORT);
        Thread.currentThread().join();
    }
}
