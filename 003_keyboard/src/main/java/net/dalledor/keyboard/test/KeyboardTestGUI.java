/*
 * Shows a small Swing frame with two read-only text fields, each labelled by row, for trying out
 * DialogKeyBoard. A mouse click on a field opens a DialogKeyBoard seeded with that field's current
 * text. When setVisible returns, the dialog's value replaces the field's text.
 */
package net.dalledor.keyboard.test;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.dalledor.keyboard.DialogKeyBoard;

public class KeyboardTestGUI extends javax.swing.JFrame {
    public KeyboardTestGUI() {
        initForm();
    }

    /**
     * The clicked field comes from the event source, and indice is the row fixed when the listener
     * was made (0 or 1). Any exception, such as a failed cast, is silently dropped and the field
     * keeps its text.
     */
    private void jTextMouseClicked(java.awt.event.MouseEvent evt, int indice) {
        System.out.println("indice " + indice);
        try {
            javax.swing.JTextField apTextfiled = (javax.swing.JTextField) evt.getSource();
            // field 0 uses the alphanumeric keyboard, field 1 the numeric one
            DialogKeyBoard dlgKey = new DialogKeyBoard(this, apTextfiled.getText(), true,
                    indice == 0, indice == 0);
            // Only field 0 calls setDeleteOldText(false); field 1 keeps whatever default the
            // dialog has.
            if (indice == 0) {
                dlgKey.setDeleteOldText(false);
            }
            dlgKey.setVisible(true);
            String apValore = dlgKey.getValue();
            apTextfiled.setText(apValore);
        } catch (Exception ex) {
        }
    }

    private void initForm() {
        JPanel panelLabel = new JPanel(new GridLayout(2, 1));
        panelLabel.add(new JLabel("Tastiera alfanumerica"));
        panelLabel.add(new JLabel("Tastiera numerica"));
        JPanel panelCampi = new JPanel(new GridLayout(2, 1));
        javax.swing.JTextField[] jTextfield = new javax.swing.JTextField[2];
        for (int indice = 0; indice < jTextfield.length; indice++) {
            // The anonymous listener can only capture an effectively final local, so each pass
            // copies the changing loop index into indice2.
            final int indice2 = indice;
            jTextfield[indice] = new javax.swing.JTextField();
            jTextfield[indice].addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    jTextMouseClicked(evt, indice2);
                }
            });
            // Typing is blocked, so the text only changes through the dialog. The background is
            // taken from the TextArea.background default.
            jTextfield[indice].setEditable(false);
            jTextfield[indice].setBackground(javax.swing.UIManager.getDefaults().getColor("TextArea.background"));
            jTextfield[indice].setColumns(10);
            panelCampi.add(jTextfield[indice]);
        }
        // Labels and fields sit in two matching two-row grids side by side, so row 0 of each pairs
        // up.
        Box hBox = Box.createHorizontalBox();
        hBox.add(panelLabel);
        hBox.add(panelCampi);
        JPanel panelCentrale = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panelCentrale.add(hBox);
        FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
        getContentPane().setLayout(flowLayout);
        getContentPane().add(panelCentrale);
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        //<editor-fold defaultstate="collapsed" desc=" Look and Feel ">
        try {
            // If Nimbus is not installed the loop ends without a change, and the default look and
            // feel stays; lookup errors are ignored.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(() -> {
            // The frame is built and shown on the event dispatch thread.
            new KeyboardTestGUI().setVisible(true);
        });

    }

}
