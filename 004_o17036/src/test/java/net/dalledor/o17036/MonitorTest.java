/*
 * End-to-end check of the monitor window and the tray. With a tray host running, O17036 is started
 * on a two-device preset with register values preset in the ModbusDevice. The test then waits
 * until the showing GUI window's text fields hold the polled values. Clicking the button named
 * exit must leave one tray icon. A right-button release on that icon opens a popup whose items are
 * checked. Its Exit, confirmed Yes by Program's answering thread, removes the icon and ends the
 * application.
 */
package net.dalledor.o17036;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The monitor window shows the polled values; its Exit hands over to the tray,
 * whose menu has Show / About / Exit; a confirmed Exit ends the program.
 */
class MonitorTest {

    @AfterAll
    static void stop() throws Exception {
        // Runs once after all tests, setting the end flag and closing the device, socat and tray
        // host.
        Program.stop();
    }

    static GUI window() {
        // The window is looked up afresh on each call, so the polling below sees it once it
        // appears; the answer is null until a GUI is showing.
        return Stream.of(Window.getWindows()).filter(w -> w instanceof GUI && w.isShowing()).map(w -> (GUI) w).findFirst().orElse(null);
    }

    @Test
    void windowShowsValuesThenTrayMenuExits() throws Exception {
        assertTrue(Program.startTrayHost());
        Program.start(PresetConfigurations.N1TCT101N1STR561, new String[] {"", "true"}, "1:600=1", "1:601=2", "2:1001=5678");
        // The first device's registers 600 and 601 read together as one double word, 1 × 65536 + 2
        // = 65538, and the second device's register 1001 gives 5678.
        assertTrue(Program.await(() -> window() != null && Program.find(window(), JTextField.class).map(JTextField::getText)
                .collect(Collectors.toList()).equals(List.of("65538", "5678"))));

        Program.find(window(), JButton.class).filter(b -> "exit".equals(b.getName())).findFirst().get().doClick();
        assertTrue(Program.await(() -> SystemTray.getSystemTray().getTrayIcons().length == 1));
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        // The tray icon's first mouse listener gets a synthetic right-button release on the event
        // thread, which opens the popup without a real click.
        SwingUtilities.invokeAndWait(() -> icon.getMouseListeners()[0].mouseReleased(
                new MouseEvent(new JLabel(), MouseEvent.MOUSE_RELEASED, 0, 0, 100, 100, 100, 100, 1, false, MouseEvent.BUTTON3)));
        JPopupMenu menu = Stream.of(Window.getWindows()).filter(Window::isShowing).flatMap(w -> Program.find(w, JPopupMenu.class))
                .findFirst().get();
        assertEquals(List.of("Show", "About", "Exit"), Program.find(menu, JMenuItem.class).map(JMenuItem::getText).collect(Collectors.toList()));
        Program.click(menu, "Exit");
        assertTrue(Program.await(() -> SystemTray.getSystemTray().getTrayIcons().length == 0));
        // The exit must go through both flags: appEND turns true and appRUN turns false.
        assertTrue(Program.await(Application.AppData::appEND));
        assertTrue(Program.await(() -> !Application.AppData.appRUN()));
    }
}
