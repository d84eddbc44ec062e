/*
 * Shows each machine code in a modal dialog, as the parts returned by split() joined with dashes,
 * and reads back the activation key the user types. The constructor builds the layout once.
 * showGui clears the stored key and the field, then blocks in setVisible until the dialog is
 * disposed. getCodeInputed then wraps the stored text, which stays empty after Cancel or a close.
 */
package net.dalledor.testcode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that shows this machine's codes and asks for the activation key. Cancel or closing
 * the window gives an empty key.
 */
public class TestCodeGUI extends JDialog {

    private final JTextField jtfCode = new JTextField(24);
    /**
     * Only the OK listener changes this; showGui resets it so a second showing cannot return the
     * previous key.
     */
    private String codeInputed = "";

    public TestCodeGUI(Map<String, Code> codes) {
        // Modal with no owner frame, which is why setVisible in showGui blocks the caller.
        super((java.awt.Frame) null, "HT Code", true);
        JTextArea jtaCodes = new JTextArea();
        jtaCodes.setEditable(false);
        for (Map.Entry<String, Code> entry : codes.entrySet()) {
            jtaCodes.append(entry.getKey() + ": " + String.join("-", entry.getValue().split()) + "\n");
        }

        JButton jbOk = new JButton("OK");
        jbOk.addActionListener((evt) -> {
            // Stores the trimmed text before dispose, so leading or trailing spaces never reach
            // the Code.
            codeInputed = jtfCode.getText().trim();
            dispose();
        });
        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener((evt) -> dispose());

        JPanel jpKey = new JPanel(new GridLayout(2, 1));
        jpKey.add(new JLabel("Activation key:"));
        jpKey.add(jtfCode);
        JPanel jpButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jpButtons.add(jbOk);
        jpButtons.add(jbCancel);
        JPanel jpSouth = new JPanel(new BorderLayout());
        jpSouth.add(jpKey, BorderLayout.CENTER);
        jpSouth.add(jpButtons, BorderLayout.SOUTH);

        JPanel jpMain = new JPanel(new BorderLayout(0, 8));
        jpMain.setBorder(new EmptyBorder(10, 10, 10, 10));
        jpMain.add(new JLabel("Machine codes:"), BorderLayout.NORTH);
        jpMain.add(jtaCodes, BorderLayout.CENTER);
        jpMain.add(jpSouth, BorderLayout.SOUTH);
        getContentPane().add(jpMain);
        // Enter in the key field presses OK.
        getRootPane().setDefaultButton(jbOk);
        // Closing the window disposes without storing, like Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Blocks until OK, Cancel or close; the dialog is disposed then.
     */
    public void showGui() {
        codeInputed = "";
        jtfCode.setText("");
        setVisible(true);
    }

    /**
     * Builds a new Code from the stored text on each call.
     */
    public Code getCodeInputed() {
        return new Code(codeInputed);
    }
}
