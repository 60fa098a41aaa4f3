package com.eldanex.server.tools.application.dialogs;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.teamsi18n.TeamsI18n;

/**
 * Error dialog class.
 * <p>
 * An Error dialog is used to display a TEAMS error message
 * looked up by its TEAMS error number.
 * <p><DT><B>Public Methods:</B>
 * <DD><TABLE>
 * <TR><TD><B>TErrorDialog(frame, errorid)</B></TD><TD>Construct a dialog using a TEAMS error id.</TD></TR>
 * <TR><TD><B>TErrorDialog(frame, message, title, errorid)</B></TD><TD>Construct a dialog using a TEAMS error id plus extra message text.</TD></TR>
 * <TR><TD><B>setVisible(isVisible)</B></TD><TD>Make the dialog visible or not.</TD></TR> 
 * <TR><TD><B>addErrMessage(errorid)</B></TD><TD>Add the text of a TEAMS error id to the dialog body.</TD></TR> 
 * <TR><TD><B>setErrMessage(errorid)</B></TD><TD>Set the dialog body to the text of a TEAMS error id.</TD></TR> 
 * <TR><TD><B>getErrorText()</B></TD><TD>Get the dialog text.</TD></TR> 
 * </TABLE>
 * <p><DT><B>Example:</B>
 * <DD><pre><code>
 *   String errStr = "The selected asset is part of a playlist.  " +
 *                   "Are you sure that you want to modify it?" ;
 *   TErrorDialog ErrorDialog = new TErrorDialog (this, errStr, teamsConstants.APPLICATION_TITLE, 1234567);
 *   ErrorDialog.setVisible(true);
 * </code></pre>
 *
 */
public class TErrorDialog {

    /**
     * Logs only the case where a looked-up title equals the numeric id and is dropped.
     */
    private static final Log log =
        LogFactory.getLog(TErrorDialog.class);
        
    /**
     * Created once per instance by MakeErrorDialog; every public method after construction assumes
     * it is non-null.
     */
    TDialog ErrorDialog;
    /**
     * Holds only the last text set or added, not the whole dialog body.
     */
    String errorText;

    /**
     * Create an Error Dialog using a TEAMS Error id as input.
     *
     * @param      parent the parent for the dialog
     * @param      errnum  the error id of the error to display
     */
    public TErrorDialog(JFrame parent, int errnum) {
        // Create the dialog with default title and error type
        MakeErrorDialog (parent, "TEAMS Error", errnum, null, null);
    }

    /**
     * Create an Error Dialog without a TEAMS error id.
     *
     * @param      parent the parent for the dialog
     */
    public TErrorDialog(JFrame parent) {
        // Create the dialog with default title and error type
        MakeErrorDialog (parent, "TEAMS Error", -1, null, null);
    }

    /**
     * Create an Error Dialog using a TEAMS Error id as input and providing the filename
     * that caused the error.
     *
     * @param      parent the parent for the dialog
     * @param      errnum  the error id of the error to display
     * @param      filename  the filename causing the error
     */
    public TErrorDialog(JFrame parent, int errnum, String filename) {
        // Create the dialog with default title and error type
        MakeErrorDialog (parent, "TEAMS Error", errnum, null, filename);
    }

    /**
     * Create an Error Dialog without a TEAMS error id, providing the filename
     * that caused the error.
     *
     * @param      parent the parent for the dialog
     * @param      filename  the filename causing the error
     */
    public TErrorDialog(JFrame parent, String filename) {
        // Create the dialog with default title and error type
        MakeErrorDialog (parent, "TEAMS Error", -1, null, filename);
    }

    /**
     * Create an Error Dialog using a TEAMS Error id as input.
     * A title is specified.
     *
     * @param      parent the parent for the dialog
     * @param      title  the dialog title
     * @param      errnum  the error id of the error to display
     */
    public TErrorDialog(JFrame parent, String title, int errnum) {
        // Create the dialog with the given title
        MakeErrorDialog (parent, title, errnum, null, null);
    }

    /**
     * Create an Error Dialog using an error string and TEAMS error id as input.
     * A title is specified.
     *
     * @param      parent the parent for the dialog
     * @param      message the error message to display
     * @param      title  the dialog title
     * @param      errnum  the error id of the error to display
     */
    public TErrorDialog(JFrame parent, String message, String title, int errnum) {
        // Create the dialog with the given title and extra message
        MakeErrorDialog (parent, title, errnum, message, null);
    }

    /**
     * Set the dialog visibility.
     *
     * @param      VISIBLE  true or false value to indicate dialog visibility.
     */
    public void setVisible(boolean VISIBLE) {
        // Every TDialog built by this class is modal, so showing it blocks the caller until the
        // dialog is closed.
        ErrorDialog.setVisible (VISIBLE);
    }

    /**
     * Get the Error dialog text
     *
     * @return      the Error dialog body text
     */
    public String getErrorText() {
        return errorText;
    }

    // Set the Error message text and initialize the dialog body
    public void setErrMessage(int errnum) {
        // get the error message from properties file
        String[] errInfo = null;
        // A missing entry leaves errInfo[1] null, so setErrorText passes null to the dialog;
        // unlike MakeErrorDialog there is no "not found" fallback here.
        errInfo = getMessageForErrNum (errnum);

        // display the message to the user
        setErrorText(errInfo[1], errnum);
    }

