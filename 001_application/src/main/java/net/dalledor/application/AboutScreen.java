package net.dalledor.application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class AboutScreen extends JFrame {
    
    private final String className = getClass().getCanonicalName();
    final Application appData;
    
    /**
     * Shared frame handed out by getInstance; null until first requested and again after close, so
     * reopening after a close builds a new frame with current data.
     */
    private static AboutScreen INSTANCE = null;
    /**
     * Creates the frame on the first call and returns the same one after that; the AppData
     * argument is used only when a new frame is built.
     */
    public static AboutScreen getInstance( Application AppData) {
        if ( INSTANCE == null ) {
            INSTANCE = new AboutScreen(AppData);
        }
        return INSTANCE;
    }
    
    public AboutScreen( Application AppData) {
        appData = AppData;
        initForm();
    }
    
    private void initForm() {
        
        // Derives the link font from a plain 12-point Tahoma by adding underline and bold to its
        // attribute map; the documents and credits labels share it.
        Font f = new Font("Tahoma", Font.PLAIN, 12 );
        Map attributes = f.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        Font boldFont = f.deriveFont(attributes);
        
        //<editor-fold defaultstate="collapsed" desc="BUTTON ">
        JButton jbClose = new JButton ( "X" );
        // Goes through close rather than dispose so the shared INSTANCE is cleared too.
        jbClose.addActionListener( (evt) -> {
            close();
        });
        JPanel jpClose = new JPanel();
        jpClose.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
        jpClose.setOpaque(false);
        jpClose.add(jbClose);
        //</editor-fold>
        
        BackgroundPanel jpBackground = new BackgroundPanel ( appData.getFAVICON_URL() );
        
        //<editor-fold defaultstate="collapsed" desc="INFO ">
        JPanel jpInfo = new JPanel();
        
        // Header and window title text, e.g. name "Editor" with code "ED" gives "Editor (ED)".
        String name = appData.getNAME()+" ("+appData.getCODE()+")";
        JTextArea jtaName = new JTextArea (name);
        jtaName.setLineWrap( true );
        jtaName.setWrapStyleWord(true);
        jtaName.setEditable(false);
        jtaName.setForeground(Color.WHITE);
        jtaName.setOpaque(false);
        jtaName.setBorder(null);
        jtaName.setBackground( Color.decode("#222222"));
        
        JLabel jlVersion = new JLabel ( "V"+appData.getVERSION() );
        jlVersion.setForeground(Color.WHITE);
        
        JLabel jDes = new JLabel ( appData.getDESCRIPTION() );
        jDes.setForeground(Color.WHITE);
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="STYLE ">
        jpBackground.setPreferredSize(new Dimension(400, 256));
        
        // The content pane puts the image panel in the centre and the info strip in the south;
        // inside the image panel the close button sits on top and the name at the bottom.
        getContentPane().add(jpBackground, BorderLayout.CENTER);
        jpBackground.setLayout(new BorderLayout());
        JPanel jpInner = new JPanel();
        jpInner.setLayout(new BorderLayout());
        jpInner.setOpaque(false);
        jpInner.setBorder( new EmptyBorder( 0, 10, 10, 0 ));
        jpBackground.add( jpClose, BorderLayout.PAGE_START );
        jpBackground.add( jpInner, BorderLayout.SOUTH );
        jpBackground.setBackground( Color.decode("#222222"));
        
        jtaName.setFont( new Font("Tahoma", Font.PLAIN, 20 ) );
        jpInner.add( jtaName );
        
        jpInfo.setLayout(new BoxLayout ( jpInfo, BoxLayout.Y_AXIS ));
        jpInfo.setBorder( new EmptyBorder( 5, 5, 5, 5 ));
        jpInfo.setBackground( Color.decode("#3f51b5"));
        jpInfo.add(jlVersion);
        jpInfo.add(jDes);
        //</editor-fold>
        
        if ( appData.getDOCUMENT_LINK() != null ) {
            // Added only when a document link was set, so an Application built without one shows
            // no documents entry.
            JLabel jlDoc = new JLabel( "Documents" );
            jlDoc.setForeground(Color.WHITE.darker());
            jlDoc.setFont(boldFont);
            jlDoc.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            jlDoc.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        try {
                            // Opens the link in the system browser; a malformed link or a browse
                            // failure is caught and printed to standard output, and the window
                            // stays open.
                            Desktop.getDesktop().browse( new URI( appData.getDOCUMENT_LINK() ));
                        } catch (Exception e) {
                            System.out.println("Error " + className + ".initForm --> " + e);
                        }
                    }
                }
            });
            jpInfo.add(jlDoc);
        }
        
        JLabel jlCredits = new JLabel( appData.getCREDITS() );
        jlCredits.setForeground(Color.WHITE.darker());
        jlCredits.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        jlCredits.setFont(boldFont);
        jlCredits.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse( new URI( "https://www.examplelabs.example"));
                    } catch (Exception e) {
                        System.out.println("Error " + className + ".initForm --> " + e);
                    }
                }
            }
        });
        jpInfo.add(jlCredits);
        
        JLabel jCopy = new JLabel( "<html>" + Calendar.getInstance().get(Calendar.YEAR) + " &copy; " + appData.getCREDITS()+"<br></html>");
        jCopy.setForeground(Color.WHITE);
        jpInfo.add(jCopy);
        
        getContentPane().add(jpInfo, BorderLayout.SOUTH);
        
        setTitle( name );
        setIconImage( appData.getFAVICON_IMG() );
        
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // With no title bar, the window is closed through the X button built above.
        setUndecorated( true );
        setResizable(false);
        
        // pack sizes the frame to the 400 by 256 image panel plus the info strip's height, and the
        // null argument then centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Disposes the frame and clears INSTANCE, so a later getInstance builds a new frame instead of
     * returning the disposed one.
     */
    public void close() {
        dispose();
        INSTANCE = null;
    }
    
    /**
     * Draws the application icon behind the header; the image is read once here and stays null if
     * reading throws, leaving only the background colour.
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
            // Keeps the aspect ratio at a fixed width of 155 pixels: a 310 by 200 image gives
            // ratio 1.55 and height 100.
            double ratio = (double) imageWidth/imageHeight;
            imageWidth = 155;
            imageHeight = (int) (imageWidth/ratio);
            
            // Centres the image horizontally and lifts it 16 pixels above the vertical centre; in
            // a 400 by 256 panel the 155 by 100 example lands at x 122, y 62.
            g.drawImage( image, (this.getWidth() - imageWidth) / 2, ((this.getHeight() - imageHeight) / 2) - 16, imageWidth, imageHeight, null );
        }
    }
}
