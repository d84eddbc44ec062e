/*
 * Shows an undecorated startup window with the application icon, name and code, a "?" button that
 * opens the shared about window, and an animated loading message. The constructor builds the
 * layout and at once starts a java.util.Timer that rewrites the message every half second. close
 * must be called to stop that timer and dispose the frame.
 */
package net.dalledor.application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class SplashScreen extends JFrame {
    
    final Application appData;
    JLabel jlLoading;
    Timer timer;
    
    public SplashScreen( Application AppData ) {
        appData = AppData;
        initForm();
        initTimer();
    }
    
    private void initForm() {
        
        //<editor-fold defaultstate="collapsed" desc="BUTTON ">
        JButton jbAbout = new JButton ( "?" );
        // Goes through getInstance so repeated clicks reuse one about window rather than opening
        // several.
        jbAbout.addActionListener( (evt) -> {
            AboutScreen.getInstance( appData ).setVisible ( true );
        });
        JPanel jpAbout = new JPanel();
        jpAbout.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
        jpAbout.setOpaque(false);
        jpAbout.add(jbAbout);
        //</editor-fold>
        
        BackgroundPanel jpBackground = new BackgroundPanel ( appData.getFAVICON_URL() );
        
        //<editor-fold defaultstate="collapsed" desc="INFO ">
        JPanel jpInfo = new JPanel();
        
        String name = appData.getNAME()+" ("+appData.getCODE()+")";
        JTextArea jtaName = new JTextArea (name);
        jtaName.setLineWrap( true );
        jtaName.setWrapStyleWord(true);
        jtaName.setEditable(false);
        jtaName.setForeground(Color.WHITE);
        jtaName.setOpaque(false);
        jtaName.setBorder(null);
        jtaName.setBackground( Color.decode("#222222"));
        
        // Empty until the first timer tick, which fires at once and sets the starting text.
        jlLoading = new JLabel ();
        jlLoading.setForeground(Color.WHITE);
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="STYLE ">
        jpBackground.setPreferredSize(new Dimension(400, 256));
        
        getContentPane().add(jpBackground, BorderLayout.CENTER);
        jpBackground.setLayout(new BorderLayout());
        JPanel jpInner = new JPanel();
        jpInner.setLayout(new BorderLayout());
        jpInner.setOpaque(false);
        jpBackground.add( jpAbout, BorderLayout.PAGE_START );
        jpInner.setBorder( new EmptyBorder( 0, 10, 10, 0 ));
        jpBackground.add( jpInner, BorderLayout.SOUTH );
        jpBackground.setBackground( Color.decode("#222222"));
        
        jtaName.setFont( new Font("Tahoma", Font.PLAIN, 20 ) );
        jpInner.add( jtaName );
        
        jpInfo.setLayout(new FlowLayout( FlowLayout.LEFT ));
        jpInfo.setBorder( new EmptyBorder( 5, 5, 5, 5 ));
        jpInfo.setBackground( Color.decode("#3f51b5"));
        jpInfo.add(jlLoading);
        
        getContentPane().add(jpInfo, BorderLayout.SOUTH);
        //</editor-fold>
        
        setTitle( name );
        setIconImage( appData.getFAVICON_IMG() );
        
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated( true );
        setResizable(false);
        
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Cancelling the timer stops its background thread, which would otherwise keep ticking and, as
     * a non-daemon thread, keep the JVM from exiting.
     */
    public void close() {
        timer.cancel();
        dispose();
    }
    
    private void initTimer() {
        timer = new Timer();
        TimerTask taskMaster = new TimerTask() {
            
            // Starting above 10 makes the first tick take the reset branch, so text begins as the
            // start string instead of null with dots appended.
            int contatore = 99;
            String startText = "Loading components";
            String text;
            
            @Override
            public void run() {
                // Tick 1 resets to the start text with the counter at 0; ticks 2 to 11 each add a
                // dot as the counter goes from 0 to 10; tick 12 sees 10 and resets, so one cycle
                // lasts 11 ticks, 5.5 seconds, with up to 10 dots.
                if ( (contatore++ < 10) ) {
                    text += ".";
                } else {
                    contatore = 0;
                    text = startText;
                }
                
                // The timer thread must not touch Swing components, so the label update is handed
                // to the event dispatch thread; the lambda reads text when it runs there, not when
                // it is queued.
                javax.swing.SwingUtilities.invokeLater( () -> {
                    jlLoading.setText(text);
                });
            }
        };
        // First run with no delay, then every 500 ms.
        timer.schedule(taskMaster, 0, 500);
    }
        
    /**
     * Same drawing as the about window's panel: the icon is scaled to 155 pixels wide with its
     * aspect ratio kept, centred, lifted 16 pixels, and skipped when it could not be read.
     */
    class BackgroundPanel extends JPanel {
        private BufferedImage image;
        public BackgroundPanel( URL img ) {
            try {
                image = ImageIO.read( img );
            } catch (Exception e) {
                // the image stays null when it cannot be read
            }
        }
        @Override
        protected void paintComponent( Graphics g ) {
            super.paintComponent( g );
            if ( image == null ) {
                return;
            }
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            double ratio = (double) imageWidth/imageHeight;
            imageWidth = 155;
            imageHeight = (int) (imageWidth/ratio);
            
            g.drawImage( image, (this.getWidth() - imageWidth) / 2, ((this.getHeight() - imageHeight) / 2) - 16, imageWidth, imageHeight, null );
        }
    }
    
}
