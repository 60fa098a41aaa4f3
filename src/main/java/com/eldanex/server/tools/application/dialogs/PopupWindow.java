/*
 * Shows a one-label message dialog centred over a parent frame. The constructor makes it visible
 * at once and ignores the window's close button, so the caller must hide or dispose it.
 * setWindowText replaces the text and can re-pack and re-centre the dialog to fit.
 */
package com.eldanex.server.tools.application.dialogs;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PopupWindow extends JDialog {

 // -------------------------------------------------------------
 // INSTANCE VARIABLES
 // -------------------------------------------------------------

 protected JLabel m_label;
 protected JFrame m_parentFrame;
 protected JPanel m_mainPanel;

 // -------------------------------------------------------------
 // CONSTRUCTOR
 // -------------------------------------------------------------

 public PopupWindow(JFrame parentFrame,
                           String title,
                                    String msg) {
     super(parentFrame, title);

     m_parentFrame = parentFrame;
     m_label = new JLabel(msg);
     
     m_mainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
     
     m_mainPanel.add(m_label);
     
      getContentPane().add(m_mainPanel);
      
     // Clicking the close button does nothing, so only the caller's code can take the popup down.
     setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
     setWindowText(msg,true);
     setVisible(true);
 }

	/**
	 * When resize is false, the dialog keeps its current size and position.
	 */
	public void setWindowText(String msg, boolean resize) {
		m_label.setText(msg);
		if (resize){
			centerAndResize();
		}
		
	}

 /**
  * For example, a parent at x=100 with width 800 and a dialog 200 wide gives xpos = 100 + 300 =
  * 400. Negative results are moved to 10.
  */
 protected void centerAndResize(){
	
	 // Packing first makes the preferred size reflect the new label text before the dialog is
	 // positioned.
	 pack();
	 Dimension thisDim = this.getPreferredSize();
     int xpos =  m_parentFrame.getBounds().x + ((m_parentFrame.getBounds().width - thisDim.width) / 2);
     int ypos =  m_parentFrame.getBounds().y + ((m_parentFrame.getBounds().height - thisDim.height) / 2);
	    if (xpos < 0)
	      xpos = 10;
	    if (ypos < 0)
	      ypos = 10;
	    
	    this.setLocation(xpos, ypos);
	    
 }
}

// =======================================================================
// END
// =======================================================================
