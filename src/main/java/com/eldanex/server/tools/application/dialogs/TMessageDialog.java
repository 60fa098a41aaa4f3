package com.eldanex.server.tools.application.dialogs;

import java.io.Serializable;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.teamsi18n.TeamsI18n;

/**
 * Message dialog class.
 * <p>
 * A Message dialog is used to display a message to the user.
 * Information can be added to the body of the dialog after
 * the dialog has been constructed.
 * <p><DT><B>Public Methods:</B>
 * <DD><TABLE>
 * <TR><TD><B>TMessageDialog(frame, text)</B></TD><TD>Construct a dialog with given parent and text.</TD></TR>
 * <TR><TD><B>TMessageDialog(frame, text, isModal)</B></TD><TD>Construct a dialog with given parent, text and modal property.</TD></TR>
 * <TR><TD><B>TMessageDialog(frame, title, text)</B></TD><TD>Construct a dialog with given parent, title and text.</TD></TR> 
 * <TR><TD><B>TMessageDialog(frame, title, textid)</B></TD><TD>Construct a dialog with given title and text using 
 *    a TEAMS message id.</TD></TR> 
 * <TR><TD><B>TMessageDialog(frame, title, textid, filename)</B></TD><TD>Construct a dialog with given title and text using 
 *    a TEAMS message id.</TD></TR> 
 * <TR><TD><B>addMessageText(line)</B></TD><TD>Add a line of text to the dialog body. You can add text while the dialog is visible.</TD></TR> 
 * <TR><TD><B>setModal(value)</B></TD><TD>Set the modal property.</TD></TR> 
 * <TR><TD><B>isModal()</B></TD><TD>Get the modal property.</TD></TR> 
 * <TR><TD><B>setVisible(isVisible)</B></TD><TD>Set the visible property of the dialog.</TD></TR> 
 * <TR><TD><B>setTitle(newTitle)</B></TD><TD>Set the dialog title.</TD></TR> 
 * <TR><TD><B>getTitle()</B></TD><TD>Get the dialog title.</TD></TR> 
 * <TR><TD><B>setMessageText(line)</B></TD><TD>Set the dialog body to the given text.</TD></TR> 
 * </TABLE>
 * <p><DT><B>Example:</B>
 * <DD><pre><code>
 * String inString = UploadTempFileName.replace ('\\','/');
 * int pos = inString.lastIndexOf ('/');
 * TMessageDialog busy = new TMessageDialog(modifyFileUploadForm, "Uploading File",
 *      "Please wait while this file is being uploaded..." +
 *      inString.substring(pos+1) + " to the server." );
 * </code></pre>
 *
 */
public class TMessageDialog implements Serializable {

    /**
     * Logs only the case where a looked-up title equals the numeric id and is dropped.
     */
    private static final Log log =
        LogFactory.getLog(TMessageDialog.class);
        
    /**
     * Set by every constructor; no other method null-checks it.
     */
    TDialog MessageDialog;
    /**
     * Holds only the most recent text set or added.
     */
    String messageText;

    /**
     * Construct a dialog with given parent and message text.
     *
     * @param      parent the parent for the dialog
     * @param      message  the dialog body message text
     */
    public TMessageDialog(JFrame parent, String message) {
        // Uses the TDialog default for modality and title.
        MessageDialog = new TDialog (parent);

        // Use a message icon in the dialog
        ImageIcon errorIcon = new ImageIcon (getClass().getResource("images/message.gif"));
        // The icon is loaded from images/message.gif next to this class on the classpath.
        MessageDialog.addDialogIcon (errorIcon);
        setMessageText(message);
    }

    /**
     * Construct a dialog with given parent, message text and modal property.
     *
     * @param      parent the parent for the dialog
     * @param      message  the dialog body message text
     * @param      modal  the modal property for the dialog
     */
    public TMessageDialog(JFrame parent, String message, boolean modal) {
        // Modality is fixed here and can be changed later through setModal.
        MessageDialog = new TDialog (parent, modal);

        // Use a message icon in the dialog
        ImageIcon errorIcon = new ImageIcon (getClass().getResource("images/message.gif"));
        MessageDialog.addDialogIcon (errorIcon);

        setMessageText(message);
    }

    /**
     * Construct a dialog with given parent, title and text.
     *
     * @param      parent the parent for the dialog
     * @param      title  the dialog title
     * @param      message  the dialog body message text 
     */
    public TMessageDialog(JFrame parent, String title, String message) {
        // The title is given explicitly; modality stays at the TDialog default.
        MessageDialog = new TDialog (parent, title);

        // Use a message icon in the dialog
        ImageIcon errorIcon = new ImageIcon (getClass().getResource("images/message.gif"));
        MessageDialog.addDialogIcon (errorIcon);

        setMessageText(message);
    }

    /**
     * Construct a dialog with given parent and text using 
     * a TEAMS message id.
     *
     * @param      parent the parent for the dialog
     * @param      msgnum  the message id to display
     */
    public TMessageDialog(JFrame parent, int msgnum) {
        // "TEAMS Message" is used only when the bundle gives no separate title for msgnum.
        MakeMessageDialog (parent, "TEAMS Message", msgnum, null);
    }

