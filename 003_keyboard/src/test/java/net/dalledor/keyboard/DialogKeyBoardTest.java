/*
 * Exercises the on-screen keypad dialog by clicking its buttons by label on the event thread and
 * reading the text area in its content pane. Each test opens the dialog with an initial value. The
 * tests cover the numeric pad's sign toggle, single decimal point and length limit, ESC keeping
 * the initial value, and the alphanumeric pad's Lock and Shift keys.
 */
package net.dalledor.keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The real buttons of the keypad, pressed one after the other.
 */
class DialogKeyBoardTest {

    /**
     * Recursive walk of the content pane, yielding every JButton at any depth.
     */
    static Stream<JButton> buttons(Container container) {
        return Stream.of(container.getComponents()).flatMap(c -> Stream.concat(c instanceof JButton ? Stream.of((JButton) c) : Stream.empty(),
                c instanceof Container ? buttons((Container) c) : Stream.empty()));
    }

    static void press(DialogKeyBoard dialog, String... keys) throws Exception {
        for (String key : keys) {
            JButton button = buttons(dialog.getContentPane()).filter(b -> key.equals(b.getText())).findFirst().get();
            SwingUtilities.invokeAndWait(button::doClick);
        }
    }

    static String text(DialogKeyBoard dialog) {
        // Only direct children are searched, so the text area is expected at the top level of the
        // content pane.
        return Stream.of(dialog.getContentPane().getComponents()).filter(c -> c instanceof JTextArea).map(c -> ((JTextArea) c).getText())
                .findFirst().get();
    }

    static DialogKeyBoard open(String initial, boolean alfanumeric) {
        DialogKeyBoard dialog = new DialogKeyBoard((Frame) null, initial, false, alfanumeric, true);
        dialog.setVisible(true);
        return dialog;
    }

    @Test
    void numericPadSignPointAndLength() throws Exception {
        DialogKeyBoard dialog = open("12", false);
        press(dialog, "-");
        // The first "-" puts the sign in front of the existing digits.
        assertEquals("-12", text(dialog));
        // The second "-" removes the sign, the second "." is ignored because a point is already
        // there, and "5" is appended: 12 becomes 12.5.
        press(dialog, "-", ".", ".", "5");
        assertEquals("12.5", text(dialog));
        for (int i = 0; i < 20; i++) {
            press(dialog, "7");
        }
        // Not all twenty presses of 7 are taken: digits stop being added once the text reaches the
        // keypad's length limit.
        assertEquals("12.57777777777777", text(dialog));
        press(dialog, "OK");
        // OK hands over the shown text as the value and closes the dialog, so it is no longer
        // displayable.
        assertEquals("12.57777777777777", dialog.getValue());
        assertTrue(!dialog.isDisplayable());
    }

    @Test
    void escKeepsInitialValue() throws Exception {
        DialogKeyBoard dialog = open("7", false);
        // a disabled timeout stays off after a key press
        dialog.disableTimer();
        press(dialog, "CLR", "3");
        // After eleven seconds with the timer disabled and keys pressed, the dialog must still be
        // open.
        Thread.sleep(11000);
        assertTrue(dialog.isDisplayable());
        press(dialog, "ESC");
        // ESC throws away the edited "3" and the value stays the initial "7".
        assertEquals("7", dialog.getValue());
    }

    @Test
    void alphanumericLockAndShift() throws Exception {
        DialogKeyBoard dialog = open("", true);
        // Labels change with the pad state, so each press names the label shown at that moment:
        // Lock turns the letters to lower case, and each Shift affects only the next key, so the
        // sequence types A, a, B, b, ! and 1.
        press(dialog, "A", "Lock ON", "a", "Shift OFF", "B", "b", "Shift OFF", "!", "1", "OK");
        assertEquals("AaBb!1", dialog.getValue());
    }
}
