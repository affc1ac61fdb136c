package jp.co.norlanix.anywherecastapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** The console stand-in (stubs/console) in its network namespace, for a test: what it printed, and its input. */
final class ConsoleStandIn implements AutoCloseable {
    /** Where the app's discovery reaches the stand-in's namespace. */
    static final String BROADCAST = "10.77.0.255";
    static final String ADDRESS = "10.77.0.2";

    private final Process process;
    private final Writer input;
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    ConsoleStandIn(String... names) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/console/run.sh", "--jpeg", "target/test-console.jpg"));
        Collections.addAll(command, names);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 20000;
        while (!lines.contains("ready") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** How many lines so far match the regular expression. */
    int count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (lines) {
            return (int) lines.stream().filter(line -> pattern.matcher(line).matches()).count();
        }
    }

    /** The last line that matches, or null. */
    String last(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (lines) {
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (pattern.matcher(lines.get(i)).matches()) {
                    return lines.get(i);
                }
            }
        }
        return null;
    }

    /** Lets the app run until the console has printed a line that matches; that line, or null. */
    String await(AppHost host, String regex, long ms) {
        host.until(() -> last(regex) != null, ms);
        return last(regex);
    }

    void type(String line) throws Exception {
        input.write(line + "\n");
        input.flush();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
