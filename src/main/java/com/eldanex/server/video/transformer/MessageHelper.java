/*
 * Builds a transcoding or stitching job message for a remote factory server, using the mdml object
 * model. The constructor fetches the user record over HTTP and looks up the named factory. It then
 * creates a message with a fresh UUID and fills it in a fixed order: envelope, recipient account
 * with the destination protocol, parcel, content and source file. Each step reads fields that an
 * earlier step stored, so the order cannot change. The instance then either returns the message as
 * built, or adds a composite with its setup, layer, container, channel map and edits before
 * returning it.
 */
package com.eldanex.server.video.transformer;

import com.eldanex.common.exception.BaseTeamsException;

import dk.eos.net.ftp.Ftp;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import net.telestream.mdml.Account;
import net.telestream.mdml.Composite;
import net.telestream.mdml.Connection;
import net.telestream.mdml.Container;
import net.telestream.mdml.Content;
import net.telestream.mdml.Edit;
import net.telestream.mdml.Envelope;
import net.telestream.mdml.Factory;
import net.telestream.mdml.File;
import net.telestream.mdml.FileParser;
import net.telestream.mdml.Layer;
import net.telestream.mdml.MdmlException;
import net.telestream.mdml.Message;
import net.telestream.mdml.Parameter;
import net.telestream.mdml.Parcel;
import net.telestream.mdml.Product;
import net.telestream.mdml.Protocol;
import net.telestream.mdml.Setup;
import net.telestream.mdml.To;
import net.telestream.mdml.User;
import net.telestream.mdml.Uuid;

import org.apache.log4j.Logger;

public class MessageHelper {
	
	/**
	 * The single message every setter writes into; it stays null after the no-argument constructor
	 * until setMessage supplies one.
	 */
	Message message;	
	/**
	 * Defaults that getUser uses unless the full constructor overrides them.
	 */
	private int port = 9000;
	private String host = "localhost";
	private String username;
	private String factoryName;
	private User user;
	private FileParser fileParser;
	private Uuid uuid;
	private Parcel parcel;
	private Setup setup;
	private Composite composite;
	private Content content;
	private File file;
	private Edit edit;
	private Layer layer;
	private Container container;
	private Parameter channelsParameter;
	private Account account;
	private Envelope envelope;
	private To to;
	private Factory factory;
	private static String PSComposite = "{F37D4246-154F-414b-8D5B-6C69C3805200}";
	private static final Logger _logger = Logger.getLogger(MessageHelper.class
			.getName());	
	
	/**
	 * Leaves every model field null. Setters that dereference message, envelope, to, parcel,
	 * content, composite or layer throw NullPointerException until those fields are supplied.
	 */
	public MessageHelper(){
		
		
	}
	
