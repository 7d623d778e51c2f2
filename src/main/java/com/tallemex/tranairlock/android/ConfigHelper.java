/*
 * Keeps the app's settings in a private config.xml and converts that file to and from a Config
 * tree of Groups holding Apps, seeding the file from a bundled raw resource when the app's private
 * file list is empty. read() opens the file, runs ConfigReader's pull-parser pass and caches the
 * result in mConfig. write() serializes a Config through ConfigWriter into memory before replacing
 * the file, then caches that Config. Tag and attribute names come from string resources, so reader
 * and writer match only while both look up the same resources. Parser and I/O failures surface as
 * ConfigException, while an unparseable failed-authentication time surfaces as ParseException.
 */
package com.tallemex.tranairlock.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ConfigHelper {
	
	private static final String			CONFIG_FILE_NAME				= "config.xml";
	private static final String			CONFIG_FILE_START_TAG_NAME		= "config";
	private static String 				CONFIG_FILE_VERSION				= "2.0";
	// Failed-authentication time, the same under every locale.
	private static final String			TIME_FORMAT						= "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Supplies the private file storage, the raw resource and the string resources used for tag
	 * and attribute names.
	 */
	private Context						mContext;
	/**
	 * Last Config read or written; null until read() or write() succeeds or setConfig is called,
	 * and getConfig never touches the file.
	 */
	private Config						mConfig;
	
	/***************************************************************************************************************
	 *
	 * 			APIs
	 * 
	 ***************************************************************************************************************/
	public Config getConfig() {
		return this.mConfig;
	}
	/**
	 * Replaces the cache only; the file keeps its old content until write() is called.
	 */
	public void setConfig(Config config){
		this.mConfig = config;
	}

	
	/**************************************
	 * Constructor
	 **************************************/
	public ConfigHelper( Context context){
		// No file access happens here; the Config is loaded on demand by read().
		this.mContext = context;
		this.mConfig  = null;
	}

	/**************************************
	 * Private functions
	 **************************************/
	private FileInputStream openConfigForReading() throws IOException {
		// The raw resource is copied only when the app has no private files at all; if any other
		// file exists, config.xml is opened as it stands.
		if (mContext.fileList().length == 0)
			rawToInternalStorage();
		try {
            // A missing config.xml throws FileNotFoundException, which read() passes on as its
            // declared IOException.
            return mContext.openFileInput(CONFIG_FILE_NAME);
		} catch (FileNotFoundException fnfe){
			throw fnfe;
		}
	}
	/**
	 * Copies the bundled default configuration into config.xml in private storage, replacing any
	 * file already there.
	 */
	private void rawToInternalStorage() throws IOException, FileNotFoundException {
		
    	InputStream 	is = mContext.getResources().openRawResource(R.raw.config);
        
        FileOutputStream fos = null;			
        
    	StringBuffer strContent = new StringBuffer("");
        
        int ch;
        
        // Reads one byte at a time and widens each byte to a char, so the buffer holds one char
        // per byte of the resource.
        while( (ch = is.read()) != -1)
            strContent.append( (char) ch);
        is.close();

        try {
            // MODE_PRIVATE replaces any existing config.xml and keeps the file accessible to this
            // app only.
            fos = mContext.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            fos.write(strContent.toString().getBytes());
            fos.close();
        }catch( FileNotFoundException fnfe) {
            throw fnfe;
        }catch( IOException ioe){
            throw ioe;
        }
    }
	/**
	 * Seeds the file in the same empty-file-list case as openConfigForReading; the returned stream
	 * then replaces whatever content the file holds.
	 */
	private FileOutputStream openConfigForWriting() throws IOException {
		if (mContext.fileList().length == 0)
			rawToInternalStorage();
		try {
            return mContext.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		} catch (FileNotFoundException fnfe){
			throw fnfe;
		}
	}
	/**************************************
	 * read() configuration from xml
	 **************************************/
    public Config read() throws IOException, ConfigException, ParseException{

		// A failure to open the file propagates before parsing starts and leaves mConfig
		// unchanged.
		FileInputStream is = openConfigForReading();        
    	if ( is == null)
    		return null;
    	
        try{
            ConfigReader cr = new ConfigReader(this.mContext);
            // mConfig is assigned only if parse returns, so on any exception the previously cached
            // Config stays.
            mConfig = cr.parse(is);
        }catch(ConfigException ce){
        	throw ce;
        }finally{
	        // The stream is closed both on success and on every exception thrown by parse.
	        is.close();
        }
        
        return mConfig;
    }
    
    /**************************************
     * write() configuration into xml
     **************************************/
    public void write(Config cfg) throws IOException, ConfigException {

    	// The XML is built before config.xml is opened, which truncates it, so if writeXml throws,
    	// the previous content stays.
    	ByteArrayOutputStream xml = new ByteArrayOutputStream();
    	ConfigWriter cw = new ConfigWriter(this.mContext);
    	cw.writeXml(xml, cfg);
    	FileOutputStream fos = openConfigForWriting();        
    	if ( fos == null)
    		throw new IOException();
    	
        try{
            xml.writeTo(fos);
            // The cache is updated only after writeTo returns, so a failed write leaves getConfig
            // returning the earlier Config.
            this.mConfig = cfg;
        }finally{
	        fos.close();
        }
    }
	
	/**
	 * Single-pass pull parser that maps the root element's attributes onto a Config and each group
	 * and app element onto Group and App objects, stopping at the closing root tag or the end of
	 * the document.
	 */
	private class ConfigReader {
		private Context	mContext;
		
		ConfigReader(Context ctx){
			this.mContext	= ctx;
		}
		/**
		 * Returns null for a null stream; otherwise the Config is created by the START_DOCUMENT
		 * event, the first event after setInput, so the later cases use it without a null check.
		 */
		public Config parse( InputStream is) throws ConfigException, ParseException{
			Config		config		= null;
			
			if ( is == null)
				return config;
			
			Group 		g 			= null;
			App 		a 			= null;
			
	        XmlPullParser parser = Xml.newPullParser();        

	        try {
	            // A null encoding lets the parser detect the encoding from the XML declaration or
	            // the stream itself.
	            parser.setInput(is, null);
	            boolean				done		= false;
	            int             	eventType 	= parser.getEventType();
	            // groupIndex counts the group elements closed so far, which makes it the index of
	            // the group still open. Apps inside the second group arrive after one </group>, so
	            // groupIndex is 1 and they go into groups.get(1).
	            int 				groupIndex	= 0;
	            
	            
	            // Names are resolved once per parse and compared ignoring case, so an element or
	            // attribute spelled in a different letter case still matches.
	            String				configStartTag	= this.mContext.getString(R.string.Config_File_Start_Tag_Name);
	            
	            String 				versionAtt 					= this.mContext.getString(R.string.Config_File_Version_Att_Name);
	            String				adminPassAtt				= this.mContext.getString(R.string.Config_File_Admin_Password_Att_Name);
	            String 				initialAtt  				= this.mContext.getString(R.string.Config_File_initial_Att_Name);
	            String 				restrictionAtt  			= this.mContext.getString(R.string.Config_File_restriction_Att_Name);
	            String 				autoStartAtt  				= this.mContext.getString(R.string.Config_File_Auto_Start_Att_Name);
	            String 				sandboxAtt  				= this.mContext.getString(R.string.Config_File_Sandbox_Att_Name);
	            String 				failedAuthenticationCountAtt  = this.mContext.getString(R.string.Config_File_Failed_Authentication_Count);
	            String 				failedAuthenticationTimeAtt   = this.mContext.getString(R.string.Config_File_Failed_Authentication_Time);
	            
	            String 				groupsStartTag 			= this.mContext.getString(R.string.Config_File_App_Groups_Tag_Name);
	            String 				groupStartTag 			= this.mContext.getString(R.string.Config_File_App_Group_Tag_Name);
	            String 				appStartTag 			= this.mContext.getString(R.string.Config_File_App_Tag_Name);
	            
				String				groupDefault			=  this.mContext.getString(R.string.Config_File_Group_Default_Att_Name);
				String				groupName				=  this.mContext.getString(R.string.Config_File_Group_Name_Att_Name);
				String				groupRestricted			=  this.mContext.getString(R.string.Config_File_Group_Restricted_Att_Name);
				
				String				appName					=  this.mContext.getString(R.string.Config_File_App_Display_Name_Att_Name);
				String				appRestricted			=  this.mContext.getString(R.string.Config_File_App_Restricted_Att_Name);
				String				appPackage				=  this.mContext.getString(R.string.Config_File_App_Package_Name_Att_Name);
	            
	            while (eventType != XmlPullParser.END_DOCUMENT && !done){
	                // getName is null for events without a name such as START_DOCUMENT, so tag is
	                // dereferenced only in the tag cases.
	                String 	tag 			= parser.getName();
	                String 	attribute 		= "";

	                switch (eventType){
	                    case XmlPullParser.START_DOCUMENT:
	                       
	                    	config = new Config();
	                    	break;
	                    case XmlPullParser.START_TAG:
	               
	                    	if (tag.equalsIgnoreCase(configStartTag)) {
	                        	int count = parser.getAttributeCount();
	                    		
	                        	// Unknown attributes are ignored and absent ones keep Config's
	                        	// defaults; a file without the auto-start attribute, for example,
	                        	// leaves auto start on.
	                        	for ( int i = 0; i < count; i++){
	                                attribute 		= parser.getAttributeName(i);
	                                // initial is true only for the exact text "1", and
	                                // restriction, auto start and sandbox only for "on"; any other
	                                // text, such as "off" or "ON", gives false.
	                                if ( attribute.equalsIgnoreCase(versionAtt))
	                                	config.setVersion(parser.getAttributeValue(i));
	                                else if ( attribute.equalsIgnoreCase(adminPassAtt))
	                                	config.setAdminPassword( parser.getAttributeValue(i));
	                                else if ( attribute.equalsIgnoreCase(initialAtt))
	                                	config.setInitialUse( parser.getAttributeValue(i).equals("1"));
	                                else if ( attribute.equalsIgnoreCase(restrictionAtt))
	                                	config.setRestriction(parser.getAttributeValue(i).equals("on"));
	                                else if ( attribute.equalsIgnoreCase(autoStartAtt))
	                                	config.setAutoStart(parser.getAttributeValue(i).equals("on"));
	                                else if ( attribute.equalsIgnoreCase(sandboxAtt))
	                                	config.enableSandbox(parser.getAttributeValue(i).equals("on"));
	                                else if ( attribute.equalsIgnoreCase(failedAuthenticationCountAtt))
	                                	config.setFailedAuthenticationCount(Integer.parseInt( parser.getAttributeValue(i)));
	                                else if ( attribute.equalsIgnoreCase(failedAuthenticationTimeAtt))
	                                {
	                                	String  value = parser.getAttributeValue(i);
	                                	value = value.trim();
	                                	// Trimming first makes a whitespace-only value count as
	                                	// empty, so it maps to null just like the empty value
	                                	// ConfigWriter writes for a null time.
	                                	if ( value.length() == 0 || value.equalsIgnoreCase(""))
	                                	{
	                                		// initial value
	                                		config.setFailedAuthenticationTime(null);
	                                	}else{
	        	                            // Written in TIME_FORMAT, as in ConfigWriter. Older files
	        	                            // hold the locale's default pattern. Text that parses as
	        	                            // neither throws ParseException out of read().
	        	                            Date time = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(value, new ParsePosition(0));
	        	                            // parse with a ParsePosition signals failure by
	        	                            // returning null instead of throwing, which is what
	        	                            // lets this default-pattern formatter act as the
	        	                            // fallback.
	        	                            SimpleDateFormat sdf = new SimpleDateFormat();
	        	                            config.setFailedAuthenticationTime(time != null ? time : sdf.parse(value));
	                                	}
	                                }
	                        	}
	                        	break;
	                    	} else if (tag.equalsIgnoreCase(groupsStartTag)) {
	                    		
	                    		// Each groups element installs a new empty list, discarding any
	                    		// groups gathered before it.
	                    		ArrayList<Group> 	groups 		= new ArrayList<Group>();
	                        	
	                        	config.setGroups(groups);
	                    		
	                    	} else if (tag.equalsIgnoreCase(groupStartTag)) {
	                    		ArrayList<Group> groups = config.getGroups();
	                    		if ( groups == null){
	                    			String	error 		= this.mContext.getString(R.string.Error_Config_File_Is_Corrupt);
	                    			error 				+= "\nFile does not have groups tag.";
	                    			throw new ConfigException(error);
	                    		}

	                    		// Group default and restricted flags are true only for the value
	                    		// "1".
	                    		g = new Group();
	                    		
	                        	int count = parser.getAttributeCount();
	                        	for ( int i = 0; i < count; i++){
	                                attribute 		= parser.getAttributeName(i);
	                                if ( attribute.equalsIgnoreCase( groupDefault))
	                                	g.setDefault(parser.getAttributeValue(i).equals("1"));
	                                else if ( attribute.equalsIgnoreCase(groupName))
	                                	g.setName( parser.getAttributeValue(i));
	                                else if ( attribute.equalsIgnoreCase(groupRestricted))
	                                	g.setRestricted(parser.getAttributeValue(i).equals("1"));
	                        	}
	                        	// Groups are appended in document order, the same order groupIndex
	                        	// counts in.
	                        	groups.add(g);
	                        	break;
	                    	}else if (tag.equalsIgnoreCase(appStartTag)) {
	                    		ArrayList<Group> groups = config.getGroups();
	                    		if ( groups == null || groupIndex > groups.size()){
	                    			String	error 		= this.mContext.getString(R.string.Error_Config_File_Is_Corrupt);
	                    			error 				+= "\nFile does not have groups tag.";
	                    			throw new ConfigException(error);
	                    		}
	                    		
	                    		// If the current group index has no entry in the list, get throws
	                    		// IndexOutOfBoundsException, which the catch below turns into a
	                    		// ConfigException.
	                    		g = groups.get(groupIndex);
	                    		
	                    		// App restricted is true only for "1"; absent attributes leave
	                    		// empty names and false.
	                    		a = new App();
	                        	int count = parser.getAttributeCount();
	                        	for ( int i = 0; i < count; i++){
	                                attribute 		= parser.getAttributeName(i);
	                                if ( attribute.equalsIgnoreCase( appName))
	                                	a.setDisplayName(parser.getAttributeValue(i));
	                                else if ( attribute.equalsIgnoreCase(appRestricted))
	                                	a.setRestricted( parser.getAttributeValue(i).equals("1"));
	                                else if ( attribute.equalsIgnoreCase(appPackage))
	                                	a.setPackageName(parser.getAttributeValue(i));
	                        	}
	                        	
	                        	// setApp keeps the first app with a given package and display
	                        	// name, so a repeated app element is dropped.
	                        	g.setApp(a);
	                    	}
	                        break;

	                    case XmlPullParser.END_TAG:

	                        if (tag.equalsIgnoreCase(configStartTag)){
	                            // Ends the loop, so nothing after the closing root tag is read.
	                            done = true;
	                            
	                        } else if (tag.equalsIgnoreCase(groupStartTag)) {
	                            // Only closing a group advances groupIndex. Closing an app or the
	                            // groups element does not.
	                            groupIndex++;
	                            break;
	                        }

	                        break;
	                    default:
	                        break;
	                }
	                // Text, comments and other events go through the default case and are ignored.
	                eventType = parser.next();
	            }
	        } catch ( XmlPullParserException e) {
				// Parser, index and I/O failures all become a ConfigException with the
				// corrupt-file message, and the original stack trace is copied onto it.
				String	error 		= this.mContext.getString(R.string.Error_Config_File_Is_Corrupt);
				ConfigException ce 	= new ConfigException(error);
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			} catch ( IndexOutOfBoundsException e) {
    			String	error 		= this.mContext.getString(R.string.Error_Config_File_Is_Corrupt);
    			// Only index errors add the tag-attributes hint to the message.
    			error 				+= "\nProblem in tag attributes.";
				ConfigException ce 	= new ConfigException(error);
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			} catch (IOException e) {
				String	error 		= this.mContext.getString(R.string.Error_Config_File_Is_Corrupt);
				ConfigException ce 	= new ConfigException(error);
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
			return config;
		}
	}
	/**
	 * Serializes a Config into the same element and attribute layout that ConfigReader reads,
	 * using the same string-resource names.
	 */
	private class ConfigWriter {
		
		private Context	 mContext;
		
		ConfigWriter( Context ctx){
			this.mContext 	= ctx;
		}
		
		/**************************************
		 * Write
		 **************************************/
		
		public void writeXml( OutputStream fos, Config config) throws ConfigException{
			// A null stream is rejected before any serialization starts.
			if ( fos == null)
				throw new ConfigException(this.mContext.getString(R.string.Error_Config_File_Is_Not_Accessible));
			
			String 	configStartTag 	= this.mContext.getString(R.string.Config_File_Start_Tag_Name);
			String 	nameSpaceAtt   	= this.mContext.getString(R.string.Config_File_Name_Space_Att_Name);
			String 	nameSpace   	= this.mContext.getString(R.string.Config_File_Name_Space);
			
			String 	versionAtt 		= this.mContext.getString(R.string.Config_File_Version_Att_Name);
			String 	adminPassAtt 	= this.mContext.getString(R.string.Config_File_Admin_Password_Att_Name);
			String 	initialAtt  	= this.mContext.getString(R.string.Config_File_initial_Att_Name);
			String 	restrictionAtt  = this.mContext.getString(R.string.Config_File_restriction_Att_Name);
			String 	autoStartAtt  	= this.mContext.getString(R.string.Config_File_Auto_Start_Att_Name);
			String 	sandboxAtt  	= this.mContext.getString(R.string.Config_File_Sandbox_Att_Name);
            String 	failedAuthenticationCountAtt  = this.mContext.getString(R.string.Config_File_Failed_Authentication_Count);
            String 	failedAuthenticationTimeAtt   = this.mContext.getString(R.string.Config_File_Failed_Authentication_Time);
            
			String 	groupsStartTag 	= this.mContext.getString(R.string.Config_File_App_Groups_Tag_Name);
			String 	groupStartTag 	= this.mContext.getString(R.string.Config_File_App_Group_Tag_Name);
			String 	appStartTag 	= this.mContext.getString(R.string.Config_File_App_Tag_Name);

			String	groupDefault	=  this.mContext.getString(R.string.Config_File_Group_Default_Att_Name);
			String	groupName		=  this.mContext.getString(R.string.Config_File_Group_Name_Att_Name);
			String	groupRestricted	=  this.mContext.getString(R.string.Config_File_Group_Restricted_Att_Name);
			String	appName			=  this.mContext.getString(R.string.Config_File_App_Display_Name_Att_Name);
			String	appRestricted	=  this.mContext.getString(R.string.Config_File_App_Restricted_Att_Name);
			String	appPackage		=  this.mContext.getString(R.string.Config_File_App_Package_Name_Att_Name);
			
	        try {
	        	XmlSerializer		serializer = Xml.newSerializer();
	        	
	    		StringWriter writer = new StringWriter();
	    		// The document is built in a StringWriter and copied to fos only after
	    		// endDocument, so a serializer error leaves fos untouched.
	    		serializer.setOutput( writer);
	    		
	    		// Declares UTF-8 encoding with standalone set to true.
	    		serializer.startDocument("UTF-8", true);
	    		

	    		serializer.startTag("", configStartTag);
	    		// Places the namespace declaration, taken from string resources, on the root
	    		// element before the settings attributes.
	    		serializer.attribute("xmlns", nameSpaceAtt, nameSpace);

            	// version
	    		serializer.attribute("", versionAtt, config.mVersion);
            	// admin password
	    		serializer.attribute("", adminPassAtt, config.mAdminPassword);
	    		
            	// initial
	    		serializer.attribute("", initialAtt, config.isInitialUse() ? "1" : "0");
            	// restriction
	    		serializer.attribute("", restrictionAtt, config.isRestricted() ? "on" : "off");
            	
            	// auto start
	    		serializer.attribute("", autoStartAtt, config.isAutoStartEnabled() ? "on" : "off");
            	
            	// sandbox
	    		serializer.attribute("", sandboxAtt, config.isSandboxEnabled() ? "on" : "off");
	    		
                // # of failed passwords
                serializer.attribute("", failedAuthenticationCountAtt, Integer.toString( config.getFailedAuthenticationCount()));
                // last time failed password
            	if ( config.getFailedAuthenticationTime() == null)
	    			serializer.attribute("", failedAuthenticationTimeAtt, "");
            	else
            	{
                    // Must produce what ConfigReader parses. Both use TIME_FORMAT.
                    SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
    	    		// A non-null time is formatted in TIME_FORMAT with the US locale; a null time
    	    		// is written above as an empty value, which ConfigReader maps back to null.
    	    		serializer.attribute("", failedAuthenticationTimeAtt, sdf.format( config.getFailedAuthenticationTime()));
            	}

	    		// groups
	    		serializer.startTag("", groupsStartTag);	
	    		// group
	    		ArrayList<Group> groups = config.getGroups();
	    		
	    		// The groups list is read without a null check; a failure here, like any other in
	    		// this block, reaches the catch and becomes a ConfigException.
	    		int groupCount = groups.size();
	    		
	    		// Groups are written in list order, which ConfigReader restores because it appends
	    		// groups in document order.
	    		for ( int i = 0; i < groupCount; i++){
	    			Group 	group = groups.get(i);
	    			
	    			// group
		    		serializer.startTag("", groupStartTag);	
	    			// group default
	    			serializer.attribute("", groupDefault, group.isDefault() ? "1" : "0");
	    			// group name
	    			serializer.attribute("", groupName, group.getName());
	    			// group restriction
		    		serializer.attribute("", groupRestricted, group.isRestricted() ? "1" : "0");
		    		
		    		// Apps come out in Hashtable enumeration order, not insertion order, so their
		    		// order in the file can differ from the order in which they were added.
		    		Enumeration<App>	apps = group.getApps();
		    		while( apps.hasMoreElements()){
		    			App 	app = apps.nextElement();
		    			
		    			// app tag
			    		serializer.startTag("", appStartTag);
		    			// display name
		    			serializer.attribute("", appName, app.getDisplayName());
		    			// package name
		    			serializer.attribute("", appPackage, app.getPackageName());
		    			// app restriction
			    		serializer.attribute("", appRestricted, app.isRestricted() ? "1" : "0");
		    			
			    		serializer.endTag("", appStartTag);	
		    		}
			    		
		    		serializer.endTag("", groupStartTag);	
	    		}
	    		
	    		serializer.endTag("", groupsStartTag);
	    		serializer.endTag("", configStartTag);
	    		
	    		serializer.endDocument();

	    		// The whole document goes to fos in a single write, after serialization has
	    		// finished.
	    		fos.write( writer.toString().getBytes());

	    	} catch (Exception e){
            	// Every exception in the block, including I/O errors from fos, is reported with
            	// the update-problem message.
            	String 	error 		= this.mContext.getString(R.string.Error_Problem_Updating_Config_File);
	    		ConfigException ce 	= new ConfigException(error);
	    		ce.setStackTrace(e.getStackTrace());
	    		throw ce;
	    	}
		}
		
	}
	/**
	 * Named set of apps with default and restricted flags; apps are keyed by package name, a dot
	 * and display name, so package "p" with display name "Mail" is stored under "p.Mail".
	 */
	public static class Group{

		private boolean 							mRestricted  	= false;
		private boolean 							mDefault  	= false;
        private String  							mName   		= "";
        /**
         * getApp, setApp and removeApp all build the key with the same concatenation, so they stay
         * consistent with one another.
         */
        private Hashtable<String, App> 				mApps 			= new Hashtable<String, App>();
        
        /**********************************************************************
         * 
         * 		APIs
         * 
         **********************************************************************/
        Group(){
        }
        public boolean isRestricted(){
            return this.mRestricted;
        }
        public void setRestricted( boolean restricted){
            this.mRestricted = restricted;
        }
        public boolean isDefault(){
            return this.mDefault;
        }
        public void setDefault( boolean is_default){
            this.mDefault = is_default;
        }
        public String getName(){
            return this.mName;
        }
        public void setName( String name){
            this.mName = name;
        }
        /**
         * Returns null when no app has this pair; a null argument is appended as the text "null",
         * so it matches only an app stored under that same text.
         */
        public App getApp( String package_name, String display_name){
        	String key = new StringBuilder().append(package_name).append(".").append(display_name).toString();
        			
        	return this.mApps.get(key);
        }
        /**
         * Adds the app only if its key is free; when the pair already exists, the stored app is
         * kept and the new one is ignored.
         */
        public void setApp( App app){
        	App tempApp = getApp( app.getPackageName(), app.getDisplayName());
        	
        	if ( tempApp == null){
        		this.mApps.put( new StringBuilder().append(app.getPackageName()).append(".").append(app.getDisplayName()).toString(), app);
        	}
        }
        /**
         * Removing a key that is not present does nothing.
         */
        public void removeApp( String package_name, String display_name){
        	String key = new StringBuilder().append(package_name).append(".").append(display_name).toString();
        	
        	this.mApps.remove(key);
        }
        public void Clear(){
        	this.mApps.clear();
        }
        /**
         * Enumerates the stored apps in Hashtable order, which ConfigWriter follows when writing
         * the file.
         */
        public Enumeration<App> getApps(){
        	Enumeration<App> apps = this.mApps.elements();
        	
        	return apps;
        }
	}
    /**
     * Root settings object; unset fields keep the defaults below, so a new Config has version
     * "1.0", restriction and auto start on, sandbox off and no groups.
     */
    public static class Config {
        private String                      mVersion                    = "1.0";
        private String                      mAdminPassword              = "";
        private boolean                     mInitialUse                 = true;
        private boolean                     mRestriction                = true;
        private boolean                     mAutoStart                  = true;
        private boolean                     mSandbox                    = false;
        private int                         mFailedAuthenticationCount  = 0;
        private Date                        mFailedAuthenticationTime   = null;
        /**
         * Starts as an empty ArrayList, so a Config parsed from a file without a groups element
         * still has a list.
         */
        private List<Group>                 mGroups                     = new ArrayList<Group>();

        Config(){
        }
        public String getVersion() {
            return this.mVersion;
        }
        public void setVersion( String version) {
            this.mVersion = version;
        }
        public String getAdminPassword() {
            return this.mAdminPassword;
        }
        public void setAdminPassword( String mAdminPassword) {
            this.mAdminPassword = mAdminPassword;
        }
        public boolean isInitialUse() {
            return this.mInitialUse;
        }
        public void setInitialUse(boolean mInitialUse) {
            this.mInitialUse = mInitialUse;
        }
        public void setRestriction( boolean restricted){
            this.mRestriction = restricted;
        }
        public boolean isRestricted(){
            return this.mRestriction;
        }
        /**
         * The cast requires mGroups to be an ArrayList; if setGroups was given another List type,
         * this call throws ClassCastException.
         */
        public ArrayList<Group> getGroups(){
            return (ArrayList<Group>) this.mGroups;
        }
        public void setGroups( List<Group> groups){
            this.mGroups = groups;
        }
        /**
         * Removes groups from the front until the list is empty and empties each removed group's
         * app table, so callers still holding one of those Group objects see it empty.
         */
        public void Clear(){
        	while( this.mGroups.isEmpty() == false){
        		Group group = this.mGroups.remove(0);
        		group.Clear();
        	}
        }
        public boolean isAutoStartEnabled() {
            return this.mAutoStart;
        }
        public void setAutoStart(boolean mAutoStart) {
            this.mAutoStart = mAutoStart;
        }
        public boolean isSandboxEnabled() {
            return this.mSandbox;
        }
        public void enableSandbox(boolean sandbox){
            this.mSandbox = sandbox;
        }
        public void setFailedAuthenticationCount( int count){
        	this.mFailedAuthenticationCount = count;
        }
        public int getFailedAuthenticationCount(){
        	return this.mFailedAuthenticationCount;
        }
        public void setFailedAuthenticationTime(Date time){
        	this.mFailedAuthenticationTime = time;
        }
        public Date getFailedAuthenticationTime(){
        	return this.mFailedAuthenticationTime;
        }
    }
    /**
     * One launchable app; Group identifies it by package and display name, while compareTo orders
     * apps by display name ignoring case.
     */
    public static class App implements Comparable<App>{
        private String          mDisplayName    = "";
        private String          mPackageName    = "";
        private boolean         mRestricted     = false;
        private ResolveInfo     mInfo           = null;

        @Override
        public String toString(){
            return mDisplayName;
        }
        /**
         * Returns null when either argument is null; otherwise the display name comes from
         * loadLabel and the package from the activity info.
         */
        public static App Create( PackageManager pm, ResolveInfo info){
            App app = null;

            if (pm != null && info != null ){
            	app = new App();
            	app.setInfo(info);
            	app.setDisplayName(info.loadLabel(pm).toString());
                app.setPackageName(info.activityInfo.packageName);
            }
            return app;
        }

        public ResolveInfo getInfo() {
            return this.mInfo;
        }
        public void setInfo(ResolveInfo mInfo) {
            this.mInfo = mInfo;
        }
        public String getDisplayName() {
            return this.mDisplayName;
        }
        public void setDisplayName(String mName) {
            this.mDisplayName = mName;
        }
        public String getPackageName() {
            return this.mPackageName;
        }
        public void setPackageName(String mPackageName) {
            this.mPackageName = mPackageName;
        }
        public boolean isRestricted() {
            return this.mRestricted;
        }
        public void setRestricted(boolean mRestricted) {
            this.mRestricted = mRestricted;
        }

        @Override
        public int compareTo(App another) {
            // Comparison ignores case, so "mail" sorts before "Maps" because i precedes p.
            return this.mDisplayName.compareToIgnoreCase(another.getDisplayName());
        }
    }

    /**
     * Checked error for configuration that cannot be read or written; its message carries the
     * user-facing text from string resources.
     */
    public static class ConfigException extends Exception {

        private static final long serialVersionUID = -8510996997190129408L;

        public ConfigException( String msg){
            super(msg);
        }

        public static long getSerialversionuid() {
            return serialVersionUID;
        }
    }
}
