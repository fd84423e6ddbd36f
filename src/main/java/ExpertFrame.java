/*
 * Builds a Swing window whose top area pairs a column of labels with a column of sliders, both
 * kept in package-visible fields. Closing the window only hides it, and its width follows the
 * screen.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ExpertFrame extends JFrame
{
   /**
    * Rows line up with sliderPanel only when both panels hold the same number of components.
    */
   JPanel labelPanel;
   JPanel sliderPanel;

   public ExpertFrame(NDNoise aNDN) throws HeadlessException
   {
      super();

      setDefaultLookAndFeelDecorated(true);
      addWindowListener(new WindowAdapter()
      {

         public void windowClosing(WindowEvent e)
         {
            // Hiding rather than disposing keeps the frame and its panels for reuse.
            hide();
         }

         public void windowIconified(WindowEvent e)
         {
         }

         public void windowDeiconified(WindowEvent e)
         {
         }
      });
      setTitle("Expert tunings");
      JPanel aMainP = new JPanel();
      aMainP.setOpaque(true);
      aMainP.setLayout(new BorderLayout());
      setContentPane(aMainP);
      JPanel aControlPanel = new JPanel();
      aControlPanel.setLayout(new BorderLayout());
      aMainP.add(aControlPanel,BorderLayout.NORTH);
      
      aControlPanel.add(labelPanel = new JPanel(), BorderLayout.WEST);
      // Zero rows with one column lets the grid grow one row per added component.
      labelPanel.setLayout(new GridLayout(0,1));
      aControlPanel.add(sliderPanel = new JPanel(), BorderLayout.CENTER);
      sliderPanel.setLayout(new GridLayout(0,1));
      
      Dimension aScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
      pack();
      double aFactor = 0.8;
      // Width is 80% of the screen, so a 1920-pixel screen gives 1536 by 300, which replaces the
      // size pack chose.
      setSize((int) (aScreenSize.width * aFactor), 300);
      setLocationRelativeTo(aNDN);

   }
}
