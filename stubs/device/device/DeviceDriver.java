// STAND-IN: the stand-in device's user: boots the game on the stand-in phone and takes commands from standard input; not part of the game.
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.TokenServer;

/**
 * Starts the game on the stand-in phone (720x1280) and keeps its frames running. Reads one command a
 * line from standard input, in game coordinates (720x1280, origin bottom-left):
 * {@code tap X Y}, {@code drag X1 Y1 X2 Y2}, {@code back}, {@code type TEXT}, {@code wait SECONDS},
 * {@code quit}. After each command (and once after the start) it prints one line: the current
 * screen's class, the popups open on the stage and the toast shown, if any.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceDriver {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(DeviceDriver.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        commands.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                commands.add("quit");
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        // standard output carries the device's lines only; what the app prints goes to standard error
        PrintStream out = System.out;
        System.setOut(System.err);
        TokenServer.install();
        try (Device device = new Device()) {
            out.println(device.status());
            while (true) {
                String line = commands.poll(16, TimeUnit.MILLISECONDS);
                if (line == null) {
                    device.frame();
                    continue;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] words = line.split("\\s+");
                try {
                    switch (words[0]) {
                        case "tap":
                            device.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                            break;
                        case "drag":
                            device.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                                    Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                            break;
                        case "back":
                            device.back();
                            break;
                        case "type":
                            device.type(line.substring(Math.min(line.length(), 5)));
                            break;
                        case "wait":
                            device.run(Float.parseFloat(words[1]));
                            break;
                        case "quit":
                            return;
                        default:
                            out.println("unknown command: " + line);
                            continue;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    out.println("bad command: " + line + " (" + e + ")");
                    continue;
                }
                // let the command take effect (posted work, transitions) before reporting
                device.run(0.5f);
                out.println(device.status());
            }
        }
    }
}