    /**
     * Any exception inside, including the specific user-null and factory-null BaseTeamsExceptions
     * thrown below, is caught by the one catch block. It is replaced by the generic
     * generation-failed exception, so callers only ever see that code.
     */
    public MessageHelper(String userName, String factoryName, String host, String port, 
    		String sourceMedia, HashMap<String,String> sourceInfo, String destination, HashMap<String, String> destinationInfo, 
    		boolean stitch) throws BaseTeamsException{
		
    	try{        	
	        	
			setUsername(userName);
        	_logger.debug("MessageHelper :: User account set: "+ this.username);
        	
        	setFactoryName(factoryName);
        	_logger.debug("MessageHelper :: Factory name set: "+ factoryName);
        	
        	setHost(host);
        	_logger.debug("MessageHelper :: host set: "+ host);
        	
        	// The port arrives as text; a non-numeric value throws NumberFormatException, which
        	// ends in the generic exception.
        	setPort(new Integer(port));
        	_logger.debug("MessageHelper :: port set: "+ port);
        	
	        // Must follow the host, port and username setters, because getUser builds its request
	        // URL from those fields.
	        user  = getUser();
	        
	        if (user == null){
	        	_logger.debug("User account not found: "+ username);
		        throw new BaseTeamsException("error.stitch.transformer.message.user.null", "Flip Factory User object not found: "+username);	        	
	        }
	        
	        factory = user.getFactory(getFactoryName());
	        
	        if (factory == null){
	        	_logger.debug("MessageHelper :: Factory not found: "+ getFactoryName());
		        throw new BaseTeamsException("error.stitch.transformer.message.factory.null", "Flip Factory Factory not found: "+getFactoryName());	        	
	        }
	        
	        setFactoryName(getFactoryName());
	        // Writes the name onto the factory object itself; setAccount later attaches this same
	        // factory to the account.
	        factory.setName(getFactoryName());
	        
	        _logger.debug("MessageHelper :: Change Factory name to: "+ getFactoryName());
        	
	        
			// A missing media file is only logged here, so construction continues with a parser
			// for a nonexistent path.
			setFileParser(sourceMedia);
				
	        message = new Message();
	                        
	        // One generated UUID string serves as message ID, message UUID and, through
	        // setEnvelope, the envelope subject.
	        uuid = new Uuid();
	        message.setMessageID(uuid.toString());
	        message.setUuid(uuid.toString());
	        
	        _logger.debug("Message created with UUID :: "+uuid.toString());
	                
	        // Dependency chain: setEnvelope needs message and uuid, setTo needs envelope,
	        // setAccount needs to and factory, setParcel needs message, setContent needs parcel
	        // and fileParser, and setFile needs content.
	        setEnvelope();
	        
	        setTo();
	        
	        setAccount(destination, destinationInfo);
	        
	        setParcel();
	        
	        setContent();
	        
	        setFile(sourceInfo, sourceMedia, stitch);
	
    	}catch(Exception e){
    		
    		// The original exception is printed but not attached as the cause of the new one.
    		_logger.debug("Error during generating the message.");
    		e.printStackTrace();
    		throw new BaseTeamsException("error.stitch.transformer.generate.message.failed", "Flip Factory Message failed during creation.");	        	
    	}
    	
		
	}

	/**
     * buildTranscodeMessage 
     * Returns the transcode message prepared by the constructor.
     * @return the message object
     * @throws BaseTeamsException if the message could not be prepared
     */
    public Message buildTranscodeMessage() throws BaseTeamsException{
    	
    	_logger.debug(">>buildTranscodeMessage");
    	
    	try { 
	    	
	    	// Nothing here changes the message. The same instance the constructor built is
	    	// returned, so calling this together with buildCompositeMessage affects one shared
	    	// object.
	    	_logger.debug("Transcode message generated to account: "+ username+", factory: "+factoryName);
	    	    	
		} catch (Exception e) {
			
			_logger.debug("Existing due to unhandled exception: "+e.toString());
	        e.printStackTrace();	
	        throw new BaseTeamsException("error.stitch.transformer.generate.transcode.message.failed",
					"Flip Factory Message fild during configuring Transcode Message.");	        	
		}
		
		_logger.debug("<<buildTranscodeMessage");
		
        return message;
		
    }
    
    /**
     * buildCompositeMessage 
     * Adds a composite with its setup, layer, container and edits to the message.
     * @param duration - duration of the output file     
     * @param width - desired width of the output video 
     * @param height - desired height of the output video
     * @param frameRate - desired frame rate
     * @param channels - number of audio channels
     * @param sampleRate - desired audio sample rate
     * @param shots - shots whose second and third entries are the in and out points
     * @return the message object
     * @throws BaseTeamsException if the composite could not be configured
     */
    public Message buildCompositeMessage(String duration, String width, String height, 
    		String frameRate, String channels, String sampleRate, String[][] shots) 
    		throws BaseTeamsException{
    	_logger.debug(">>buildCompositeMessage");
    	try {
    	        	  
	    	// Composite must exist before setSetup and setLayer read it, and the layer before
	    	// setContainer and setEdit use it.
	    	setComposite(duration);
	        
	        setSetup(width, height, frameRate, channels, sampleRate);
	        
	        setLayer();
	        	    	
	        setContainer();
	        
			// Switches the setup field from the composite's setup to the layer's. The channel map
			// built next therefore lands on the layer setup, while setSetup put the flat channels
			// value on the composite setup.
			setup = layer.getSetup();
	
	        // The channel count is parsed as an int; a non-numeric value throws and is wrapped
	        // below.
	        setChannelsParameter( new Integer(channels).intValue() );
			        
	        // The String[][] is accepted where Object[][] is expected through array covariance, so
	        // setEdit's String casts succeed.
	        setEdit(shots);
	        
	        _logger.debug("buildCompositeMessage:: Message submitted to account: "+ username+", factory: "+factoryName);
	        	                
    	} catch (Exception e) {
    		
    		// The cause is dropped here, and no stack trace is printed.
    		_logger.debug("buildCompositeMessage:: Existing due to unhandled exception: "+e.toString());	        
    		throw new BaseTeamsException("error.stitch.transformer.generate.stitch.message.failed", 
    				"Flip Factory Message filed during configuring Stitching Message..");
		}		
		
		_logger.debug("<<buildCompositeMessage");
    	
		return message;
    	
    }  

