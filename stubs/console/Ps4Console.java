/*
 * Stand-in for the PS4 that the app casts the phone's screen to (a device, which is not rebuilt here).
 * run.sh runs it in network namespace ps4 (10.77.0.2): java Ps4Console.java [--jpeg FILE] NAME...
 * - answers discovery (SRCH * HTTP/1.1) on UDP 987 with one "HTTP/1.1 200 Ok" datagram holding
 *   host-name:NAME for each NAME; without names it answers nothing;
 * - reads the app's packets on UDP 20000 (16-byte header as scejpPhomeCast.EditTele writes it, then data
 *   from FF D8 to FF D9), joins the packets of a message by index, writes the newest JPEG frame (0xbb) to
 *   FILE (default /tmp/ps4console.jpg), answers the speed check (0xaa) with 0xcc to its sender and the
 *   connect (0x67) with 0x66 holding 20 hash bytes;
 * - sends each stdin line to the app (the sender of the last packet on 20000 other than 0xaa):
 *   "key STATE X Y" (0xff), "text STRING" (0xee), "data HEX" (0xdd).
 * It prints one line per event: ready, discovery from IP answered NAME, discovery from IP unanswered,
 * packet 0xTT from IP:PORT len N, connect -> sent 0x66, info MODEL, frame N size S, speed 0xaa answered,
 * userdata TT PAYLOADHEX, suspend, sent 0xTT, no app yet, unknown LINE, bad line LINE.
 * Stdin ending does not end it; run.sh ends it on a signal.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Ps4Console {
    static DatagramSocket cast;
    static volatile InetSocketAddress app;
    static byte cnt;
    static Path jpeg = Path.of("/tmp/ps4console.jpg");
    static int frames;
    static final Map<Integer, Byte> partCnt = new HashMap<>();
    static final Map<Integer, TreeMap<Integer, byte[]>> parts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--jpeg")) {
                jpeg = Path.of(args[++i]);
            } else {
                names.add(args[i]);
            }
        }
        DatagramSocket discovery = new DatagramSocket(987);
        cast = new DatagramSocket(20000);
        say("ready");
        new Thread(() -> discovery(discovery, names)).start();
        new Thread(Ps4Console::receive).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    command(line.trim());
                }
            } catch (RuntimeException e) {
                say("bad line " + line);
            }
        }
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void discovery(DatagramSocket socket, List<String> names) {
        try {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (!new String(buf, 0, p.getLength(), UTF_8).contains("SRCH * HTTP/1.1")) {
                    continue;
                }
                String from = p.getAddress().getHostAddress();
                for (String name : names) {
                    byte[] answer = ("HTTP/1.1 200 Ok\nhost-name:" + name + "\n").getBytes(UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    say("discovery from " + from + " answered " + name);
                }
                if (names.isEmpty()) {
                    say("discovery from " + from + " unanswered");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void receive() {
        try {
            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                cast.receive(p);
                int len = p.getLength();
                if (len < 16 || buf[0] != (byte) 0xff || buf[1] != (byte) 0xf7) {
                    continue;
                }
                int type = buf[8] & 0xff;
                InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                say(String.format("packet 0x%02x from %s:%d len %d", type,
                        from.getAddress().getHostAddress(), from.getPort(), len));
                if (type != 0xaa) {
                    app = from;
                }
                int index = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                byte[] data = joined(type, buf[3], index, Arrays.copyOfRange(buf, 16, len));
                if (data != null) {
                    handle(type, data, from);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Keeps the packets of one message per type (same count byte, header byte 3) by index; gives the
    // joined data once packets 1..k are in and packet k ends FF D9. (The app's max, bytes 4-5, can
    // count one packet more than it sends, so it is not used.)
    static byte[] joined(int type, byte count, int index, byte[] part) {
        Byte old = partCnt.put(type, count);
        if (old == null || old != count) {
            parts.put(type, new TreeMap<>());
        }
        TreeMap<Integer, byte[]> m = parts.get(type);
        m.put(index, part);
        byte[] last = m.lastEntry().getValue();
        if (m.firstKey() != 1 || m.lastKey() != m.size() || last.length < 2
                || last[last.length - 2] != (byte) 0xff || last[last.length - 1] != (byte) 0xd9) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.values().forEach(out::writeBytes);
        parts.remove(type);
        partCnt.remove(type);
        return out.toByteArray();
    }

    static void handle(int type, byte[] d, InetSocketAddress from) throws IOException {
        int n = d.length;
        switch (type) {
            case 0x67:
                byte[] hash = new byte[20];
                new Random().nextBytes(hash);
                send(0x66, hash, from);
                say("connect -> sent 0x66");
                break;
            case 0x66:
                say("info " + new String(d, 2, n - 4, UTF_8));
                break;
            case 0xbb:
                Path tmp = jpeg.resolveSibling(jpeg.getFileName() + ".tmp");
                Files.write(tmp, d);
                Files.move(tmp, jpeg, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                say("frame " + ++frames + " size " + n);
                break;
            case 0xaa:
                send(0xcc, new byte[] {(byte) 0xcc}, from);
                say("speed 0xaa answered");
                break;
            case 0xdd:
                say("userdata " + HexFormat.of().formatHex(d, 2, 3) + " " + HexFormat.of().formatHex(d, 3, n - 2));
                break;
            case 0xc0:
                say("suspend");
                break;
        }
    }

    // Sends FF D8, body, FF D9 behind the 16-byte header the app's receive loop in StartCast parses.
    static synchronized void send(int type, byte[] body, InetSocketAddress to) throws IOException {
        int n = body.length + 4;
        ByteBuffer b = ByteBuffer.allocate(16 + n);
        b.put(new byte[] {(byte) 0xff, (byte) 0xf7, 0x10, ++cnt, 0, 1, 0, 1, (byte) type,
                (byte) (n >> 8), (byte) n, 0x02, 0, 0, 0, 0});
        b.put((byte) 0xff).put((byte) 0xd8).put(body).put((byte) 0xff).put((byte) 0xd9);
        cast.send(new DatagramPacket(b.array(), b.capacity(), to));
    }

    static void command(String line) throws IOException {
        InetSocketAddress to = app;
        if (to == null) {
            say("no app yet");
            return;
        }
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        byte[] body;
        int type;
        switch (w[0]) {
            case "key":
                // keyState, pad resolution x and y, touch byte count, one touch (id, x, y), little-endian
                String[] a = arg.trim().split("\\s+");
                body = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.parseInt(a[0]))
                        .putShort((short) 1920).putShort((short) 942).putShort((short) 5).put((byte) 1)
                        .putShort(Short.parseShort(a[1])).putShort(Short.parseShort(a[2])).array();
                type = 0xff;
                break;
            case "text":
                byte[] text = arg.getBytes(UTF_8);
                body = new byte[1 + text.length];
                System.arraycopy(text, 0, body, 1, text.length);
                type = 0xee;
                break;
            case "data":
                body = HexFormat.of().parseHex(arg.trim());
                type = 0xdd;
                break;
            default:
                say("unknown " + line);
                return;
        }
        send(type, body, to);
        say(String.format("sent 0x%02x", type));
    }
}