    /**
     * Construct a dialog with given title and text using 
     * a TEAMS message id.
     *
     * @param      parent the parent for the dialog
     * @param      title  the dialog title
     * @param      msgnum  the message id to display
     */
    public TMessageDialog(JFrame parent, String title, int msgnum) {
        // A title found in the bundle overrides the title passed here.
        MakeMessageDialog (parent, title, msgnum, null);
    }

    /**
     * Construct a dialog with given title and text using 
     * a TEAMS message id.
     *
     * @param      parent the parent for the dialog
     * @param      title  the dialog title
     * @param      msgnum  the message id to display
     * @param      filename the related file name
     */
    public TMessageDialog(JFrame parent, String title, int msgnum, String filename) {
        // The filename is passed along, but MakeMessageDialog never uses it.
        MakeMessageDialog (parent, title, msgnum, filename);
    }

    /**
     * Mirrors TErrorDialog.MakeErrorDialog but uses the two-argument TDialog constructor, so
     * modality comes from the TDialog default.
     */
    private void MakeMessageDialog (JFrame parent, String title,
                                    int msgnum, String filename) {
        String[] msgInfo = new String[3];

        msgInfo[0] = Integer.toString (msgnum);
        msgInfo[1] = TeamsI18n.getText (msgnum, "evsara.common.teamsi18n.TeamsCodedMessageBundle");
        msgInfo[2] = TeamsI18n.getText (msgnum, "evsara.common.teamsi18n.TeamsDisplayTitleBundle");

        // Drops a title that is only the id echoed back; a null title lookup simply does not
        // match and is left for the not-found fallback.
        if ((msgInfo != null) && (msgInfo[0].equals (msgInfo[2]))) {
            log.debug("TMessageDialog: title [" + msgInfo[2] + "] equals number [" + msgInfo[0] + "], nulling out");
            msgInfo[2] = null;
        }
        
        // Check the message to see if it is a message that was not found
        // in the properties file.
        if (msgInfo[1] == null) {
            // This fallback overwrites any title, so an unknown id always shows "TEAMS Message"
            // regardless of the title argument.
            msgInfo[0] = "0";
            msgInfo[1] = "Message definition not found.";
            msgInfo[2] = "TEAMS Message";
        }

        // Create the dialog with a plain title
        if ((msgInfo != null) && (msgInfo[2] != null))
            MessageDialog = new TDialog (parent, msgInfo[2]);
        else
            MessageDialog = new TDialog (parent, title);
        
        // Use an message/info icon in the dialog
        ImageIcon errorIcon = new ImageIcon (getClass().getResource("images/message.gif"));
        // Only one icon is added, after the dialog is built, so it belongs to the new TDialog.
        MessageDialog.addDialogIcon (errorIcon);

        // Display the message in the body of the dialog
        if (msgInfo != null)
            setMessageText (msgInfo[1]);
        else 
            setMessageText ("Unable to determine the message for " + msgnum);
    }

    /**
     * Set the dialog visibility.
     *
     * @param      isVisible  true or false value to indicate dialog visibility.
     */
    public void setVisible(boolean isVisible) {
        // Visibility is passed straight to the wrapped TDialog.
        MessageDialog.setVisible (isVisible);
    }

    /**
     * Set the dialog body to the given text.
     *
     * @param      message  the text to be displayed in the dialog body
     */
    public void setMessageText(String message) {
        // Replaces the whole body; getMessageText afterwards returns exactly this text.
        messageText = message;
        MessageDialog.setMessage (messageText);
    }

    /**
     * Adds the given text to the dialog body.
     *
     * @param      message  the text to be added to the dialog body
     */
    public void addMessageText(String message) {
        // Appends a line while getMessageText then returns only this newest line.
        messageText = message;
        MessageDialog.addMessage (messageText);
    }

    /**
     * Get the dialog body text
     *
     * @return      the dialog body text
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * Get the dialog title.
     *
     * @return      the dialog title
     */
    public String getTitle() {
        // Reads from the TDialog, so a title picked from the bundle is what is returned.
        return MessageDialog.getTitle();
    }

    /**
     * Set the dialog title.
     *
     * @param     newTitle  the dialog title
     */
    public void setTitle(String newTitle) {
        // Overrides whatever title was chosen at construction.
        MessageDialog.setTitle (newTitle);
    }

    /**
     * Check if the dialog is modal
     *
     * @return      true if the dialog is modal
     */
    public boolean isModal() {
        // Reports the current modality of the wrapped TDialog.
        return MessageDialog.isModal();
    }

    /**
     * Set the dialog modal property.  If value is true then the dialog is made
     * modal; if false then the dialog is modeless.
     *
     * @param      value   true or false to set modal property of the dialog
     */
    public void setModal(boolean value) {
        // Changes modality on the wrapped TDialog after construction.
        MessageDialog.setModal (value);
    }

}