	public User getUser() throws Exception {
		
		_logger.debug(">>getUser");

		URL method = new URL("http", host, port, "/Procedure?method=getUser&username=" + username);

		_logger.debug("Factory get user URL = "+ method);

		URLConnection connection = method.openConnection();
		
		connection.setUseCaches(false);
		connection.connect();
		connection.getContentType();
		// If the server sends no Content-Length, the value is -1 and the array allocation throws
		// NegativeArraySizeException.
		int length = connection.getContentLength();
		byte[] bytes = new byte[length];
		int read = 0;
		int offset = 0;

		InputStream in = connection.getInputStream();
		
		// Stops when the buffer is full or the stream ends. For example, with length 10, reads of
		// 6 and then 4 bytes bring offset to 10. If the stream ends early, the unread tail stays
		// as zero bytes.
		while (offset < length && read != -1) {
			
			read = in.read(bytes, offset, length - offset);
			 if (read > 0)
				offset += read;
		}
		
		_logger.debug("<<getUser");

		return new User(new String(bytes, "UTF8"));
	}      
        
	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Parcel getParcel() {
		return parcel;
	}

	public void setParcel(){
		parcel = message.getParcel();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Uuid getUuid() {
		return uuid;
	}

	public void setUuid(Uuid uuid) {
		this.uuid = uuid;
	}
	
	public FileParser getFileParser() {
		return fileParser;
	}
	
	/**
	 * Replaces the shared parser that setContent and the local-source branch of setFile read. A
	 * missing file is only logged at error level, never thrown.
	 */
	public void setFileParser(String fileParserString) throws BaseTeamsException{
		
		_logger.debug(">>setFileParser");

    	fileParser  = new FileParser(fileParserString);
		
    	if (fileParser.exists() == false){
    		_logger.error("setFileParser :: Media file not found: "+ fileParser);
    	}
    	_logger.debug("<<setFileParser");
    	
	}

	public Setup getSetup() {
		return setup;
	}

	/**
	 * Reads composite, so setComposite must run first. All five values are added unvalidated as
	 * fixed string parameters.
	 */
	public void setSetup(String width, String height, String frameRate, String channels, String sampleRate) {
		
		_logger.debug(">>setSetup");
		
		setup = composite.getSetup();
			   
        _logger.debug("setSetup :: params :: width="+width+" height="+height+ " frameRate="+frameRate+ " channels="+channels+ " sampleRate="+sampleRate);
        
        setup.addParameter("frame-width","fixed","Frame Width",width);
        setup.addParameter("frame-height","fixed","Frame Height",height);
		      
		setup.addParameter("frame-rate","fixed","Frame Rate",frameRate);
		 
		setup.addParameter("channels","fixed","Channels",channels);
		
		setup.addParameter("sample-rate","fixed","Sample Rate",sampleRate);
		     
		_logger.debug("<<setSetup");
        
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Must run after setContent and setFile, because it attaches this.file, which is empty if the
	 * source type was unknown. The fixed PSComposite UUID identifies the
	 * composite type, so it must not be replaced with a generated one.
	 */
	public void setComposite(String duration) {
		
		_logger.debug(">>setComposite");
				
    	// Needs content, which the full constructor creates. The composite becomes a child of that
    	// content.
    	composite = (Composite)content.createChild(Composite.class, "composite");
    	
    	_logger.debug("setComposite :: duration = "+duration);
    	
		composite.setDuration(duration);
				        
		composite.setUuid(PSComposite);
		
		composite.addFile(this.file);
		
		_logger.debug("<<setComposite");
		
	}

	public Content getContent() {
		return content;
	}
	
	/**
	 * Needs parcel and fileParser. The content is named after the media parsed in the constructor,
	 * before setFile may replace fileParser for the "file" source type.
	 */
	public void setContent(){
		
		_logger.debug(">>setContent");
		
    	content = parcel.addContent();
    	
		content.setType("movie");
        	
		content.setName(fileParser.getName());
		
		_logger.debug("setContent :: "+fileParser.getAbsolutePath());
        
		_logger.debug("<<setContent");
		
    }

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Branches on sourceInfo "type": "ftp", or "Local Folder" or "file" (the source below its
	 * "path"). Any other value is only logged, leaving the file with no protocol. A missing "type"
	 * key throws NullPointerException, which is wrapped like every other failure here.
	 */
	public void setFile(HashMap<String,String> sourceInfo, String sourceMedia, boolean stitch) throws MdmlException, BaseTeamsException{
		
		_logger.debug(">>setFile");
		_logger.debug("fileParser.getAbsolutePath() :: "+ fileParser.getName());
        try {
        	
        	// A fresh, bare File. The local-source branch discards it for the File that
        	// content.addFile returns.
        	this.file = new File();
        	
        	 if (sourceInfo.get("type").equals("ftp")) 
             {
        		 // The source pull has a protocol of its own, so the first product's protocol and
        		 // connection that setAccount set for the destination keep their values.
         	     Protocol protocol = new Protocol();
        		 
        		 Connection sourceConnection = protocol.newConnection();
         	    
         	     sourceConnection.setType("pull");
         	    
         	     protocol.getConnection().setType("pull");
         	     
         	     protocol.setRole("destination");
         	     
         	     Connection connection = protocol.getConnection();
     	      	 connection.setType("pull");

     	      	// Host, username and password are each rejected when null or empty. The
     	      	// BaseTeamsException thrown here is then replaced by the generic set-source
     	      	// exception in the catch at the end of the method.
     	      	if ((sourceInfo.get("host") == null) || (sourceInfo.get("host").equals("")))
     	      	{
     	      		_logger.error("Source FTP host is not provided correctly");
     	      		throw new BaseTeamsException("error.stitch.transformer.set.source.host",
     	      				"Source FTP host is not provided correctly.");
     	      	}
     	      	       	      	
      	     	connection.setParameterValue("host", sourceInfo.get("host"));

     	     	_logger.debug("Source FTP host = "+ connection.getParameter("host"));
     	     	
     	    	if ((sourceInfo.get("username") == null) || (sourceInfo.get("username").equals("")))
      	      	{
      	      		_logger.error("Source FTP username is not provided correctly");
      	      		throw new BaseTeamsException("error.stitch.transformer.set.source.username",
      	      				"Source FTP username is not provided correctly.");
      	      	}   
     	    	
      	     	connection.setParameterValue("username", sourceInfo.get("username"));

     	     	_logger.debug("Source FTP username = "+ connection.getParameter("username"));
     	     	
     	    	if ((sourceInfo.get("password") == null) || (sourceInfo.get("password").equals("")))
      	      	{
      	      		_logger.error("Source FTP password is not provided correctly");
      	      		throw new BaseTeamsException("error.stitch.transformer.set.source.password",
      	      				"Source FTP password is not provided correctly.");
      	      	}   
     	    	
      	     	connection.setParameterValue("password", sourceInfo.get("password"));
     	     	
     	     	_logger.debug("Source FTP password = ****");
     	     	
     	     	_logger.debug("setAccount :: connection = "+ connection.getName());
         	    
         	    file.setProtocol(protocol);
         	    
                // A random UUID per source file; setEdit copies this value into every edit.
                file.setUuid(new Uuid().toString());
                
                file.setVersion("original");
                
                // A null path is rejected. A blank path uses sourceMedia as a relative path.
                // Otherwise the path is prefixed: path "in" with media "a.mov" gives "in/a.mov".
                // Only the last case also sets the connection's path parameter.
                if (sourceInfo.get("path") == null)
                {
                	_logger.error("Source FTP path is not provided correctly");
                	throw new BaseTeamsException("error.stitch.transformer.set.source.path",
                			"Source FTP path is null.");
                }
                else if (sourceInfo.get("path").trim().equals("")){
     	        	 
           		 _logger.debug("Source FTP path is empty");
           		 
                 file.setPath(sourceMedia);
                 
                 _logger.debug("Source path -Relative FTP  path- :: "+ sourceMedia);
                 
                 file.setName(sourceMedia);
     	     	 
     	     	 
     	        }
     	        else {
     	        	 
     	        	_logger.debug("Source FTP path = "+ connection.getParameter("path"));

     	   			connection.setParameterValue("path", sourceInfo.get("path"));

     	        	file.setPath(sourceInfo.get("path")+"/"+sourceMedia);

     	        	_logger.debug("Source path -Full FTP  path- :: "+ sourceInfo.get("path")+"/"+sourceMedia);

     	        	file.setName(sourceInfo.get("path")+"/"+sourceMedia);

     	        }
                
                _logger.debug("Source path -file parser- :: "+ fileParser.getName());
                
                // When stitching, the file is not attached to content here; setComposite attaches
                // it to the composite instead.
                if (!stitch) {                                                                        
                	content.addFile(this.file);                                                                                      
                }   
                 
             }
             // the transformer's source type file (EXPORT/TRANSFORMER_SOURCE TYPE) is a local folder too, its
             // sources below its path (EXPORT/TRANSFORMER PATH)
             else if (sourceInfo.get("type").equals("Local Folder") || sourceInfo.get("type").equals("file"))
             {  
            	 // For "file", the parser is rebuilt from path plus media: "/media" and "clip.mp4"
            	 // give "/media/clip.mp4". For "Local Folder", sourceMedia is used as given.
            	 setFileParser(sourceInfo.get("type").equals("file") ? sourceInfo.get("path") + "/" + sourceMedia : sourceMedia);
                 
             	 // Unlike the ftp branch, this attaches the file to content whether or not the job
             	 // is a stitch.
             	 this.file = content.addFile(fileParser.getAbsolutePath(),"original");
             	 
             	 file.setUuid(new Uuid().toString());
         
             }
             else
             {
            	 _logger.error("Unknown/unsupported destination type");
             }

		} catch (Exception e) {			
			// The cause is dropped, so the specific source-validation codes thrown above never
			// reach the caller.
			_logger.error("Faild during setting source file into the message.");
			throw new BaseTeamsException("error.stitch.transformer.set.source.file(s).failed",
		    				"Faild during setting source file into the message.");
		}
		        
		_logger.debug("<<setFile");
        
	}

	public Edit getEdit() {
		return edit;
	}

	/**
	 * Adds one edit per row to the current layer, numbered from 1, so two rows give sequences 1
	 * and 2. Column 0 is ignored and columns 1 and 2 become in and out points. Rows with fewer
	 * than three entries throw ArrayIndexOutOfBoundsException, and non-String entries throw
	 * ClassCastException. An empty array adds no edits. Every edit carries the one source file
	 * UUID.
	 */
	public void setEdit(Object[][] editShots) {
		
		_logger.debug(">>setEdit");
		
		for (int i=0; i<editShots.length; i++){
			
			_logger.debug("setEdit # :: "+i);
			
			Edit edit = layer.addEdit(); 
			
	 		edit.setSequence(i+1);
	 		
	        edit.setUuid(this.file.getUuid()); 
	        
	        edit.setIn((String)editShots[i][1]);
	        
	        edit.setOut((String)editShots[i][2]);
		}
		
		_logger.debug("<<setEdit");
		
	}

	public Layer getLayer() {
		return layer;
	}

	/**
	 * Needs composite. Each call adds another movie layer and repoints the field to the newest
	 * one.
	 */
	public void setLayer() {
		
		layer = composite.addLayer();		
		layer.setType("movie");
		
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer() {
		
        // The container is created under the current layer, with a fixed MPEG MIME type.
        container = (Container)layer.createChild(Container.class, "container");
        
		container.setMimeType("video/mpeg");
        
	}

	public Parameter getChannelsParameter() {
		return channelsParameter;
	}

	/**
	 * Writes into whatever setup currently holds, which is the layer's setup when called from
	 * buildCompositeMessage. For 2 channels this gives a "channels" parameter of "2" with children
	 * output1 = "1" and output2 = "2". Zero or a negative count adds the parent only.
	 */
	public void setChannelsParameter(int numberOfChannels) {
		
		_logger.debug(">>setChannelsParameter");
		
		Parameter channels = setup.addParameter("channels", "fixed", "Channels", ""+numberOfChannels);
        
        for (int i=1; i<numberOfChannels+1; i++){
        	
        	_logger.debug("setChannelsParameter :: " +i);
        	
     		channels.addParameter("output"+i, "fixed", "Output Channel "+i, ""+i);
    		         	
        }
        
        _logger.debug("<<setChannelsParameter");
        
	}

	public Account getAccount() {
		return account;
	}
	
	/**
	 * Needs to and factory. The account user is the factory user, not the FTP user. The method
	 * edits the factory's first product, so a factory with no products throws
	 * ArrayIndexOutOfBoundsException, and a missing "type" key throws NullPointerException.
	 */
	public void setAccount(String destination, HashMap<String, String> destinationInfo) throws MdmlException, BaseTeamsException {

		_logger.debug(">>setAccount");


		account = to.addAccount();
	
    	account.setUserName(getUsername()); 
       	
       	FileParser outputFileParser  = new FileParser(destination);
       	
		String outputDir = destination;
		
		_logger.debug("<<setAccount :: dest.: "+ outputDir);
	         
		Product [] products = this.factory.getProducts();
	
		// This new Protocol is used only by the Local Folder branch. The ftp branch swaps it for
		// the first product's existing protocol and changes that protocol in place.
		Protocol protocol = new Protocol();

        if (destinationInfo.get("type").equals("ftp")) 
        {

     	     protocol = products[0].getProtocol();
     	     
     	     protocol.setRole("source");
     	   
     	     Connection connection = products[0].getProtocol().getConnection();
     	         
     	      	 connection.setType("push");
     	     	
     	        // The destination host is read from "hostname", while the source host in setFile
     	        // is read from "host".
     	        if ((destinationInfo.get("hostname") == null) || (destinationInfo.get("hostname").equals("")))
    	      	{
    	      		_logger.error("Destination FTP host is not provided correctly");
    	      		throw new BaseTeamsException("error.stitch.transformer.set.destination.host",
    	      				"Destination FTP host is not provided correctly.");
    	      	}
    	      	       	      	
     	     	connection.setParameterValue("host", destinationInfo.get("hostname"));

     	     	_logger.debug("Destination FTP host = "+ connection.getParameter("host"));
     	     	
     	    	if ((destinationInfo.get("username") == null) || (destinationInfo.get("username").equals("")))
      	      	{
      	      		_logger.error("Destination FTP username is not provided correctly");
      	      		throw new BaseTeamsException("error.stitch.transformer.set.destination.username",
      	      				"Destination FTP username is not provided correctly.");
      	      	}   
     	    	
     	     	connection.setParameterValue("username", destinationInfo.get("username"));

     	     	_logger.debug("Destination FTP username = "+ connection.getParameter("username"));
     	     	
     	    	if ((destinationInfo.get("password") == null) || (destinationInfo.get("password").equals("")))
      	      	{
      	      		_logger.error("Destination FTP password is not provided correctly");
      	      		throw new BaseTeamsException("error.stitch.transformer.set.destination.password",
      	      				"Destination FTP password is not provided correctly.");
      	      	}   
     	    	
     	     	connection.setParameterValue("password", destinationInfo.get("password"));

     	     	
     	     	_logger.debug("FTP password = ****");

     	     	   
				// Only a null path is rejected here; an empty or blank path continues to the
				// relative-path case below.
				if (destinationInfo.get("path") == null) {
					_logger.error("FTP path is not provided correctly");
					throw new BaseTeamsException(
							"error.stitch.transformer.set.destination.path",
							"Destination FTP path is not provided correctly.");
				}

				// Make folder on FTP server
				Ftp ftp = new Ftp();
	
				// Directory creation is best effort: each failure is printed and ignored, so an
				// existing directory does not stop the job. The second block runs even if
				// connecting failed in the first, and only the finally block disconnects.
				try {
					ftp.connect(destinationInfo.get("hostname"));				
					ftp.login(destinationInfo.get("username"), destinationInfo
							.get("password"));
					ftp.setType('I');
					ftp.cd(".");
					ftp.mkdir(destinationInfo.get("path"));
					_logger.error("Creating FTP Directory :: "
									+ destinationInfo.get("path"));
				} catch (Exception e) {				
					e.printStackTrace();
				}
								
				try {
					ftp.cd(destinationInfo.get("path"));
					// Creates only the destination's parent folder, as one mkdir beneath the base
					// path.
					ftp.mkdir(outputFileParser.getParent());
					_logger.error("Creating FTP Directory :: "
							+ outputFileParser.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						ftp.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Set path		     	        
				if (destinationInfo.get("path").trim().equals("")) {
					
					_logger.debug("FTP destination path is empty, job path will be used as the relative path");
					
					connection.setParameterValue("path", outputFileParser.getParent());
				} else {

					_logger.debug("FTP destination full path = "+ destinationInfo.get("path")+"/"+outputFileParser.getParent());

					connection.setParameterValue("path", destinationInfo
							.get("path")
							+ "/" + outputFileParser.getParent());
				}

				_logger.debug("setAccount :: connection = "
						+ connection.getName());
           
         }
         else if (destinationInfo.get("type").equals("Local Folder"))
         {      
        	   	         	
        	    // Builds a file-copy protocol with a backslash separator and adds it to the first
        	    // product.
        	    protocol.setName("File Copy");
                
        	    protocol.setRole("source");
                
        	    protocol.setSeperator("\\");
                
        	    protocol.setType("file");
                
        	    _logger.debug("add protocol");
                
        	    products[0].addProtocol(protocol);
        	
        	    protocol.addManual("document");          
              
        	    _logger.debug("create connection");
              
            	Connection connection = products[0].getProtocol().newConnection();               
            	                
            	connection.setName("Local Folder");
     	        connection.setType("push");

                // "delete" is false, so files already in the destination folder are not replaced.
                // The folder is the destination's parent.
                connection.addParameter("delete", "boolean", "Replace existing files?", "false");
                connection.addParameter("path", "file", "Destination Folder", outputFileParser.getParent()); 
                connection.addParameter("alias", "unc", "Alias URL/UNC", "");  
            
                _logger.debug("setAccount :: connection = "+ connection.getName());    	         
         
         }
         else
         {
        	 // An unknown type only logs; the account still gets the factory, and no destination
        	 // protocol is changed.
        	 _logger.error("Unknown destination");
         }
        
        
        _logger.debug("setAccount :: Product:: "+products[0].serialize());
			
           
        // The factory attached here carries the product protocol changes made above, since those
        // objects were edited in place.
        account.setFactory(this.factory);
		
		          		
		_logger.debug("<<setAccount");
	
	}
	
	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Needs message and uuid, and makes the subject the message UUID.
	 */
	public void setEnvelope() {
		
		envelope = message.getEnvelope();        
		envelope.setSubject(uuid.toString());
	}

	public To getTo() {
		return to;
	}

	/**
	 * Needs envelope; setAccount adds the account to this recipient.
	 */
	public void setTo() {

		to = envelope.getTo();
	}

}
