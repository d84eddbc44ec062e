/*
 * Shows an on-screen keypad dialog that edits a text area through button presses and hands the
 * confirmed text back through getValue. The constructors store the starting text, build every
 * panel in initForm and start a 10 second timer. Each key press restarts that timer, and when it
 * fires the dialog closes as if ESC had been pressed. Digit and letter keys go to jButtonClicked
 * and the command keys to jButtonExeClicked, while cambiaTasti applies the shift and lock flags
 * they share to every key label. Only OK copies the text to finalValue; ESC, the window close
 * button and the timeout keep the starting value.
 */
package net.dalledor.keyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DialogKeyBoard extends JDialog {

    /**
     * One-shot flag: the Shift key sets it and the next character key clears it. Together with
     * lock it decides whether letters show in upper or lower case.
     */
    private boolean shift = false;
    /**
     * Starts true because initForm creates the letter keys in upper case, so the labels match lock
     * on and shift off.
     */
    private boolean lock = true;
    private boolean alfanumeric;
    private javax.swing.JTextArea jtfOutput;
    private String initialValue;
    private String finalValue;
    private Timer timer;
    private boolean timerEnabled = true;
    /**
     * When false, the next character key replaces the whole text instead of appending to it;
     * jButtonClicked sets it back to true after that first press.
     */
    private boolean firstDigit = true;
    /**
     * The default true keeps the text area read-only, so input comes only from the on-screen keys.
     */
    private boolean touchEnabled = true;

    public DialogKeyBoard(java.awt.Frame parent, String valoreiniziale, boolean modal, boolean alfa, boolean enterVisibile) {
        super(parent, modal);
        Constructor(valoreiniziale, alfa, enterVisibile);
    }

    public DialogKeyBoard(java.awt.Dialog parent, String initialValue, boolean modal, boolean alfanumeric, boolean enterVisibile) {
        super(parent, modal);
        Constructor(initialValue, alfanumeric, enterVisibile);
    }

    /**
     * initForm creates jtfOutput, which setTouchEnabled and the key handlers use. The timer is
     * started last, so its 10 second window begins once the dialog is built.
     */
    private void Constructor(String initialValue, boolean alfanumeric, boolean enterVisibile) {
        this.alfanumeric = alfanumeric;
        this.initialValue = initialValue;
        // finalValue starts equal to the initial text, so any exit other than OK returns it
        // unchanged.
        this.finalValue = initialValue;
        initForm(enterVisibile);
        startTimerTimeout();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        // Passing false makes the text area editable with a physical keyboard as well.
        jtfOutput.setEditable(!touchEnabled);
    }

    /**
     * Only the displayed text is cleared; finalValue keeps its value until OK is pressed.
     */
    public void cleatText() {
        jtfOutput.setText("");
    }

    /**
     * set number keys mode
     * 
     * @param deleteOldText true:"1" key he delete the old text 
     *                      false:"1" offer the old text and start to add
     */
    public void setDeleteOldText(boolean deleteOldText) {
        // The flag is inverted here: deleteOldText true leaves firstDigit false, so jButtonClicked
        // starts once from an empty string.
        firstDigit = !deleteOldText;
    }

    /** ritorna il testo confermato con OK, altrimenti il valore iniziale
     * @return il valore finale
     */
    public String getValue() {
        return finalValue;
    }

    private void esciPerTimeOUT() {
        SwingUtilities.invokeLater(this::endForm);
    }

    /**
     * This uses a daemon java.util.Timer, so esciPerTimeOUT runs off the Swing event thread and
     * hands the closing over to it. Each call replaces the timer field.
     */
    private void startTimerTimeout() {
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                esciPerTimeOUT();
            }
        };
        // Fires once, 10 000 ms after scheduling, with no repeat period.
        timer.schedule(task, 10 * 1000);
    }

    public void disableTimer() {
        // Clearing the flag stops restartTimerTimeout from creating a new timer on later key
        // presses, so the dialog then stays open until ESC, OK or the close button.
        timerEnabled = false;
        timer.cancel();
    }

    /**
     * A cancelled Timer cannot be reused, so every key press creates a new one for a fresh 10
     * second window, unless the timer was disabled.
     */
    private void restartTimerTimeout() {
        timer.cancel();
        if (timerEnabled) {
            startTimerTimeout();
        }
    }

    /**
     * Appends the pressed key's label to the text, or to an empty string when firstDigit is false,
     * following numeric or alphanumeric rules chosen by the alfanumeric flag.
     */
    private void jButtonClicked(java.awt.event.ActionEvent evt) {
        restartTimerTimeout();
        String apString;
        String apStringOut;
        JButton button = ((javax.swing.JButton)evt.getSource());
        apString = button.getText();
        apStringOut = "";
        if (firstDigit) {
            apStringOut = jtfOutput.getText();
        }
        firstDigit = true;
        if(!alfanumeric) {
            // In numeric mode a key is ignored once the existing text has 17 or more characters.
            // When the old text is being replaced, the check sees an empty string and always
            // passes.
            if (apStringOut.length() < 17) {
                // The minus key toggles the sign instead of adding a character: "12" becomes
                // "-12", and "-12" becomes "12" because every minus is removed.
                if(apString.equals("-")) {
                    if(apStringOut.contains("-")) {
                        apStringOut = apStringOut.replace("-", "");
                        apString = "";
                    } else {
                        apStringOut = "-" + apStringOut;
                        apString = "";
                    }
                }
                // A second decimal point is dropped, so "3.1" followed by "." stays "3.1".
                if((apString.equals(".")) && (apStringOut.contains("."))) {
                    apString = "";
                }
                jtfOutput.setText(apStringOut + apString);
            }
        } else {
            // The icon-only Enter key has empty text, so it inserts a line break. In this mode
            // digits, "." and "-" are appended literally, without the length limit.
            if(apString.equals("")) apString = "\n";
            jtfOutput.setText(apStringOut + apString);
        }
        // Shift lasts for one character only: after the key is typed the flag is cleared and all
        // labels are redrawn.
        if(shift) {
            shift = !shift;
            cambiaTasti(this);
        }
    }

    /**
     * Handles the command keys by the code bound in initForm. None of them changes firstDigit, so
     * a pending replace-on-first-key still waits for a character key.
     */
    private void jButtonExeClicked(java.awt.event.ActionEvent evt, String codeexe) {
        String apString;
        restartTimerTimeout();
        switch(codeexe) {
            case "shift":
                shift = !shift;
                cambiaTasti(this);
                break;
            case "lock":
                lock = !lock;
                cambiaTasti(this);
                break;
            case "space":
                jtfOutput.setText(jtfOutput.getText() + " ");
                break;
            // Removes only the last character; an empty text is left as it is.
            case "back":
                apString = jtfOutput.getText();
                if(!apString.isEmpty()) {
                    jtfOutput.setText(apString.substring(0, apString.length() - 1));
                }
                break;
            case "clr":
                jtfOutput.setText("");
                break;
            case "esc":
                // ESC closes without touching finalValue, so getValue still returns the initial
                // text.
                endForm();
                break;
            case "ok":
                finalValue = jtfOutput.getText();
                endForm();
                break;
            default:
                break;
        }
    }

    /**
     * Walks the component tree recursively and relabels every button from the current shift and
     * lock flags. This includes the numeric keypad digits, which therefore also turn into symbols
     * while shift is on.
     */
    private void cambiaTasti(Container container) {
        String apString;
        int apCharCode;
        for (Component c : container.getComponents()) {
            if (c instanceof JButton) {
                apString = ((JButton)c).getText();
                // Multi-character labels such as "Lock ON" get code 0, so they fall through all
                // the character ranges below.
                if (apString.length() == 1) {
                    apCharCode = apString.charAt(0);
                } else {
                    apCharCode = 0;
                }
                if (apString.contains("Shift")){
                    if (shift) {
                        apString = "Shift ON";
                    } else {
                        apString = "Shift OFF";
                    }
                } else if (apString.contains("Lock")) {
                    if (lock) {
                        apString = "Lock ON";
                    } else {
                        apString = "Lock OFF";
                    }
                } else if ((apCharCode >= 65) && (apCharCode <= 90)) {    //lettera maiuscola A
                    // Letters are upper case exactly when one of lock and shift is on: lock on
                    // with shift off gives "A", and lock on with shift on gives "a".
                    if (!((lock & !shift) || ((!lock) && shift))) {
                        apString = String.valueOf((char)(apCharCode + 32));   //diventa minuscola a
                    }
                } else if ((apCharCode >= 97) && (apCharCode <= 122)) {    //lettera minuscola a
                    if ((lock & !shift) || ((!lock) && shift)) {
                        apString = String.valueOf((char) (apCharCode - 32));    //diventa maiuscola A
                    }
                } else if ((apCharCode >= 48) && (apCharCode <= 57)) {    //numero 0
                    // Shifted digits move down 16 code points to the symbol row, so '1' (49)
                    // becomes '!' (33) and '9' (57) becomes ')' (41). '0' and '2' are mapped by
                    // hand to "€" and "_" instead.
                    if (shift) {
                        switch (apCharCode) {
                            case 48:
                                apString = "€";
                                break;
                            case 50:
                                apString = "_";
                                break;
                            default:
                                apString = String.valueOf((char) (apCharCode - 16));    //diventa speciale
                                break;
                        }
                    }
                } else if ((apCharCode >= 33) && (apCharCode <= 41)) {    //simbolo speciale !
                    // Unshifting adds 16 back, so '!' returns to '1'; the labels "€" and "_" are
                    // restored to "0" and "2" below.
                    if (!shift) {
                        apString = String.valueOf((char) (apCharCode + 16));    //diventa numero 1
                    }
                }else if (apString.equals("€")) {   //euro
                    if (!shift) {
                        apString = "0";
                    }
                }else if (apString.equals("_")) {   //underscore
                    if (!shift) {
                        apString = "2";
                    }
                }
                ((JButton)c).setText(apString);
            } else if (c instanceof Container) {
                // Any other container, such as a panel or box, is searched for nested buttons.
                cambiaTasti((Container)c);
            }
        }
    }
    
    private void endForm() {
       // Cancelling stops the pending timeout task, so no further close is queued after this one.
       timer.cancel();
       dispose();
    }

    private void initForm(boolean enterVisibile) {
        Box group;
        JPanel jptastnum;
        JPanel jptastexe;
        JPanel jptastalfa;
        JPanel jptastalfaspecial;
        JPanel container;
        JButton jbtastalfa[];
        JButton jbtastalfaspecial[];
        String codeexe[];
        Box jptastalfapiuspecial;
        JButton jbtastnum[];
        JButton jbtastexe[];
        JScrollPane jspOutPut;
        group = Box.createHorizontalBox();
        // A 4x3 grid holds digits 1-9, then ".", "0" and "-", and every key goes to
        // jButtonClicked.
        jptastnum = new JPanel(new GridLayout(4, 3));
        jbtastnum = new JButton[12];
        int i;
        for (i = 0; i < 9; i++) {
            jbtastnum[i] = new JButton(Integer.toString(i + 1));
        }
        jbtastnum[i = 9] = new JButton(".");
        jbtastnum[i = 10] = new JButton("0");
        jbtastnum[i = 11] = new JButton("-");
        for (i = 0; i < 12; i++) {
            jbtastnum[i].addActionListener((java.awt.event.ActionEvent evt) -> {
                jButtonClicked(evt);
            });
            jbtastnum[i].setPreferredSize(new Dimension(50, 50));
            jbtastnum[i].setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
            jptastnum.add(jbtastnum[i]);
        }
        // The letter block and the special row are built only in alphanumeric mode and sit to the
        // left of the keypad.
        if (alfanumeric) {
            jptastalfa = new JPanel(new GridLayout(4, 7));
            jbtastalfa = new JButton[28];
            for (i = 0; i < 26; i++) {
                // Letters start in upper case (65 is 'A'), matching lock on and shift off.
                jbtastalfa[i] = new JButton(String.valueOf((char) (65 + i)));
            }
            jbtastalfa[i = 26] = new JButton("@");
            jbtastalfa[i = 27] = new JButton(new javax.swing.ImageIcon(getClass().getResource("/img/enter.png")));
            int ie;
            // Without enterVisibile the loop stops at 27, so the Enter button is created but never
            // added or wired.
            if(enterVisibile) {
                ie = 28;
            } else {
                ie = 27;
            }
            for (i = 0; i < ie; i++) {
                jbtastalfa[i].addActionListener((java.awt.event.ActionEvent evt) -> {
                    jButtonClicked(evt);
                });
                jbtastalfa[i].setPreferredSize(new Dimension(50, 50));
                jbtastalfa[i].setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
                jptastalfa.add(jbtastalfa[i]);
            }
            jptastalfaspecial = new JPanel(new FlowLayout(FlowLayout.CENTER));
            jbtastalfaspecial = new JButton[3];
            codeexe = new String[3];
            jbtastalfaspecial[i = 0] = new JButton("Lock ON");
            jbtastalfaspecial[i].setPreferredSize(new Dimension(90, 50));
            // The space key has no label, and cambiaTasti leaves its empty text unchanged.
            jbtastalfaspecial[i = 1] = new JButton();
            jbtastalfaspecial[i].setPreferredSize(new Dimension(150, 50));
            jbtastalfaspecial[i = 2] = new JButton("Shift OFF");
            jbtastalfaspecial[i].setPreferredSize(new Dimension(90, 50));

            codeexe[0] = "lock";
            codeexe[1] = "space";
            codeexe[2] = "shift";
            for (i = 0; i < jbtastalfaspecial.length; i++) {
                // Each lambda captures its own final copy of the code, because the changing loop
                // index cannot be captured.
                String fcodeexe = codeexe[i];
                jbtastalfaspecial[i].addActionListener((java.awt.event.ActionEvent evt) -> {
                    jButtonExeClicked(evt, fcodeexe);
                });
                jbtastalfaspecial[i].setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
                jptastalfaspecial.add(jbtastalfaspecial[i]);
            }
            jptastalfapiuspecial = Box.createVerticalBox();
            jptastalfapiuspecial.add(jptastalfa);
            jptastalfapiuspecial.add(jptastalfaspecial);
            group.add(jptastalfapiuspecial);
        }
        // The command column holds ESC, CLR, backspace and OK, each bound to its code for
        // jButtonExeClicked.
        jptastexe = new JPanel(new GridLayout(4, 1));
        jbtastexe = new JButton[4];
        codeexe = new String[4];
        jbtastexe[i = 0] = new JButton("ESC");
        jbtastexe[i].setBackground(new java.awt.Color(192, 192, 255));
        jbtastexe[i = 1] = new JButton("CLR");
        jbtastexe[i = 2] = new JButton(new javax.swing.ImageIcon(getClass().getResource("/img/back.png")));
        jbtastexe[i = 3] = new JButton("OK");
        jbtastexe[i].setBackground(new java.awt.Color(255, 192, 192));

        codeexe[0] = "esc";
        codeexe[1] = "clr";
        codeexe[2] = "back";
        codeexe[3] = "ok";
        for (i = 0; i < 4; i++) {
            String fcodeexe = codeexe[i];
            jbtastexe[i].addActionListener((java.awt.event.ActionEvent evt) -> {
                jButtonExeClicked(evt, fcodeexe);
            });
            jbtastexe[i].setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
            jptastexe.add(jbtastexe[i]);
        }

        group.add(jptastnum);
        group.add(jptastexe);
        container = new JPanel(new FlowLayout(FlowLayout.LEFT));
        container.add(group);

        BoxLayout layout = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS); 
        getContentPane().setLayout(layout); 
        jtfOutput = new javax.swing.JTextArea();
        jtfOutput.setText(initialValue);
        // touchEnabled still has its default here, so setTouchEnabled must be called after
        // construction to change editability.
        jtfOutput.setEditable(!touchEnabled);
        jtfOutput.setBackground(UIManager.getDefaults().getColor("TextArea.background"));
        jtfOutput.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 20));
        // Alphanumeric mode gets a wrapped five-row area inside a scroll pane; numeric mode gets a
        // single row.
        if(alfanumeric) {
            jtfOutput.setRows(5);
            jtfOutput.setColumns(30);
            jtfOutput.setLineWrap(true);
            jtfOutput.setWrapStyleWord(true);
            jspOutPut = new JScrollPane(jtfOutput);
            getContentPane().add(jspOutPut);
        } else {
            jtfOutput.setRows(1);
            jtfOutput.setColumns(10);
            getContentPane().add(jtfOutput);
        }
        getContentPane().add(container);
        // The window close button is routed through endForm, so it cancels the timer and leaves
        // finalValue as it was.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                endForm();
            }
        });
        setTitle("Keyboard V" + Application.VERSION);
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/img/keyboard-space.png")).getImage());
        setResizable(false);
        pack();
        // With no component given, the dialog is centred on the screen.
        setLocationRelativeTo(null);
    }
    
}
