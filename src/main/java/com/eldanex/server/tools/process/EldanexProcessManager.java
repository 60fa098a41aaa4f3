package com.eldanex.server.tools.process;

import com.eldanex.common.config.ConfigurationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Utility class that runs Eldanex processes. It processes must be running in order for Eldanex to function. In particular, the Manger Tomcat instance
 * and the Notification Manager must be running.<p>
 * <br>
 * The EldanexProcessManager takes a configuration file which contains the following elements:<p>
 * <br>
 * The order in which processes are specified is the same order in which they are started.<br>
 * <ul>
 * <li>A command to start the Manager Tomcat instance
 * <li>The text expected to be output by the Manager Tomcat instance when it is fully started. This is important or the ProcessManager will not know when it is safe to start other processes.
 * <li>A timeout - the number of milliseconds to wait for the application server to start before moving on. By default this is set to 5 minutes.
 * <li>A command to terminate the application server.
 * <li>A command to start the Notification Manager process.
 * <li>A flag to indicate whether the Process Manager should try to restart the Notification Manager should it terminate unexpectedly<p>
 * </ul>
 * <p/>
 * References to "the application server" in the documentation below refer to the first Tomcat instance to start which is the Manger Tomcat app server.
 */
public class EldanexProcessManager
{
    private ProcessInfo _appServerProcess;
    private List<ProcessInfo> _processList;
    private static PrintWriter _logWriter;
    private Properties _properties;
    private LogOutputStream _processLogStream;
    private volatile boolean startUpComplete = false;
    private boolean doingShutdown = false;
    private final static String SHUTDOWN_TIMEOUT_IN_SECONDS_PROPERTY = "shutdown.timeout.seconds";


    /**
     * Constructs a new <code>_startEldanex</code> executable class.
     *
     * @param props the configuration properties to use
     */
    public EldanexProcessManager(Properties props)
    {
        // Properties are kept on the instance because startup, monitoring and the shutdown hook
        // all read them later. The log writer is static, so the most recently built instance
        // decides where every message goes.
        _properties = props;
        //set up log file to use.
        boolean logToFile = "Y".equalsIgnoreCase(props.getProperty("logging.file-enabled", "Y"));
        if (logToFile)
        {
            String logFilePath = ConfigurationUtil.expandConfigVariables(props.getProperty("logging.file"));

            if (logFilePath != null)
            {
                // This message is written before _logWriter is opened, so it appears only on
                // standard output and never in the file it announces.
                logMessage("Writing output to log " + logFilePath);
                try
                {
                    // If this fails, _logWriter keeps its previous value, which is null in a fresh
                    // JVM. Logging then goes to the console only.
                    _logWriter = new PrintWriter(logFilePath);
                }
                catch (IOException ie)
                {
                    logMessage("An error occurred while creating the log file " + logFilePath + ": " + ie);
                }
            }
        }
        //if output logging is enabled create a stream for that.
        OutputStream out = null;
        // Process output logging is off unless the property is "Y". The main log, by contrast,
        // defaults to on.
        boolean logProcessOutput = "Y".equalsIgnoreCase(_properties.getProperty("logging.log-process-output", "N"));
        if (logProcessOutput)
        {
            String outFile = ConfigurationUtil.expandConfigVariables(_properties.getProperty("logging.process-output-file"));
            if (outFile != null)
            {
                try
                {
                    out = new FileOutputStream(outFile);
                    logMessage("Logging process output to " + outFile);
                }
                catch (IOException ie)
                {
                    logMessage("Unable to create process log file " + outFile + ": " + ie);
                }
            }
        }
        // The stream is always created, even when out is null. LogOutputStream then discards
        // writes, so readers never need a null check.
        _processLogStream = new LogOutputStream(out);
    }

