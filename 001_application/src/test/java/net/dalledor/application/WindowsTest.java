/*
 * Drives the splash and about windows through their real Swing buttons. Components are found by a
 * recursive walk of the container tree, and clicks run on the event thread, which the test waits
 * for. The test checks that the about window is one shared instance: the splash's "?" button shows
 * it, and its own "X" button disposes it.
 */
package net.dalledor.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The splash shows name, code and the loading line; "?" opens the shared about window,
 * whose X closes it and clears the shared instance.
 */
class WindowsTest {

    /**
     * The splash text compared below comes from this AppData of the test package.
     */
    static final Application APP = net.dalledor.application.test.Application.AppData;

    static <T extends Component> Stream<T> find(Container container, Class<T> type) {
        // Depth-first walk: each child is yielded if it matches the type, then its own children
        // are searched, so components nested in panels are found too.
        return Stream.of(container.getComponents()).flatMap(c -> Stream.concat(type.isInstance(c) ? Stream.of(type.cast(c)) : Stream.empty(),
                c instanceof Container ? find((Container) c, type) : Stream.empty()));
    }

    static void click(Container container, String text) throws Exception {
        JButton button = find(container, JButton.class).filter(b -> text.equals(b.getText())).findFirst().get();
        // invokeAndWait returns only after doClick and its listeners have run, so the next
        // assertion sees their effect.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    @Test
    void splashOpensAboutAndAboutClosesItself() throws Exception {
        SplashScreen splash = new SplashScreen(APP);
        splash.setVisible(true);
        try {
            assertEquals("Very very very long Application name (Code)", find(splash, JTextArea.class).findFirst().get().getText());
            // The loading label is read only after a pause of 1.2 seconds, once the splash has had
            // time to fill it in.
            Thread.sleep(1200);
            assertTrue(find(splash, JLabel.class).anyMatch(l -> l.getText() != null && l.getText().startsWith("Loading components.")));

            click(splash, "?");
            AboutScreen about = AboutScreen.getInstance(APP);
            assertTrue(about.isShowing());
            assertTrue(find(about, JLabel.class).anyMatch(l -> "Documents".equals(l.getText())));
            // A second "?" must give back the same window, so getInstance reuses the open
            // instance.
            click(splash, "?");
            assertSame(about, AboutScreen.getInstance(APP));

            click(about, "X");
            assertFalse(about.isDisplayable());
            // After X, getInstance builds a new window, which shows the shared reference was
            // cleared on close.
            assertNotSame(about, AboutScreen.getInstance(APP));
        } finally {
            // The splash is closed even when an assertion fails, so it is not left open.
            splash.close();
        }
    }
}
