/*
 * A reader thread moves each line typed on standard input into a queue. The main loop takes one
 * line at a time, waiting at most 20 ms, and pumps the host whenever no line has come, so the app
 * keeps running between commands. Each line splits into a command word and the rest. A
 * RuntimeException in a command prints "failed" and the loop goes on, so only quit, or the end of
 * input, ends the run.
 */
package jp.co.norlanix.anywherecastapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in its host, Robolectric, as a phone does, and carries out the commands
 * typed on standard input, one a line (README.md lists them). The system property
 * "broadcast" is where the app's discovery looks for consoles.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            // "quit" is queued once input ends or reading fails, so the main loop still shuts the
            // host down.
            lines.add("quit");
        });
        // As a daemon, the reader does not keep the JVM alive after the loop returns.
        reader.setDaemon(true);
        reader.start();

        // Animations run in the real time that the host lets pass, as on a phone.
        ShadowChoreographer.setPaused(true);
        AppHost host = new AppHost().start(System.getProperty("broadcast", "127.255.255.255"));
        System.out.println("started; commands: show, tap X, pick N, slide N, tab N, wait MS, notify TEXT, turn portrait|landscape, quit");
        int shots = 0;
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                // Pumping while idle lets the app's pending work and animations go on between
                // commands.
                host.pump();
                continue;
            }
            // The limit of 2 keeps spaces in the argument, so "notify hello world" passes "hello
            // world".
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1] : "";
            try {
                switch (command[0]) {
                    case "show":
                        // Each show writes a new numbered file in the temp directory, such as
                        // anywherecast-screen-1.png and then -2, and prints what host.show
                        // returns.
                        System.out.print(host.show(new File(System.getProperty("java.io.tmpdir"), "anywherecast-screen-" + (++shots) + ".png")));
                        break;
                    case "tap":
                        System.out.println(host.tap(argument) ? "tapped " + argument : "nothing to tap named " + argument);
                        break;
                    case "pick":
                        // A number that does not parse throws NumberFormatException, a
                        // RuntimeException, so "pick x" prints "failed" instead of ending the
                        // loop.
                        host.pick(Integer.parseInt(argument));
                        System.out.println("picked row " + argument);
                        break;
                    case "slide":
                        host.slide(Integer.parseInt(argument));
                        System.out.println("slid to " + argument);
                        break;
                    case "wait":
                        host.waitFor(Long.parseLong(argument));
                        System.out.println("waited " + argument + " ms");
                        break;
                    case "tab":
                        host.tab(Integer.parseInt(argument));
                        System.out.println("tab " + argument);
                        break;
                    case "notify":
                        host.notify(argument);
                        System.out.println("notified " + argument);
                        break;
                    case "turn":
                        // Any argument other than "landscape" turns to portrait.
                        host.turn(argument.equals("landscape"));
                        System.out.println("turned " + argument);
                        break;
                    case "quit":
                        host.quit();
                        System.out.println("quit");
                        return;
                    // A blank line trims and splits to an empty word, which is ignored.
                    case "":
                        break;
                    default:
                        System.out.println("unknown command " + command[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
    }
}