    /**
     * Performs the start up actions. These includes starting the app server, and the Notification Manager process.
     *
     * @throws IOException if an error occurs
     */
    public void performStartup() throws IOException
    {
        //first add the shutdown thread
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));

        //get the required properties starting with the app server properties
        String appServerCommand = ConfigurationUtil.expandConfigVariables(_properties.getProperty("appserver.command"));
        // The path is resolved before the split on spaces, so a command with arguments is usually
        // not found as a file and is returned unchanged.
        appServerCommand = resolveExePath(appServerCommand);
        String workingDir = ConfigurationUtil.expandConfigVariables(_properties.getProperty("appserver.workingdir"));
        String appServerStartedTextPrefix = _properties.getProperty("appserver.startup-text-prefix");
        String appServerStartedTextSuffix = _properties.getProperty("appserver.startup-text-suffix");

        //start the app server
        _appServerProcess = startAppServer(appServerCommand, workingDir);

        //monitor the app server console looking for the line indicating that it has started.
        waitForAppServer(_appServerProcess.getProcess(), appServerStartedTextPrefix, appServerStartedTextSuffix);

        //now that the app server is up start other processes
        _processList = new ArrayList<ProcessInfo>();
        // Process numbers start at 1. Zero is used by the app server ProcessInfo, and the number
        // also selects process.terminate-command.N during shutdown.
        int i = 1;
        while (true)
        {
            String processCommandKey = "process.command." + i;
            String processRestartKey = "process.restart." + i;
            String processWorkingDirKey = "process.workingdir." + i;
            String processMonitoredKey = "process.monitored." + i;

            String command = ConfigurationUtil.expandConfigVariables(_properties.getProperty(processCommandKey));
            // The first missing process.command.N ends the list. A gap such as 1, 2, 4 means
            // process 4 is never started.
            if (command == null)
            {
                break;
            }

            command = resolveExePath(command);

            String dir = ConfigurationUtil.expandConfigVariables(_properties.getProperty(processWorkingDirKey));
            // Processes start one after another with no readiness check. Only the app server is
            // waited on.
            Process p = startProcess(command, dir);

            boolean restartEnabled = "Y".equalsIgnoreCase(_properties.getProperty(processRestartKey, "N"));
            // Monitoring defaults to on ("Y"), while restart defaults to off ("N").
            boolean monitored = "Y".equalsIgnoreCase(_properties.getProperty(processMonitoredKey, "Y"));
            
            ProcessInfo info = new ProcessInfo(p, restartEnabled, command, dir, i, monitored);
            _processList.add(info);

            if (restartEnabled)
            {
                logMessage("Process restart enabled for this process.");
            }

            if (monitored)
            {
                logMessage("Process will be monitored");
            }
            i++;
        }

        // The shutdown hook polls this flag, so it has to be set only after _processList is fully
        // built.
        this.startUpComplete = true;
        logMessage("All Eldanex processes started.");
    }

    /**
     * Monitors all the processes started by this tool. If a process terminates unexpectedly, this class will attempt
     * to restart the process unless <code>doingShutdown</code> is <code>true</code> (<code>setDoingShutdown</code> can
     * be used to set this flag).
     */
    public void monitorProcesses()
    {
        logMessage("Monitoring processes...");
        // The default is 120000 ms, which is two minutes between checks. A non-numeric value
        // throws NumberFormatException here.
        long sleepTime = Long.valueOf(_properties.getProperty("monitor.delay", "120000"));
        while (true)
        {
            //app server should be up and running
            if (!isProcessRunning(_appServerProcess.getProcess()))
            {
                //app server needs to be running!
                logMessage("ERROR: The application server process is no longer running.");
                // exitValue is safe to call here because isProcessRunning just confirmed that the
                // process has ended. This loop never stops on a dead app server; it only logs.
                logMessage("ERROR: The application server process exited with value " + _appServerProcess.getProcess().exitValue());
            }

            //monitor child processes
            ListIterator<ProcessInfo> processes = _processList.listIterator();
            while (processes.hasNext())
            {
                ProcessInfo info = processes.next();
                // Unmonitored processes stay in the list, so the shutdown hook still stops them.
                if(!info.isMonitored()) continue;
                if (!isProcessRunning(info.getProcess()))
                {
                    //uh-oh! process has completed...
                    logMessage("WARN: Process is no longer running. Command: " + info.getProcessCommand());

                    //check for restart
                    if (info.isRestartEnabled() && !doingShutdown)
                    {
                        logMessage("Restarting process...");
                        try
                        {
                            Process newProc = startProcess(info.getProcessCommand(), info.getWorkingDir());
                            // The same ProcessInfo is reused, so the process number, and with it
                            // the terminate-command key, stays the same after a restart.
                            info.setProcess(newProc);
                        }
                        catch (IOException e)
                        {
                            // If the restart fails, the entry stays in the list and the restart is
                            // tried again on the next pass.
                            logException(e);
                            logMessage("ERROR: Unable to start process " + info.getProcessCommand() + ": " + e);
                            //didn't work...
                        }
                    }
                    else
                    {
                        // Removing the entry through the iterator avoids a
                        // ConcurrentModificationException. It also means the shutdown hook will no
                        // longer terminate that process.
                        logMessage("Restart is not enabled - stopping monitoring for this process");
                        //TODO: possibly issue notification to admins at this point.
                        processes.remove();
                    }
                }
            }

            //sleep for the specified time
            try
            {
                // An interrupt only cuts this delay short. The loop never exits, so the JVM ends
                // only through a signal or System.exit.
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
                //uninteresting? oh well...
                logMessage("Warning: monitor delay was interrupted: " + e);
            }
        }
    }

    /**
     * Specifies whether the system is in the process of shutting down.
     * @param value <code>true</code> to indicate that a shutdown is being performed; <code>false</code> otherwise.
     */
    public void setDoingShutdown(boolean value)
    {
        // The shutdown hook sets this from its own thread, while monitorProcesses reads it from
        // another.
        doingShutdown = value;
    }

    /**
     * Returns whether a process is running.
     *
     * @param p the process to test
     * @return true  if the specified process is still running; false otherwise.
     */
    private boolean isProcessRunning(Process p)
    {
        try
        {
            // exitValue throws IllegalThreadStateException while the process is alive, which makes
            // it usable as a non-blocking liveness probe.
            p.exitValue();
        }
        catch (IllegalThreadStateException ie)
        {
            return true;
        }
        return false;
    }


    /**
     * Logs a message to the standard output, and the provided log file if one was specified.
     *
     * @param message the message to write
     */
    private static void logMessage(String message)
    {
        // This method is static so that the static main path and the inner classes can use it
        // before or without an instance.
        System.out.println(message);
        if (_logWriter != null)
        {
            _logWriter.println(message);
            // The log is flushed after every message so that nothing is lost when the JVM exits
            // from a shutdown hook.
            _logWriter.flush();
        }
    }

    /**
     * Writes the stack trace of the specified throwable to the console and logging file.
     *
     * @param t the Throwable to report.
     */
    private static void logException(Throwable t)
    {
        t.printStackTrace();
        if (_logWriter != null)
        {
            t.printStackTrace(_logWriter);
        }
    }

    /**
     * Starts a process. The process output and error streams are redirected to make sure any buffers
     * don't fill up and block.
     *
     * @param command    the exact command that would be used to execute the process from a command prompt.
     * @param workingDir the directory this process should be started in.
     */
    private Process startProcess(String command, String workingDir) throws IOException
    {
        logMessage("Starting process with command: " + command + " in working directory " + workingDir);
        File dir;
        if(workingDir == null){
            // A null directory makes exec use the current working directory of this JVM.
            dir = null;
        }
        else{
            dir = new File(workingDir);
        }
        // The command is split on single spaces, with no quoting. Paths or arguments that contain
        // spaces break into separate tokens, and repeated spaces yield empty arguments.
        String[] cmd = command.split(" ");
        Process process = Runtime.getRuntime().exec(cmd, null, dir);
        
        // Both output pipes are drained so the child does not block once the OS pipe buffer fills.
        new StreamReader().readStream(process.getInputStream());
        new StreamReader().readStream(process.getErrorStream());
        
        return process;
    }

    /**
     * Attempts to find an OS-specific executable path. Given an executable path which may not include extensions (such as .sh on UIX/Linux systems or .bat
     * on Windows) will look for an OS-specific file. If one is found its absolute path is returned; otherwise the specified <code>command</code> is
     * returned.
     *
     * @param command the executable path to check.
     * @return the absolute path of the executable or of a batch or shell file, if one was found; otherwise returns the specified <code>command</code>.
     */
    private String resolveExePath(String command)
    {
        //perform check for .bat or other OS-specific file
        File exeFile = new File(command);
        // A command that is null reaches new File and throws NullPointerException, which happens
        // if appserver.command is missing.
        if (!exeFile.exists())
        {
            logMessage("Unable to find executable path " + command + " - looking for an OS-specific path");

            //try again for windows and solaris...
            String os = System.getProperty("os.name");
            if(os == null)
            {
                logMessage("Unable to determine the OS from os.name");
                return command;
            }
            // On Windows, .bat is tried before .exe, so "run" resolves to run.bat when both files
            // exist.
            if (os.toLowerCase().startsWith("windows"))
            {
                //check for .bat and .exe files
                exeFile = new File(command + ".bat");
                if (!exeFile.exists())
                {
                    exeFile = new File(command + ".exe");
                    if (!exeFile.exists())
                    {
                        logMessage("Unable to find OS-specific path for " + command);
                        return command;
                    }
                }
            }
            else if (os.toLowerCase().startsWith("sunos") || os.toLowerCase().startsWith("solaris") || os.toLowerCase().startsWith("linux"))
            {
                //just check for .sh files
                exeFile = new File(command + ".sh");
                if (!exeFile.exists())
                {
                    logMessage("Unable to find OS-specific path for " + command);
                    return command;
                }
            }
            else
            {
                logMessage("Unexpected operating system: " + os);
                return command;
            }
            //ok, we have now matched up the right exe so return the path...
            return exeFile.getAbsolutePath();
        }
        else
        {
            //the original path exists so return its absolute path
            return exeFile.getAbsolutePath();
        }
    }

    /**
     * Starts the Tomcat app server.
     *
     * @param appServerCommand the full command to execute.
     * @param workingDir       the directory this process should be started in.
     * @return the ProcessInfo for the started process
     * @throws IOException if an error occurs starting the process
     */
    private ProcessInfo startAppServer(String appServerCommand, String workingDir) throws IOException
    {
        logMessage("Starting application server with command line: " + appServerCommand);
          File dir;
          if(workingDir != null){
             dir = new File(workingDir);
          }
          else{
             dir = null;
          }

        // Unlike startProcess, this method does not drain the output streams. waitForAppServer
        // takes ownership of both.
        String[] appServerCmd = appServerCommand.split(" ");
        Process process = Runtime.getRuntime().exec(appServerCmd, null, dir);
        // The app server uses restart false and process number 0, and it lives outside
        // _processList. monitorProcesses therefore only reports its death and never restarts it.
        ProcessInfo pi = new ProcessInfo(process, false, appServerCommand, workingDir, 0, true);
        return pi;
    }

    /**
     * Watches one of the process streams and trys to detect when the app server has started.
     *
     * @param process           the application server process
     */
    private void waitForAppServer(Process process, String startedTextPrefix, String startedTextSuffix)
            throws IOException
    {
        //pick up error lines in a background thread
        new StreamReader().readStream(process.getErrorStream());

        //monitor the standard console output for the line indicating that the app server has started.
        InputStream in = process.getInputStream();
        boolean wasStarted = false;
        StreamMonitor monitor = new StreamMonitor();
        // The monitor reads standard output until the marker line appears. After that, a
        // StreamReader takes over the same stream.
        monitor.startMonitoring(in, startedTextPrefix, startedTextSuffix);
        //wait specified startup time before returning
        //TODO: also check the process to make sure it is still running
        long timeout = Long.valueOf(_properties.getProperty("appserver.startup-timeout", "300000"));
        long timeWaited = 0;
        // The timeout is checked in 500 ms steps. For example, with the 300000 ms default, the
        // loop runs at most 601 iterations, about 300.5 s.
        while (timeWaited <= timeout)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                logMessage("Interrupted while waiting for app server: " + e);
            }

            timeWaited += 500;
            if (monitor.isDone())
            {
                wasStarted = true;
                break;
            }
        }

        if (wasStarted)
        {
            //continue to write anything else from the console to the log
            new StreamReader().readStream(in);
        }
        else
        {
            logMessage("Timed out waiting for application server to start");
            String action = _properties.getProperty("appserver.startup-timeout-action", "stop");
            // Any action other than "stop" goes on as if the app server had started. In that case
            // the monitor thread keeps reading standard output with no second reader.
            if ("stop".equalsIgnoreCase(action))
            {
                throw new IOException("Application server may not have started properly. Unable to find the expected output line containing \""
                        + startedTextPrefix + " and " + startedTextSuffix + "\" in the console output.");
            }
            else
            {
                logMessage("Assuming application server is up - proceeding...");
            }
        }
    }

    /**
     * This is mutable state for one started process. The monitor thread replaces _process on
     * restart, while the shutdown hook reads it.
     */
    private class ProcessInfo
    {
        private Process _process;
        private boolean _restartEnabled = false;
        private String _processCommand;
        private String _workingDir;
        private int _processNumber;
        private boolean _monitored = true;

        public ProcessInfo(Process process, boolean restartEnabled, String processCommand, String workingDir, int processNumber, boolean monitored)
        {
            _process = process;
            _restartEnabled = restartEnabled;
            _processCommand = processCommand;
            _workingDir = workingDir;
            _processNumber = processNumber;
            this._monitored = monitored;
        }

        public Process getProcess()
        {
            return _process;
        }

        public void setProcess(Process process)
        {
            _process = process;
        }

        public String getProcessCommand()
        {
            return _processCommand;
        }

        public void setProcessCommand(String processCommand)
        {
            _processCommand = processCommand;
        }

        public boolean isRestartEnabled()
        {
            return _restartEnabled;
        }

        public void setRestartEnabled(boolean restartEnabled)
        {
            _restartEnabled = restartEnabled;
        }

        public String getWorkingDir()
        {
            return _workingDir;
        }

        public void setWorkingDir(String workingDir)
        {
            _workingDir = workingDir;
        }

        public int getProcessNumber()
        {
            return _processNumber;
        }

        public void setProcessNumber(int processNumber)
        {
            _processNumber = processNumber;
        }
        
        public boolean isMonitored()
        {
           return _monitored;
        }
        
        public void setMonitored(boolean monitored)
        {
           this._monitored = monitored;
        }                
    }

    /**
     * The shutdown thread shuts down the Eldanex processes. It is added as a shutdown hook in <code>performStartup</code> so that
     * it will be called if the Java program is stopped in any manner (except via SIGKILL, SIGSTOP, or other "death
     * blow").
     */
    private class ShutdownThread extends Thread
    {
        /**
         * This is the same object as the enclosing instance. Fields are read both through it and
         * directly through the outer class.
         */
        private EldanexProcessManager _startEldanex;

        public ShutdownThread(EldanexProcessManager sa)
        {
            super("EldanexShutdownThread");
            _startEldanex = sa;
        }
        
        private int getIntProperty(String propertyName, int defaultValue){
            String value = _properties.getProperty(propertyName);
            int result = defaultValue;
            // An empty or missing value falls back to the default. Text that is not numeric throws
            // NumberFormatException inside the hook.
            if ((value != null) && !value.isEmpty())
            {
                result = Integer.parseInt(value);
            }
            return result;
        }
        
        /**
         * Waits for the server to complete the startup process. This basically
         * waits for the <code>startUpComplete</code> property of <code>_startEldanex</code>
         * to be true.
         */
        private void waitForStartupToComplete(){
            long timeout = Long.valueOf(_properties.getProperty("appserver.startup-timeout", "300000"));
            //timeout
            while (!_startEldanex.startUpComplete && (timeout > 0))
            {
                // Time is counted in 1 s steps without measuring real elapsed time. An interrupt
                // therefore shortens the wait.
                timeout -= 1000;
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    logException(e);
                }
            }            
        }

        /**
         * Invokes the processing of the thread.
         */
        public void run()
        {            
            waitForStartupToComplete();

            // This must be set before any stop so the monitor thread does not restart processes
            // that are being deliberately terminated.
            _startEldanex.setDoingShutdown(true);
            logMessage("Shutting down processes...");

            if (_startEldanex._appServerProcess != null)
            {
                //stop the app server
                String termCommand = ConfigurationUtil.expandConfigVariables(_startEldanex._properties.getProperty("appserver.terminate-command"));
                if (termCommand != null)
                {
                    logMessage("Stopping application server...");
                    // The terminate command runs in the app server's working directory. If no
                    // command is set, the app server is never destroyed here, although it is still
                    // waited on below.
                    stopProcess(resolveExePath(termCommand), _startEldanex._appServerProcess);
                }
                logMessage("App server shutdown");
            }

            if (_startEldanex._processList != null)
            {
                //stop all other processes
                for (ProcessInfo pi : _startEldanex._processList)
                {
                    String key = "process.terminate-command." + pi.getProcessNumber();
                    String termCommand = ConfigurationUtil.expandConfigVariables(_startEldanex._properties.getProperty(key));
                    if (termCommand != null)
                    {
                        stopProcess(resolveExePath(termCommand), pi);
                    }
                    else
                    {
                        // With no terminate command, destroy is the only way these processes get
                        // stopped.
                        pi.getProcess().destroy();
                        logMessage("Process " + pi.getProcessCommand() + " terminated");
                    }
                }
            }

            // The app server is added to the wait list after the children so it gets the same
            // shutdown timeout.
            List<ProcessInfo> runningProcesses = new ArrayList<ProcessInfo>();
            if (_startEldanex._processList != null)
            {
                runningProcesses.addAll(_startEldanex._processList);
            }
            if (_startEldanex._appServerProcess != null)
            {
                runningProcesses.add(_startEldanex._appServerProcess);
            }
            
            // The default timeout is 60 s.
            int stopProcessTimeOutInSeconds = getIntProperty(SHUTDOWN_TIMEOUT_IN_SECONDS_PROPERTY, 60);
            waitForProcessesToShutdown(runningProcesses, stopProcessTimeOutInSeconds);

            String sleepTime = _startEldanex._properties.getProperty("shutdown.wait");
            if (sleepTime != null)
            {
                logMessage("Sleeping " + sleepTime + " ms to give processes a change to exit gracefully.");
                try
                {
                    // This extra delay applies after the wait above. A value that is not numeric
                    // is caught by the generic handler and only logged.
                    Thread.sleep(Long.valueOf(sleepTime));
                }
                catch (Exception e)
                {
                    logMessage("Unable to sleep during shutdown: " + e);
                }
            }
            logMessage("Shutdown processing complete.");
        }

        /**
         * Shuts down the specified process.
         */
        private void stopProcess(String termCommand, ProcessInfo processInfo)
        {
            logMessage("Stopping process with command " + termCommand);
            File file;
            if (processInfo.getWorkingDir() != null)
            {
                file = new File(processInfo.getWorkingDir());
            }
            else
            {
                file = null;
            }
            try
            {
                String[] tCommand = termCommand.split(" ");
                // The stop command is only launched, never waited on. Completion is detected
                // through waitForProcessesToShutdown.
                Process p = Runtime.getRuntime().exec(tCommand, null, file);
                new StreamReader().readStream(p.getInputStream());
                new StreamReader().readStream(p.getErrorStream());
                logMessage("Stop command issued : " + termCommand);
            }
            catch (IOException e)
            {
                logMessage("Unable to execute stop command \"" + termCommand + "\": " + e);
                //just kill the process instead.
                processInfo.getProcess().destroy();
                logMessage("Process " + processInfo.getProcessCommand() + " destroyed");
            }
        }
        
       private boolean isAnyProcessRunning(List<ProcessInfo> processInfos)
       {
          for (ProcessInfo processInfo : processInfos)
          {
             if (isProcessRunning(processInfo._process))
             {
                return true;
             }
          }
          return false;
       }
       
       private String getRunningProcessesNames(List<ProcessInfo> processInfos)
       {
          StringBuilder sb = new StringBuilder();
          for (ProcessInfo processInfo : processInfos)
          {
             if (isProcessRunning(processInfo._process))
             {
                // The command strings are concatenated with no separator.
                sb.append(processInfo.getProcessCommand());
             }
          }
          return sb.toString();
       }
       
       private void waitForProcessesToShutdown(List<ProcessInfo> processInfos, int timeOutInSeconds)
       {
           int pause = 5 * 1000; // in milliseconds
           
           // For example, 60 s becomes 60000 ms, which allows twelve 5 s pauses before the timeout
           // message. A very large value in seconds overflows int.
           int timeOutInMillis = timeOutInSeconds * 1000; 
           
           while (isAnyProcessRunning(processInfos))
           {
               if (timeOutInMillis <= 0)
               {
                  String runningProcesses = getRunningProcessesNames(processInfos);
                  StringBuilder sb = new StringBuilder();
                  sb.append("TIMEOUT: Waiting for processes to shut down. To increase the timeout value set "); 
                  sb.append(SHUTDOWN_TIMEOUT_IN_SECONDS_PROPERTY); 
                  sb.append(" in the configuration file. Processes that were still running :");
                  sb.append(runningProcesses);
                  logMessage(sb.toString());
                  break;
               }
               
               try
               {
                   Thread.sleep(pause);
                   timeOutInMillis = timeOutInMillis - pause;
               }
               catch (InterruptedException e)
               {
                   logException(e);
                   // An interrupt ends the wait early. The following message still says all
                   // processes shut down, whatever their real state.
                   break;
               }
           }
           
           // This message is logged after a timeout as well, not only on success.
           logMessage("All processes shutdown.");
       }
    }

    /**
     * Copies a stream to the process log stream in a background daemon thread so that process buffers don't fill up and block.
     */
    private class StreamReader implements Runnable
    {
        private InputStream _stream;
        private Thread _thread;

        /**
         * Starts reading the specified stream in a background thread.
         *
         * @param stream the stream to read
         */
        public void readStream(InputStream stream)
        {
            _stream = stream;
            // Daemon threads keep a blocked read from preventing JVM exit.
            _thread = new Thread(this);
            _thread.setDaemon(true);
            _thread.start();
        }

        /**
         * Copies the stream to the process log stream and closes it.
         */
        public void run()
        {
            try
            {
                // All readers share the one log stream. LogOutputStream synchronizes each write,
                // but chunks from different processes can still interleave.
                IOUtils.copy(_stream, _processLogStream);
                _stream.close();
            }
            catch (IOException e)
            {
                logException(e);
                logMessage("Error reading from stream: " + e);
            }
        }
    }

    /**
     * Monitors a stream looking for a line that matches a certain pattern. Lines read are written to the
     * console and the log file, and the lines before the matching one also to the process log stream.
     */
    private class StreamMonitor implements Runnable
    {
        private Thread _thread;
        private InputStream _inputStream;
        private String _monitoredTextPrefix;
        private String _monitoredTextSuffix;
        /**
         * This flag is written by the monitor thread and polled by waitForAppServer without
         * volatile or a lock.
         */
        private boolean _done = false;

        public StreamMonitor()
        {
        }

        /**
         * Starts the stream monitoring process.
         *
         * @param in         the stream to monitor
         * @param textPrefix one parts of the string to watch for
         * @param textSuffix the other parts of the string to watch for
         */
        public void startMonitoring(InputStream in, String textPrefix, String textSuffix)
        {
            // This thread is not a daemon, so it can keep the JVM alive while the app server keeps
            // its output open and the marker never appears.
            _thread = new Thread(this, "StreamMonitor");
            _inputStream = in;
            _monitoredTextPrefix = textPrefix;
            _monitoredTextSuffix = textSuffix;
            _thread.start();
            logMessage("Monitoring started...");
        }

        /**
         * Stops stream monitoring.
         */
        public void stopMonitoring()
        {
            if (_thread != null && _thread.isAlive())
            {
                _thread.interrupt();
            }
        }

        /**
         * Returns true if all monitoring are complete.
         *
         * @return true if all monitoring are complete.
         */
        public boolean isDone()
        {
            return _done;
        }

        /**
         * Watches the output stream looking for the desired line.
         */
        public void run()
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream));
            //loop until we find the desired line...
            logMessage("Monitoring stream for line containing strings\"" + _monitoredTextPrefix + " and " + _monitoredTextSuffix + "\"...");
            try
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    logMessage(line);
                    // Both parts must appear on the same line, in either order. A null prefix or
                    // suffix throws NullPointerException here.
                    if (line.contains(_monitoredTextPrefix) && line.contains(_monitoredTextSuffix))
                    {
                        //done!
                        logMessage("Found started line: " + line);
                        _done = true;
                        // The loop stops right after the match so that waitForAppServer can hand
                        // the rest of the stream to a StreamReader.
                        break;
                    }
                    else
                    {
                        // The line ending is rewritten as "\n" and the platform default charset is
                        // used, whatever the process emitted.
                        _processLogStream.write(line.getBytes());
                        _processLogStream.write("\n".getBytes());
                        _processLogStream.flush();
                    }
                }
            }
            catch (IOException ie)
            {
                logException(ie);
                logMessage("An error occurred while monitoring the stream: " + ie);
            }
            finally
            {
                if (!_done)
                {
                    // This exception only ends the monitor thread. The waiting code notices
                    // through isDone staying false and the timeout.
                    throw new RuntimeException("Failed to find text in stream.");
                }
            }
        }
    }

    /**
     * Executable entry point starts the processes.
     *
     * @param args
     */
    public static void main(String[] args)
    {
        startupApplication(args);
    }

    /**
     * Performs startup for the application
     *
     * @param args standard java command-line arguments
     */
    private static void startupApplication(String[] args)
    {
        //first validate the arguments.
        if (args.length != 1)
        {
            System.err.println("usage: EldanexProcessManager <property file>");
            // exit never returns, so args[0] below always exists.
            System.exit(1);
        }

        //load properties from the property file.
        System.out.println("Reading property file " + args[0] + "...");
        Properties props = new Properties();
        try
        {
            FileInputStream in = new FileInputStream(args[0]);
            // The file must be in the Java XML properties format, not plain key=value text.
            props.loadFromXML(in);
            in.close();
            System.out.println("Properties loaded.");
        }
        catch (IOException e)
        {
            System.err.println("Unable to read property file: " + e);
            System.exit(2);
        }

        //now create the _startEldanex class and peform startup
        EldanexProcessManager sa = new EldanexProcessManager(props);
        try
        {
            // The shutdown hook is registered first thing in performStartup, so a failure here
            // still runs the hook on System.exit.
            sa.performStartup();
        }
        catch (IOException ie)
        {
            logException(ie);
            logMessage("ERROR: An error occurred during Eldanex startup: " + ie);
            //startup has ended, so the shutdown hook need not wait for it
            sa.startUpComplete = true;
            //shutdown hook will do the shutdown...
            System.exit(3);
        }
        //until we start some other process, we don't have anything else to do
        //add processes to this class's list if there are any other processes that need to
        //besides the standard Eldanex ones
        sa.monitorProcesses();
    }

}
