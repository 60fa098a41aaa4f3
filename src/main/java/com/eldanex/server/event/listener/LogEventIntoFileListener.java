/*
 * Writes each event, serialized to XML, into the file named by the event configuration when the
 * legacy logging destination is 1. processEvent first creates any missing parent directories and
 * the file itself. It then attaches a temporary Log4j file appender to this class's logger, writes
 * one dated record, and detaches and closes the appender before returning.
 */
package com.eldanex.server.event.listener;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.event.Event;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogEventIntoFileListener implements EldanexEventListener
{
    /**
     * @see com.eldanex.server.event.EldanexEventListener#isListeningToEvent(com.eldanex.event.Event, 
     *          com.eldanex.server.event.EventContext)
     */
    public boolean isListeningToEvent(Event event, EventContext eventContext) 
    {
        // Destination 1 selects file logging; any other value makes this listener ignore the
        // event.
        return ( eventContext.getEventConfiguration().getLegacyLoggingDest() == 1 );
    }

    /**
     * @see com.eldanex.server.event.EldanexEventListener#processEvent(com.eldanex.event.Event, 
     *          com.eldanex.server.event.EventContext)
     */
    @SuppressWarnings ( "deprecation" )
    public void processEvent(Event event, EventContext eventContext) throws BaseTeamsException 
    {
        // see if the destination file has to exist
        String fileDestinationPath = eventContext.getEventConfiguration().getFileDestination();

        // figure out the directory path
        int index = fileDestinationPath.lastIndexOf("\\");
        // A backslash takes precedence, and the last forward slash is used only when there is
        // none, so "logs/events.log" gives index 4 and dir "logs".
        if (index == -1)
        {
            index = fileDestinationPath.lastIndexOf("/");
        }

        String dir = null;
        // With no separator, dir stays null, no directories are created and the file resolves
        // against the working directory.
        if (index != -1)
        {
            dir = fileDestinationPath.substring(0,index);
        }
        // create the directories to this, if they do not exist
        if (dir != null)
        {
            File dirFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir));
    
            if (!dirFile.exists())
            {
                dirFile.mkdirs();
            }
        }

        // create the new file
         File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(fileDestinationPath));
         
        if (!file.exists())
        {
             // create a file
             try 
             {
                file.createNewFile();
            } 
             catch (IOException e) 
            {
                throw new BaseTeamsException(
                        "message.error.event.unable-to-log-events",
                        "Unable to find a file to log events",
                        e);
            }
        }
        
        // create the appender to this class
        Logger logger = Logger.getLogger( LogEventIntoFileListener.class );
        // Each record is two lines: the ISO8601 timestamp, then the event XML.
        String pattern = "Date: %d{ISO8601} %n";
        pattern += "Event Details: %m %n";
        PatternLayout patternLayout = new PatternLayout(pattern);
        
        // log event information into the file
        try
        {
            String resultXML = JaxbSerializationUtil.serializeObjectToString(event);
            // Escaped angle brackets become literal, so "&lt;b&gt;" inside the XML is written as
            // "<b>".
            resultXML = resultXML.replace("&lt;", "<");
            resultXML = resultXML.replace("&gt;", ">");
            
            // FileAppender opens the file in append mode, so records from earlier events are kept.
            FileAppender fileAppender = new FileAppender(patternLayout, fileDestinationPath); 
            logger.addAppender(fileAppender);
            
            // Logging at the logger's own DEBUG level keeps a stricter inherited level from
            // dropping the record.
            logger.setLevel(Level.DEBUG);
            logger.log(logger.getLevel(), resultXML);
            // Removing before closing keeps later calls through this shared logger from reaching a
            // closed appender.
            logger.removeAppender(fileAppender);
            fileAppender.close();
        }
        catch( IOException e )
        {
            throw new BaseTeamsException( 
                "message.error.event.unable-to-log-events", 
                "Unable to log event details into file",
                e);
        }
    }
}
