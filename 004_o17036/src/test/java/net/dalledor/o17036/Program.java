/*
 * Runs O17036 inside the test JVM. start clears and recreates the setup and data folders in the
 * working directory. It copies O17036.ini from the project base with the serial port and preset
 * replaced, opens a socat pty pair with a ModbusDevice on one end, starts the dialog answerer and
 * calls main. Tests then wait with await and read what the program sent to the device through
 * writes; stop sets the end flag and shuts everything down. The answerer types licenceKey into the
 * licence window, counts each "HT Code" dialog in refusals and answers No, and answers Yes to
 * "Attention".
 */
package net.dalledor.o17036;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.dalledor.testcode.TestCodeGUI;
import stubs.ModbusDevice;

/**
 * Runs O17036 in the test JVM from surefire's working folder (target/run), against the Modbus
 * device stand-in on a socat pty pair. A background thread answers the licence dialogs the way
 * a user without a key does (or with the given wrong key), then "No" to "Try again?", and "Yes"
 * to the exit question.
 */
class Program {

    static ModbusDevice device;
    static Process socat;
    static Process trayHost;
    /**
     * Volatile because the answerer thread reads it while tests set it; empty means nothing is
     * typed as the key.
     */
    static volatile String licenceKey = "";
    static final AtomicInteger refusals = new AtomicInteger();
    /**
     * Windows already answered, held weakly so disposed windows can be collected; a window leaves
     * the set once it is hidden, so showing it again gets it answered again.
     */
    private static final Set<Window> answered = Collections.newSetFromMap(new WeakHashMap<>());

    static void start(String preset, String[] args, String... registers) throws Exception {
        // The empty path resolves to the JVM's working directory, where the program looks for
        // setup and data.
        Path run = Path.of("").toAbsolutePath();
        for (String folder : new String[] {"setup", "data"}) {
            if (Files.exists(run.resolve(folder))) {
                try (Stream<Path> files = Files.walk(run.resolve(folder))) {
                    // Reverse order lists children before their parents, so files are deleted
                    // before the folders that hold them.
                    files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                }
            }
        }
        Files.createDirectories(run.resolve("data/IN"));
        Files.createDirectories(run.resolve("data/OUT"));
        Files.createDirectories(run.resolve("setup"));
        // The template comes from the basedir system property, or from two levels up when that
        // property is absent.
        String ini = Files.readString(Path.of(System.getProperty("basedir", "../.."), "setup", "O17036.ini"));
        // (?m) makes ^ match at each line start, so only the serialPort and presetConfig lines are
        // replaced; the program gets the ttyA end of the pair.
        Files.writeString(run.resolve("setup/O17036.ini"), ini.replaceAll("(?m)^serialPort=.*", "serialPort=" + run.resolve("ttyA"))
                .replaceAll("(?m)^presetConfig=.*", "presetConfig=" + preset));
        // socat is started first because it creates the ttyA and ttyB links that the device and
        // the program open next.
        socat = ModbusDevice.startPtyPair(run.resolve("ttyA").toString(), run.resolve("ttyB").toString());
        device = new ModbusDevice(registers);
        device.openRtu(run.resolve("ttyB").toString());
        // The answerer starts before main so that dialogs shown during start-up are handled.
        answerDialogs();
        O17036.main(args);
    }

    /**
     * Starts trayer as the system tray of the X display.
     */
    static boolean startTrayHost() throws Exception {
        trayHost = new ProcessBuilder("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--height", "24").start();
        return await(SystemTray::isSupported);
    }

    static void stop() throws Exception {
        // Sets the application's end flag, then allows a second for it to wind down before the
        // device and socat go away.
        Application.AppData.setAppEND(true);
        Thread.sleep(1000);
        device.close();
        socat.destroy();
        if (trayHost != null) {
            trayHost.destroy();
        }
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 300 times at 100 ms, about thirty seconds, then returns the condition's
        // last value instead of failing by itself.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    static List<String> writes(String register) {
        // The list is streamed while holding its own lock.
        synchronized (device.getWrites()) {
            // Entries look like "1:620=3"; matching the register with its "=" keeps "1:6200" out,
            // and stripping the prefix leaves the values in the order written.
            return device.getWrites().stream().filter(w -> w.startsWith(register + "=")).map(w -> w.substring(register.length() + 1))
                    .collect(Collectors.toList());
        }
    }

    static <T extends Component> Stream<T> find(Container container, Class<T> type) {
        return Stream.of(container.getComponents()).flatMap(c -> Stream.concat(type.isInstance(c) ? Stream.of(type.cast(c)) : Stream.empty(),
                c instanceof Container ? find((Container) c, type) : Stream.empty()));
    }

    static void click(Container container, String text) {
        // invokeLater does not block the caller, so the answerer keeps polling while the click's
        // action runs; a missing button is passed over.
        find(container, AbstractButton.class).filter(b -> text.equals(b.getText())).findFirst()
                .ifPresent(b -> SwingUtilities.invokeLater(b::doClick));
    }

    private static void answerDialogs() {
        Thread answerer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    // add returns false for a window already answered, so each showing window is
                    // handled once while it stays shown.
                    if (window.isShowing() && answered.add(window)) {
                        if (window instanceof TestCodeGUI) {
                            find(window, JTextField.class).forEach(field -> field.setText(licenceKey));
                            click(window, "OK");
                        } else if (window instanceof JDialog && ((JDialog) window).getTitle().equals("HT Code")) {
                            refusals.incrementAndGet();
                            click(window, "No");
                        } else if (window instanceof JDialog && ((JDialog) window).getTitle().equals("Attention")) {
                            click(window, "Yes");
                        } else {
                            // Windows of no interest are taken out again, so they are looked at on
                            // every pass.
                            answered.remove(window);
                        }
                    } else if (!window.isShowing()) {
                        answered.remove(window);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Interrupting the thread ends the loop.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive once the tests end.
        answerer.setDaemon(true);
        answerer.start();
    }
}
