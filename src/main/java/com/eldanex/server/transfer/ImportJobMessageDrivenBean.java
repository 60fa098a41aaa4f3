/*
 * Consumes import-job messages from a JMS queue, downloads the job's files into its managed
 * directory and stages them for import. onMessage first reads the job's transfer scheme and
 * encoded file list from the TRANSFER_JOB table inside one bean-managed transaction, then ends
 * that transaction before any transfer work starts. It then sets credentials on the server
 * transfer scheme, opens a local security session and resolves the job's managed directory.
 * createTransferSchemeFileItemList turns the encoded list into download items under a "content"
 * subdirectory, and processTransferFileItems runs the download, polling a StatusHolder that the
 * inner listener sets on a DONE or FAILED event. The job row is then deleted in a second
 * transaction, and only a fully successful download leads to
 * generateSupportingFilesAndStageContent building content from the manifest and marking the
 * directory staged.
 */
package com.eldanex.server.transfer;

import com.eldanex.asset.imprt.staging.ImportXMLInfoSetCreator;
import com.eldanex.asset.imprt.util.ContentBean;
import com.eldanex.asset.imprt.util.ContentBeanFactory;
import com.eldanex.asset.imprt.util.ImportJobInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.ContentStagedTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeStatusListener;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class processes Import Job entries received through a JMS Queue, transfers the files into the import
 * directory and stages the content for import.
 * 
 * Before using this message driven bean, please update the destination property in the annotations so it points to the corresponding 
 * queue that will be used to receive import jobs. Also make sure that the destination is registered in your JMS provider before attempting 
 * to deploy.
 */