    // Add a line to the Error dialog
    public void addErrMessage(int errnum) {
        // get the error message from properties file
        String errMsg = TeamsI18n.getText (errnum, "evsara.common.teamsi18n.TeamsCodedMessageBundle");

        // display the message to the user
        addErrorText(errMsg, errnum);
    }

    // Add the Error message text and number to the dialog body
    private void addErrorText(String message, int errnum) {
        // Overwrites errorText with the newest line, so getErrorText returns only what was added
        // last.
        errorText = message;
        ErrorDialog.addMessage (errorText);
        ErrorDialog.addMessage ("Error #" + errnum);
    }

    /**
     * Set the Error message text and initialize the dialog body
     *
     * @param message the error text to display
     * @param errnum the number of the error
     */
    public void setErrorText(String message, int errnum) {
        // setMessage replaces the dialog body, then the error number goes on its own line below
        // it.
        errorText = message;
        ErrorDialog.setMessage (errorText);
        ErrorDialog.addMessage ("Error #" + errnum);
    }

    /**
     * Returns {id as text, message text, title text}; both text slots come from TeamsI18n and may
     * be null.
     */
    private String[] getMessageForErrNum(int errnum) {

        String[] messages = new String[3];
        messages[0] = Integer.toString (errnum);

        // This is the message to display to the user
        messages[1] = TeamsI18n.getText (errnum, "evsara.common.teamsi18n.TeamsCodedMessageBundle");

        // This is the title to use for this message
        messages[2] = TeamsI18n.getText (errnum, "evsara.common.teamsi18n.TeamsDisplayTitleBundle");
        return messages;
    }

    /**
     * Appends raw text with no error number and leaves errorText unchanged.
     */
    private void addErrMessage (String message) {
        ErrorDialog.addMessage (message);
    }

    /**
     * Replaces the body without updating errorText, so getErrorText can go stale.
     */
    private void setErrMessage (String message) {
        ErrorDialog.setMessage (message);
    }

    /**
     * Appends rather than replaces, despite the "set" name, and adds no error number line.
     */
    private void setErrorText(String message) {
        errorText = message;
        ErrorDialog.addMessage (errorText);
    }

    /**
     * Title precedence: a bundle title that is not just the id, otherwise the given title; the
     * "not found" fallback forces "TEAMS Error".
     */
    private void MakeErrorDialog(JFrame parent, String title,
                                 int errnum, String message, String filename) {
        // Slots follow getMessageForErrNum: 0 holds the id as text, 1 the message, 2 the title.
        String[] errInfo = new String[3];

        // get the error message from properties file
        errInfo[0] = Integer.toString (errnum);

        // This is the message to display to the user
        errInfo[1] = TeamsI18n.getText (errnum, "evsara.common.teamsi18n.TeamsCodedMessageBundle");

        // This is the title to use for this message
        errInfo[2] = TeamsI18n.getText (errnum, "evsara.common.teamsi18n.TeamsDisplayTitleBundle");

        // A title lookup that returns the id itself, for example "2228225" for 2228225, is treated
        // as no title so the caller's title is used. A null title lookup simply does not match
        // and is left for the fallback below.
        if ((errInfo != null) && (errInfo[0].equals (errInfo[2]))) {
            log.debug("TErrorDialog: title [" + errInfo[2] + "] equals number [" + errInfo[0] + "], nulling out");
            errInfo[2] = null;
        }

        // Check the error message to see if it is a message that was not found
        // in the properties file.
        if (errInfo[1] == null) {
            // Every unknown id, including -1 from the id-less constructors, ends up in this branch
            // when the message lookup returns null.
            errInfo[0] = "0";
            errInfo[1] = "Error definition not found.";
            errInfo[2] = "TEAMS Error";
        }

        // Create the dialog with a plain title
        if ((errInfo != null) && (errInfo[2] != null))
            ErrorDialog = new TDialog (parent, errInfo[2], true);
        else
            ErrorDialog = new TDialog (parent, title, true);

        // Hide the control area 
        ErrorDialog.setControlAreaVisible (false);

        // Use an error/stop icon in the dialog
        ImageIcon errorIcon = new ImageIcon (getClass().getResource("images/stop.gif"));
        // getResource resolves relative to this class's package, so images/stop.gif must ship
        // beside it on the classpath.
        ErrorDialog.addDialogIcon (errorIcon);

        // Display the message in the body of the dialog
        if (errInfo != null) {
            // The extra message is appended directly after the bundle text with no separator, so
            // callers supply any spacing they need.
            if (message != null)
                setErrorText (errInfo[1] + message, errnum);
            else
                setErrorText (errInfo[1], errnum);
        }
        else 
            setErrorText ("Unable to determine the error message for " + errnum);
    }

    /**
     * Manual test harness: builds a dialog for a fixed id but never shows it, so only the empty
     * frame appears.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setBounds(50, 50, 100, 100);
        TErrorDialog errDlg = new TErrorDialog(frame, 2228225);
        frame.show();
    }
}
