/*
 * Carries the details of one transcode job as a serializable, XML-bindable bean whose getter and
 * setter pairs expose each field. The FFmpeg transcode service fills it when it submits a job. It
 * later reads the target path, source files and output file name back to find the finished
 * outputs.
 */
package com.eldanex.video.transcode.helper;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a transcoder is asked to do: the source files, the target path and output file name, the transcode parameters, the service and server to notify, the user and the process or job instance it runs for.
 */
@XmlRootElement(name = "TranscodeJobRequest")
public class TranscodeJobRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * When this is blank, outputs are matched by each source file's base name instead.
	 */
	private String outputFileName;
	private String processInstanceId;
	/**
	 * The FFmpeg service puts the options from the VIDEO/TRANSCODE system setting here.
	 */
	private String requestParameters;
	private List<String> srcFiles;
	/**
	 * The FFmpeg service sets this to the job's "generated" folder and later lists that folder for
	 * outputs.
	 */
	private String targetPath;
	private String notifyServer;
	private String otmmUserLoginName;
	/**
	 * The FFmpeg service stores its own class name here.
	 */
	private String transcodeService;
	private String jobInstanceId;

	public String getOutputFileName()
	{
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName)
	{
		this.outputFileName = outputFileName;
	}

	public String getProcessInstanceId()
	{
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId)
	{
		this.processInstanceId = processInstanceId;
	}

	public String getRequestParameters()
	{
		return requestParameters;
	}

	public void setRequestParameters(String requestParameters)
	{
		this.requestParameters = requestParameters;
	}

	public List<String> getSrcFiles()
	{
		return srcFiles;
	}

	public void setSrcFiles(List<String> srcFiles)
	{
		this.srcFiles = srcFiles;
	}

	public String getTargetPath()
	{
		return targetPath;
	}

	public void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}

	public void setNotifyServer(String notifyServer)
	{
		this.notifyServer = notifyServer;
	}

	public void setOtmmUserLoginName(String otmmUserLoginName)
	{
		this.otmmUserLoginName = otmmUserLoginName;
	}

	public void setTranscodeService(String transcodeService)
	{
		this.transcodeService = transcodeService;
	}

	public String getTranscodeService()
	{
		return transcodeService;
	}

	public String getNotifyServer()
	{
		return notifyServer;
	}

	public String getOtmmUserLoginName()
	{
		return otmmUserLoginName;
	}

	public void setJobInstanceId(String jobInstanceId)
	{
		this.jobInstanceId = jobInstanceId;
	}

	public String getJobInstanceId()
	{
		return jobInstanceId;
	}
}