// Deploy this MDB to the specified queue in the jboss environment
@MessageDriven(activationConfig = {
    @ActivationConfigProperty(propertyName = "destination"    , propertyValue = "java:global/jms/eldanex/ImportJobFileTransferQueue"),
    @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
})
// Resources needed by this MDB
@Resources({
    // The name "jdbc/teamsdb" is what onMessage looks up under java:comp/env, so renaming it here
    // also requires changing that lookup string.
    @Resource(type = DataSource.class, name = "jdbc/teamsdb",  lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")}
)
@TransactionManagement(TransactionManagementType.BEAN)
public class ImportJobMessageDrivenBean implements MessageListener
{
    private static final Log log = LogFactory.getLog(ImportJobMessageDrivenBean.class);
    
    // Arguments fill the placeholders in this order: job id, created, started and completed
    // timestamps, then the status word; the Timestamps are formatted through their toString.
    private static String jobCompletionLogRecordFormat = "Transfer Record for Import Job %s; Created at: %s; Started at: %s; Completed at: %s; Transfer Status: %s "; 
    
    // Container-injected context that supplies both the UserTransaction used by startTransaction
    // and closeTransaction and the JNDI lookup of the data source.
    @Resource
    private MessageDrivenContext mdc;

    /** Implementation of the method 'onMessage' defined in the javax.jms.MessageListener class
     *  
     *  @param msg the message that was sent to the JMS resource
     */
    public void onMessage(Message msg)
    {
        String transferJobId = null;
        boolean rollback = false;
        String transferScheme = null;
        String transferSchemeFileIdList = null;
        Clob transferSchemeFileIdListClob = null;
        String userName = null;
        String domainName = null;
        // A message of any other type throws ClassCastException here, before a transaction is
        // begun and outside every handler below.
        MapMessage mapMessage = (MapMessage) msg;
        String otmmSSOTicket = null;
        // Becomes true only when generateSupportingFilesAndStageContent reports success; it
        // decides which final log line is written.
        boolean contentStaged = false;
        // Gate for the second phase; set only after a job row with a non-null scheme has been
        // fully read.
        boolean performTransfer = false;
        // This transaction covers only the SELECT and is committed or rolled back in the finally
        // below, so the download and staging that follow run outside it.
        startTransaction();
        DataSource ds = (DataSource) this.mdc.lookup("java:comp/env/jdbc/teamsdb");
        
        Connection con = null;
        PreparedStatement pstmt = null;
        BufferedReader br = null;
        StringBuilder sbTransferSchemeFileIdList = new StringBuilder("");
        // Chunk buffer for reading the CLOB; the loop below copies only the characters each read
        // actually returns.
        char buffer[] = new char[1024];
        int noOfCharactersRead = -1;
        
        Timestamp createdTimestamp    = null;
        Timestamp startedTimestamp    = null;
        Timestamp completedTimestamp  = null;
        
        try
        {
            transferJobId = mapMessage.getString("TRANSFER_JOB_ID");
            userName = mapMessage.getString("USER_NAME");
            domainName = mapMessage.getString("DOMAIN_NAME");
            otmmSSOTicket = mapMessage.getString("OTMM_SSO_TICKET");
            con = ds.getConnection();
            // Only the first matching row is used; any further rows with the same IMPORT_JOB_ID
            // are ignored.
            pstmt = con.prepareStatement("SELECT SCHEME, FILE_ID_LIST, CREATED_DATE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?");
            pstmt.setString(1, transferJobId);
            ResultSet rs = pstmt.executeQuery();
            
            if(rs.next())
            {
                transferScheme = rs.getString(1);

                if(transferScheme != null)
                {
                    // On PostgreSQL and HANA the file list column is read directly as a string;
                    // every other database type reads it as a CLOB streamed through a reader.
                    if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql))
                    {
                        transferSchemeFileIdList = rs.getString(2);
                    }
                    else if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA))
                    {
                        transferSchemeFileIdList = rs.getString(2);
                    }
                    else
                    {
                        transferSchemeFileIdListClob = rs.getClob(2);
                        br = new BufferedReader(transferSchemeFileIdListClob.getCharacterStream());
                        // For a 1324-character list this reads 1024 characters, then 300, then
                        // gets -1 and stops; appending only noOfCharactersRead characters keeps
                        // stale buffer contents from the first read out of the result.
                        for (noOfCharactersRead=br.read(buffer); noOfCharactersRead != -1; noOfCharactersRead=br.read(buffer))
                        {
                            sbTransferSchemeFileIdList.append(buffer, 0, noOfCharactersRead);
                        }
                        transferSchemeFileIdList = sbTransferSchemeFileIdList.toString();
                    }
                    createdTimestamp = rs.getTimestamp(3);
                    // The start time is taken when the row is read, before the transfer begins;
                    // both timestamps appear only in the completion log record.
                    startedTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
                    log.info("Transfer started for Import Job " + transferJobId);
                    performTransfer = true;
                }
                else
                {
                    // Caught by the Throwable handler below, which logs it and marks rollback;
                    // performTransfer stays false, so the "could not transfer" branch runs.
                    throw new RuntimeException("Transfer Scheme for the transfer job '" + transferJobId + "' is null! Cannot proceed further.");         
                }
            }
            else
            {
                // No exception here, so rollback stays false and the transaction commits having
                // read nothing; the final else branch logs a second error.
                log.error("No Import Job found with the id:" + transferJobId);
            }
        }
        catch (SQLException sqlException)
        { 
            // All four handlers act alike, logging and marking rollback; every statement that can
            // throw runs before performTransfer is set, so an exception always skips the transfer.
            log.error("", sqlException);
            rollback = true;
        }
        catch (IOException ioException)
        {  
            log.error("", ioException);
            rollback = true;
        }
        catch (JMSException jmsException)
        {  
            log.error("", jmsException);
            rollback = true;
        }
        catch (Throwable th)
        {  
            log.error("", th);
            rollback = true;
        }
        finally
        {
            // The transaction is ended before the reader, CLOB, statement and connection are
            // released, and a failure while releasing them is only logged at debug level.
            closeTransaction(rollback);
            try
            {
                if(br != null)
                {
                    br.close();
                }
                if(transferSchemeFileIdListClob != null)
                {
                    transferSchemeFileIdListClob.free();    
                }
                if(pstmt != null)
                {
                    pstmt.close();
                }
                if(con != null)
                {
                    con.close();
                }
            }
            catch(Exception exception)
            { 
                log.debug("Error freeing resources");
            }
        }    

        // Runs without any open user transaction; cleanupTransferJob opens its own later.
        if(performTransfer)
        {
            CreateLocalSessionTask createLocalSessionTask = null;
            SecuritySession securitySession = null;
            // Shared by the session-creation task and the logout task in the finally block, which
            // also closes its storage context.
            TaskRequest request = new TaskRequest();
            try
            {
                // The scheme is looked up by the name stored in the job row.
                ServerTransferScheme serverTransferScheme = TransferSchemeManager.getInstance().getServerTransferScheme(transferScheme);

                // A null list skips the transfer with no error of its own; contentStaged stays
                // false, so only the "could not be staged" line is logged.
                if(transferSchemeFileIdList != null)
                {
                    // Credentials are built from the user, domain and ticket from the message and
                    // stored on the scheme object before processTransferFileItems connects with
                    // it.
                    TransferSchemeCredentials credentials = serverTransferScheme.getTransferSchemeCredentials(userName, domainName, otmmSSOTicket);
                    serverTransferScheme.setTransferSchemeCredentials(credentials);

                    // Creating a local session for the required user.
                    createLocalSessionTask = new CreateLocalSessionTask(userName);                    
                    // Executed with a null session because none exists yet; the returned session
                    // authorizes the later directory and staging tasks and is what the finally
                    // block logs out.
                    TaskResult<SecuritySession> taskResult = createLocalSessionTask.execute(request, null);
                    securitySession = taskResult.getResultObject();

                    ManagedDirectory managedDirectory = null;

                    // The job id must parse as a long; a non-numeric id throws
                    // NumberFormatException, which the Throwable handler below logs.
                    RetrieveManagedDirectoryByJobIdTask rmdt = new RetrieveManagedDirectoryByJobIdTask(Long.parseLong(transferJobId));
                    TaskRequest taskRequest = new TaskRequest();
                    TaskResult result = null;
                    try
                    {
                        result = rmdt.execute(taskRequest, securitySession);    
                    }
                    finally
                    {
                        // This request's storage context is closed even if the task throws,
                        // separately from the outer request.
                        taskRequest.getStorageContext().close();
                    }
                    managedDirectory = (ManagedDirectory) result.getResultObject();

                    // Left empty here and filled in by generateSupportingFilesAndStageContent.
                    ImportJobInfo jobInfo = new ImportJobInfo();
                        
                    // Create the content directory inside the job's managed directory
                    String workingAreaPathString = managedDirectory.getFullyQualifiedPath();
                    // The path is checked by verifyFilePathForDataTraversal before "content" is
                    // appended; a managed directory at /data/md/42 yields /data/md/42/content.
                    File assetDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingAreaPathString) + File.separatorChar + "content");
                    // An existing directory counts as created; mkdir creates only the last path
                    // element, so the managed directory itself must already exist.
                    boolean workingAreaCreated = assetDirectory.exists() ? true : assetDirectory.mkdir();
                    if(workingAreaCreated)
                    {
                        // A null result means a sub-directory for one of the entries could not be
                        // created and the transfer was abandoned.
                        List<TransferSchemeFileItem> transferSchemeFileItemList = createTransferSchemeFileItemList(transferSchemeFileIdList, assetDirectory);
    
                        if(transferSchemeFileItemList != null)
                        {
                            // Final copy of the id so the anonymous PrivilegedAction can capture
                            // it.
                            final String importJobId = transferJobId;
                            // doPrivileged runs the transfer with the permissions of this class's
                            // protection domain, not restricted by callers further up the stack.
                            boolean filesTransferred = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
                            {
                                @Override
                                public Boolean run()
                                {
                                    return processTransferFileItems(serverTransferScheme, transferSchemeFileItemList, importJobId);
                                }
                            });
                            // Taken once the transfer returns, whether it succeeded or failed.
                            completedTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
                            String transferStatus =null;
                            if(filesTransferred)
                            {
                                 transferStatus = "DONE" ;
                            }
                            else
                            {
                                transferStatus = "FAILED" ;
                            }
                            
                            String jobCompletionLogRecord = String.format(jobCompletionLogRecordFormat, importJobId, createdTimestamp, 
                                                                          startedTimestamp, completedTimestamp, transferStatus);
                            log.info(jobCompletionLogRecord);
                            // The job row is deleted for both DONE and FAILED outcomes, and before
                            // staging, so a later staging failure leaves no row behind.
                            cleanupTransferJob(importJobId, ds);
                            
                            if(filesTransferred)
                            {
                                // Staging runs only after every file downloaded successfully.
                                contentStaged = generateSupportingFilesAndStageContent(transferJobId, workingAreaPathString, jobInfo, assetDirectory, securitySession, managedDirectory);                    
                            }
                        }
                        else
                        {
                            log.error("Error preparing list of file items to be transferred for transfer job '" + transferJobId + "'");
                        }
                    }
                    else
                    {
                        log.error("Could not create staging directory '" + assetDirectory.getCanonicalPath() + "' for assets.");
                    }
                }
            }
            catch(TransferSchemeException tse)
            {
                // Like the handler below, this only logs; contentStaged stays false, so the
                // failure message follows.
                log.error("Error transferring content from transfer server for transfer job(" + transferJobId + ")", tse);
            }
            catch(Throwable th)
            {
                log.error("Error staging content for transfer job(" + transferJobId + ")", th);
            } 
            finally 
            {
                // Logout runs whenever a session was created, even after a failure, and the shared
                // request's storage context is closed afterwards.
                try
                {   
                    if(securitySession != null)
                    {
                        new LogoutCleanupTask(securitySession.getId(), securitySession.getUserId().toString()).execute(request, securitySession);
                    }
                    request.getStorageContext().close();
                }
                catch(BaseTeamsException bte)
                {
                    log.error("Unable to logout session with sessionID : " + securitySession.getId());
                }
            }
            
            String infoMessagePrefix = "Content for transferJob(" + transferJobId + ") ";
            if(contentStaged)
            {
                log.info(infoMessagePrefix + " marked as staged.");
            }
            else
            {
                log.error(infoMessagePrefix + " could not be staged.");
            }
        }
        else
        {
            // Reached when the job row was missing, its scheme was null, or reading it threw.
            log.error("Could not transfer assets for the import job '" + transferJobId +"'");
        }
    }
    
    /** This method creates a list of <code>TransferSchemeFileItem</code> objects from the passed in string data
     *  
     *  @param transferSchemeFileIdString a string comprising file ids, the directory location of the file within the
     *  transfer scheme and the name that will be given to the file once downloaded from the transfer scheme  
     *  @param workingArea the location where the download files will be staged
     *  
     *  @return List of <code>TransferSchemeFileItem</code> objects, or null if the transfer was aborted
     *  @throws BaseTeamsException
     */
    private List<TransferSchemeFileItem> createTransferSchemeFileItemList(String transferSchemeFileIdString, File workingArea) throws BaseTeamsException
    {
        // Create a list of file items
        List<TransferSchemeFileItem> transferSchemeFileItemList = new ArrayList<TransferSchemeFileItem>();
        // Drops the first and last characters of the stored value, so "[a::1::x.jpg]" becomes
        // "a::1::x.jpg"; an input shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String transferSchemeFileIdList = transferSchemeFileIdString.substring(1, transferSchemeFileIdString.length() - 1);
        // Records are separated by ":::" and each holds directory, file id and local name
        // separated by "::"; a record with fewer than three fields throws
        // ArrayIndexOutOfBoundsException, which propagates to onMessage.
        String[] temp = transferSchemeFileIdList.split(":::");
        TransferSchemeFileItem transferSchemeFileItem = null;
        File localFile = null;
        String[] schemaFileDetails = null;
        String schemaFileId = null;
        String schemaDirectory = null;
        String localFileName = null;
        File assetDirectory = null;
        boolean abort = false;

        for(String schemaEntry : temp)
        {
            // Split each record into pieces
            schemaFileDetails = schemaEntry.split("::");
            // A new item per record; records are never merged, even with identical ids.
            transferSchemeFileItem = new TransferSchemeFileItem();
            schemaDirectory = schemaFileDetails[0];
            schemaFileId = schemaFileDetails[1];

            // Set the file ID and name (this is the name in the transfer scheme)
            transferSchemeFileItem.setSchemeDirectory(schemaDirectory);
            transferSchemeFileItem.setSchemeFileId(schemaFileId);
            // The scheme-side name is set to the file id; the local name from the third field is
            // used only for the local file.
            transferSchemeFileItem.setSchemeFileName(schemaFileId);

            // Assign a directory associated with the source files path   
            if(!schemaDirectory.equals(""))
            {
                // The directory name is validated before being joined under the working area; an
                // existing directory is reused, so several records may share one directory.
                assetDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingArea), FilenameConflictUtils.validateFilenameForPathTraversal(schemaDirectory));
                boolean created = assetDirectory.exists() ? true : assetDirectory.mkdir();
                // A failed mkdir stops the loop and discards every item built so far.
                if(!created)
                {
                    try
                    {
                        log.error("Could not create asset sub-directory " + assetDirectory.getCanonicalPath() + ". Aborting transfer!");
                        abort = true;
                    }
                    catch(IOException ioe)
                    {
                        log.warn(ioe);
                    }
                }
            }
            else
            {
                assetDirectory = workingArea;
            }
            // Breaking here keeps the failing record out of the list.
            if(abort)
            {
                break;
            }
            // Set the name that the file will have once downloaded
            localFileName = FilenameSanitizer.getInstance().sanitize(schemaFileDetails[2]);
            localFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(assetDirectory), FilenameConflictUtils.validateFilenameForPathTraversal(localFileName));
            transferSchemeFileItem.setLocalFile(localFile);
            transferSchemeFileItem.setTransferDirection(TransferSchemeFileItem.TRANSFER_DIRECTION.DOWNLOAD);
            transferSchemeFileItemList.add(transferSchemeFileItem);
        }
        if(abort)
        {
            // Null tells onMessage that preparation failed; a partial list is never returned.
            transferSchemeFileItemList = null;
        }
        return transferSchemeFileItemList;
    }
    
    /**
     * This method performs the actual file transfer process. It also logs status messages stage by stage as the process is carrying out
     *  
     *  @param serverTransferScheme the transfer scheme object that wraps all the download functionality
     *  @param transferItemList the list of file items to be downloaded
     *  @param transferJobId the import job id
     *  
     *  @return true if all the files were downloaded successfully
     */
    private boolean processTransferFileItems(ServerTransferScheme serverTransferScheme, List<TransferSchemeFileItem> transferItemList, String transferJobId)
    {
        String sessionId = null;
        // Stays false unless the final status is DONE; every exception path leaves it false.
        boolean uploaded = false;
        boolean connected = false;
        boolean sessionCreated = false;
        try
        {
            // Calls run in a fixed order: connect, create session, add items to that session,
            // attach the listener, then start the transfer.
            serverTransferScheme.connect();
            connected = true;
            // A null argument is passed when creating the session; the returned id identifies it
            // for the later calls and for closeSession.
            sessionId = serverTransferScheme.createSession(null);
            sessionCreated = true;
            serverTransferScheme.addTransferSchemeFileItemList(transferItemList, sessionId);
            StatusHolder statusHolder = new StatusHolder();
            TransferSchemeListener listener = new TransferSchemeListener(statusHolder);
            serverTransferScheme.setTransferSchemeStatusListener(listener);
            serverTransferScheme.startTransfer(sessionId);
            
            // Poll until the listener reports a final status
            while(!statusHolder.getStatus())
            {
                try
                {
                    Thread.currentThread().sleep(5000);
                }
                catch(InterruptedException ie)
                {
                    log.error("",ie);
                }
            }
            // statusUpdate sets finalStatus before raising the flag, so once the loop exits the
            // status is DONE or FAILED.
            if(listener.getFinalStatus() == StatusEvent.TRANSFER_STATUS.DONE)
            {
                log.info("Content Staged for Import Job #" + transferJobId);
                uploaded = true;
            }
            else
            {
                log.warn("Failed to stage some/all files for Import Job #" + transferJobId);
                uploaded = false;
            }
        }
        catch(StartTransferFailedException ex)
        {
            log.error("Failed to start transfer.", ex);
        }
        catch(SessionCreationFailedException ex)
        {
            log.error("Failed to create a transfer scheme session.", ex);
        }
        catch(ConnectionFailedException ex)
        {
            log.error("Failed to connect to the transfer scheme server.", ex);
        }
        catch(Throwable th)
        {
            log.error("Unexpected Exception while undertaking transfer.", th);
        }
        finally
        {
            // The session is closed and the scheme disconnected only when a session was created;
            // exceptions from both are ignored so the returned result is unchanged.
            if(sessionCreated)
            {
                try{serverTransferScheme.closeSession(sessionId);}catch(Exception e){}
                if(connected)
                {
                    try{serverTransferScheme.disconnect();}catch(Exception e){}
                }
            }
        }

        return uploaded;
    }

    /** This method populates the <code>ImportJobInfo</code> object to use when creating the xml file.
     *  It adds other details like *localXmlFile*, *serverDelimiter* amongst others.
     *  
     *  @param transferJobId the import job id
     *  @param workingAreaString the location where images associated with the transfer job reside
     *  @param jobInfo the populated <code>ImportJobInfo</code> object 
     *  @param assetDirectory the asset directory for all assets
     *  @param securitySession current users security session
     *  @param managedDirectory the managed directory object
     *  
     *  @return true if the content was staged; otherwise false
     */
    private boolean generateSupportingFilesAndStageContent(String transferJobId, String workingAreaString, ImportJobInfo jobInfo, File assetDirectory, SecuritySession securitySession, ManagedDirectory managedDirectory)
    {
        boolean contentStaged = false;
        
        StringBuilder importFileName = new StringBuilder();
        importFileName.append(transferJobId);
        importFileName.append(".xml");

        String jobWorkingDirectory = workingAreaString;
        // The job id fixes both the job id on jobInfo and the XML file name, so job 42 gets
        // <working area>/42.xml.
        jobInfo.setJobId(transferJobId);
        // XML file for the import job in the job working directory
        File xmlFile = new File(jobWorkingDirectory, transferJobId + ".xml");

        // Local and server XML paths are set to the same absolute path, and the server delimiter
        // is the local platform separator.
        jobInfo.setLocalWorkingArea(jobWorkingDirectory);
        jobInfo.setLocalXmlFile(xmlFile.getAbsolutePath());
        jobInfo.setServerXmlFile(xmlFile.getAbsolutePath());
        jobInfo.setServerDelimiter(File.separator);
        // The manifest is looked for first in the content directory, then in the working area; the
        // second path is used even if that file does not exist either.
        File manifestFile = new File(assetDirectory, "manifest.xml");
        if(!manifestFile.exists())
        {
            manifestFile = new File(jobWorkingDirectory, "manifest.xml");
        }
        jobInfo.setUploadManifestFile(manifestFile);
        jobInfo.setAssetDirectory(assetDirectory);
        // The creator receives the session user's id as a string.
        ImportXMLInfoSetCreator xmlInfoSetCreator = new ImportXMLInfoSetCreator(jobInfo, securitySession.getUserId().asString());
        try
        {
            log.debug("Updating content...");
            // The content bean is built from the asset directory and the chosen manifest, then
            // passed to updateContent.
            ContentBean contentBean = (new ContentBeanFactory()).buildContentBeanFromXml(jobInfo.getAssetDirectory(), manifestFile);
            Vector badFiles = xmlInfoSetCreator.updateContent(contentBean);
            // An empty list of bad or missing files is the only case that marks the directory
            // staged.
            if(badFiles.isEmpty())
            {
                // The staged mark is applied to the managed directory resolved in onMessage, under
                // the same security session.
                ContentStagedTask contentStagedTask = new ContentStagedTask(managedDirectory.getManagedDirectoryId());
                TaskRequest taskRequest = new TaskRequest();
                try
                {
                    contentStagedTask.execute(taskRequest, securitySession);
                }
                finally
                {
                    taskRequest.getStorageContext().close();
                }       

                // Set only after the staged task returns without throwing.
                contentStaged = true;
                log.debug("Content updated.");
            }
            else
            {
                StringBuilder builder2 = new StringBuilder("List of bad/missing files:");
                
                for(Object fileName : badFiles)
                {
                    builder2.append(" ").append(fileName);
                }
                
                // Each bad file is listed space-separated inside the brackets.
                log.error("Bad files found for import job: " + transferJobId + "; [ "+builder2.toString()+"]");
                
                contentStaged = false;
            }
        }
        catch(Exception exp)
        {
            // Any exception while building or staging content is logged and reported as not
            // staged.
            log.error("", exp);
        }    
        

        return contentStaged;
    }

    /** This method is responsible for removing the import job once it has been completed
     *  
     *  @param importJobId the import job id to be removed from the database
     *  @param ds pass the datasource
     */
    private void cleanupTransferJob(String importJobId, DataSource ds)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        // A separate transaction from the one in onMessage; rollback starts true and is cleared
        // only after the DELETE returns, and deleting zero rows still commits.
        startTransaction();
        boolean rollback = true;
        try
        {
            con = ds.getConnection();
            pstmt = con.prepareStatement("DELETE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?");
            pstmt.setString(1, importJobId);
            pstmt.executeUpdate();
            rollback = false;
        }
        catch(SQLException sqlException)
        {
            log.error("Failed to cleanup the transfer job '" + importJobId +"'");
        }
        catch(Throwable th)
        {
            log.error("Unexpected error while cleaning up the transfer job.", th);
        }
        finally
        {
            if(pstmt != null)
            {
                try{pstmt.close();}catch(Exception exp){log.warn(exp);}
            }
            if(con != null)
            {
                try{con.close();}catch(Exception exp){log.warn(exp);}
            }
            // The transaction is ended after the statement and connection are closed.
            closeTransaction(rollback);
        }
    }

    /**
     * Begins a bean-managed user transaction.
     */
    private void startTransaction()
    {
        UserTransaction ut = this.mdc.getUserTransaction();

        try
        {
            // Failures to begin are only logged; callers carry on and later call closeTransaction
            // regardless.
            ut.begin();
        }
        catch(SystemException ex)
        {
            log.warn("Could not begin transaction.", ex);
        }
        catch(NotSupportedException ex)
        {
            log.warn(ex);
        }
    }

    /**
     * Commits or rolls back the active bean-managed user transaction.
     * @param rollback flag indicating whether the transaction needs to be rolled back instead of commited
     */
    private void closeTransaction(boolean rollback)
    {
        UserTransaction ut = this.mdc.getUserTransaction();

        try
        {
            if(rollback)
            {
                // A SystemException from rollback is caught by the outer handler and logged as a
                // warning.
                ut.rollback();
            }
            else
            {
                try
                {
                    // Commit failures of any kind are logged at error level and not passed back to
                    // the caller.
                    ut.commit();
                }
                catch(Exception exp)
                {
                    log.error("", exp);                    
                }
            }
        }
        catch(SystemException ex)
        {
            log.warn("Could not end transaction.", ex);
        }
    }
    
    /** Implementation of the <code>TransferSchemeStatusListener</code> class. This class allows us to track the final status of the file transfer 
     *  as it progresses
     */
    private class TransferSchemeListener implements TransferSchemeStatusListener
    {
        /**
         * Shared with the polling loop in processTransferFileItems, which waits for its flag.
         */
        private StatusHolder statusHolder;
        private StatusEvent.TRANSFER_STATUS finalStatus;
        public TransferSchemeListener(StatusHolder statusHolder)
        {
            this.statusHolder = statusHolder;
        }
        public void statusUpdate(StatusEvent se)
        {
            // Only DONE and FAILED are final; every other status event is ignored and polling
            // continues.
            switch(se.getTransferStatus())
            {
            case DONE:
                // The final status is stored before the flag is raised, so the poller never sees
                // the flag without a status.
                setFinalStatus(StatusEvent.TRANSFER_STATUS.DONE);
                statusHolder.setStatus(true);
                break;
            case FAILED:
                setFinalStatus(StatusEvent.TRANSFER_STATUS.FAILED);
                statusHolder.setStatus(true);
                break;
            default:
                break;
            }
        }
        /**
         * @return the finalStatus
         */
        public StatusEvent.TRANSFER_STATUS getFinalStatus()
        {
            return finalStatus;
        }
        /**
         * @param finalStatus the finalStatus to set
         */
        public void setFinalStatus(StatusEvent.TRANSFER_STATUS finalStatus)
        {
            this.finalStatus = finalStatus;
        }
    }
    
    /** This class keeps track of whether the download has been completed or not */
    private class StatusHolder
    {
        /**
         * Synchronized accessors make the flag written from statusUpdate visible to the polling
         * loop on its own thread.
         */
        private boolean status;
        
        public synchronized boolean getStatus()
        {
            return status;
        }
        
        public synchronized void setStatus(boolean status)
        {
            this.status = status;
        }
    }
}
