package com.eldanex.server.tools.application.dialogs;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.teamsi18n.TeamsI18n;

public class TAlertDialog {
	private static final Log log = LogFactory.getLog(TAlertDialog.class);
	TDialog 	AlertDialog;
	String 		alertText;
	boolean 	alertResult = false;

	ButtonAction OkButtonAction = new ButtonAction() { 
		public void myButtonAction() {
			setAlertResult(true);
		} 
	};

	ButtonAction CancelButtonAction = new ButtonAction() { 
		public void myButtonAction() {
			setAlertResult(false);
		} 
	};
	
	/**
	 *	Constructor: Given the JFrame and a String message. 
	 */
	public TAlertDialog(JFrame parent, String alert) {
		MakeAlertDialog(parent, "", alert, 0, null);
	}

	/**
	 *	Constructor: Given the JFrame, a Title, and a String message. 
	 */
	public TAlertDialog(JFrame parent, String title, String alert) {
		MakeAlertDialog(parent, title, alert, 0, null);
	}

	/**
	 *	Constructor: Given JFrame and the message number. 
	 */
	public TAlertDialog(JFrame parent, int alertnum) {
		MakeAlertDialog(parent, "TEAMS Alert", null, alertnum, null);
	}

    /**
     *	Constructor: Given JFrame, a Title and the message number. 
     */
    public TAlertDialog(JFrame parent, String title, int alertnum) {
        MakeAlertDialog(parent, title, null, alertnum, null);
    }
    
    /**
     *	Constructor: Given JFrame, a Title, msg number and resource file. 
     */
    public TAlertDialog(JFrame parent, String title, int alertnum, String filename) {
        MakeAlertDialog(parent, title, null, alertnum, filename);
    }
    
     
	/**
	 *	Used to set this Alert visible or invisible.
	 */
	public void setVisible(boolean isVisible) {
		AlertDialog.setVisible(isVisible);
	}
	
	/**
	 *	Used to set the message of this alert
	 */
	public void setAlertText(String alert) {
		alertText = alert;
		AlertDialog.setMessage(alertText);
	}

	/**
	 *	Used to get the message of this alert
	 */
	public String getAlertText() {
		return alertText;
	}

	/**
	 *	Returns the value of alertResult: 
	 *		false if Cancel was selected, 
	 *		true if OK was selected.
	 */
	public boolean getAlertResult() {
		return(alertResult);
	}
	
	void setAlertResult(boolean result) {
		alertResult = result;
	}
	
	/**
	 * This method is used by constructors and creates the orginal dialog.
	 * The filename parameter is currently not used.
	 */
	void MakeAlertDialog(JFrame parent, String title, String alert, int alertnum, String filename) {
		String[] alertInfo = new String[3];
		
		if (alertnum != 0) {
			alertInfo[0] = Integer.toString(alertnum);

			alertInfo[1] = TeamsI18n.getText(alertnum, "evsara.common.teamsi18n.TeamsCodedMessageBundle");
			alertInfo[2] = TeamsI18n.getText(alertnum, "evsara.common.teamsi18n.TeamsDisplayTitleBundle");

			// alertInfo is never null here, so this check always passes.
			if (alertInfo != null)
				if (alertInfo[0].equals(alertInfo[2])) {
					log.debug("TAlertDialog: title ["+alertInfo[2]+"] equals number ["+alertInfo[0]+"], nulling out");
					alertInfo[2]= null;
				}
	
			// A missing message text replaces all three fields with a generic alert.
			if (alertInfo[1] == null) {
				alertInfo[0] ="0";
				alertInfo[1] ="Alert definition not found.";
				alertInfo[2] ="TEAMS Alert";
			}
			
		}

		Vector alertButtons = new Vector();
		// OK is added first and Cancel second, which makes TDialog dispose the dialog on either
		// one.
		ButtonElement OkButton     = new ButtonElement("OK", OkButtonAction);
		ButtonElement CancelButton = new ButtonElement("Cancel", CancelButtonAction);
		alertButtons.addElement(OkButton);
		alertButtons.addElement(CancelButton);

		if (alertnum != 0) {
			if ((alertInfo != null) && (alertInfo[2] != null)) {
				AlertDialog = new TDialog(parent, alertInfo[2], true, alertButtons);
			} 
			else {
				AlertDialog = new TDialog(parent, title, true, alertButtons);
			}
		} 
		else {
			AlertDialog = new TDialog(parent, title, true, alertButtons);
		}
		// The icon is loaded relative to this class's package; a missing image makes getResource
		// return null.
		ImageIcon alertIcon = new ImageIcon(getClass().getResource("images/alert.gif"));
		AlertDialog.addDialogIcon(alertIcon);
		if (alertnum != 0) {
			if (alertInfo != null)
				setAlertText(alertInfo[1]);
			else
				setAlertText("Unable to determine the message for " + alertnum );
		} 
		else {
			setAlertText(alert); 
		}
	}
}
