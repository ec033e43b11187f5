package unity.jdbc;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;
import unity.io.FileManager;
import unity.mapping.DatabaseMapping;
import unity.util.CipherParamImpl;
import unity.util.LicenseParamImpl;
import unity.util.PublicKeyStoreParamImpl;
import unity.util.StringFunc;
import unity.util.UsageTracker;

public class UnityDriver implements Driver{
 /**
  * Log writer opened by the first successful initializeLog call; when set, debug writes to it as
  * well as to standard output.
  */
 private static PrintWriter out;
 public static final Locale locale = Locale.getDefault();
 /**
  * Message bundle for error and status texts, resolved once for the default locale.
  */
 public static ResourceBundle i18n = ResourceBundle.getBundle("resources/unity",locale);
 public static final int _MAJORVERSION = 4;
 public static final int _MINORVERSION = 3;
 public static final int _BUILD = 305;
 public static final boolean NO_TRIAL_EXCEPTION = true;
 /**
  * TRIAL and EXPIRED start true, so isExpiredTrial reports true unless a licence verifies and says
  * otherwise.
  */
 private static boolean TRIAL = true;
 private static boolean EXPIRED = true;
 private static Date EXPIRY_DATE;
 private static boolean CLIENT_VERSION = false;
 /**
  * Fixed limits handed out through getConnectionLimit and getMaxResults.
  */
 private static final int CONNECTION_LIMIT = 3;
 private static final int MAX_RESULTS = 100;
 public final static String DRIVER_NAME = "PelveLin";
 public static boolean DEBUG = false;
 /**
  * Query cache shared by all connections; createCache builds it and closeCache drops it.
  */
 private static Cache cache = null;
 /**
  * Becomes non-null when the bundled mapping is loaded; later constructors take that as the sign
  * that loading is done.
  */
 private static DatabaseMapping mapper = null;
 public static final String VIRTUAL_NAME = "virtual";
 public static final String SOURCES_PROPERTY = "sources";
 public static final String JDBC_URL = "jdbc:unity://";
 /**
  * Class loader that found the bundled mapping resource, exposed in a public static field.
  */
 public static ClassLoader classLoader;
 /**
  * Set only after a verification completes without an exception, so later constructors skip the
  * licence check.
  */
 private static boolean LICENSE_PROCESSED = false;
 /**
  * SimpleDateFormat is not thread-safe; debug is synchronized, so this shared instance is only
  * used under the class lock.
  */
 private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

 static {
 	// Registering during class initialisation lets DriverManager find the driver after the class
 	// is loaded. A constructor failure becomes a RuntimeException, which makes class
 	// initialisation fail.
 	try{
		DriverManager.registerDriver(new UnityDriver());
 	}
	catch(SQLException sqe){
		throw new RuntimeException("Failed to register PelveLin Driver: " + sqe);
	}
 }


 /**
  * Every construction, including the one in the static block, ends by starting a UsageTracker with
  * the holder's email, or with the default address when none was found.
  */
 public UnityDriver() throws SQLException{
	 String email = "testuser@mail.example";
	 if(!LICENSE_PROCESSED){
		 KeyStoreParam publicKeyStoreParam = new PublicKeyStoreParamImpl();
		 CipherParam cipherParam = new CipherParamImpl();
		 LicenseParam licenseParam = new LicenseParamImpl(publicKeyStoreParam,cipherParam);
		 LicenseManager licenseManager = new LicenseManager(licenseParam);
		 InputStream in = getLicenseStream();
		 LicenseContent content = null;
		 // Because LICENSE_PROCESSED stays false after a failed verification, the next
		 // construction tries again.
		 if(in != null && !LICENSE_PROCESSED){
	         try{
	        	 // the licence library installs from a file
	        	 java.io.File licenseFile = java.io.File.createTempFile("license", ".lic");
	        	 java.nio.file.Files.copy(in, licenseFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	        	 licenseManager.install(licenseFile);
	        	 content = licenseManager.verify();
	        	 // extra data holds {trial flag, client version flag}
	        	 Boolean[] isTrial = (Boolean[])content.getExtra();
	        	 if(isTrial != null){
	        		 // Index 0 of the extra data feeds TRIAL and index 1 feeds CLIENT_VERSION.
	        		 CLIENT_VERSION = isTrial[1];
	        		 EXPIRY_DATE = content.getNotAfter();
	        		 Date Issue_Date = content.getIssued();
	        		 if(EXPIRY_DATE != null){
	        			 UnityDriver.debug("License Issued date: " + Issue_Date);
	        			 UnityDriver.debug("Trial End date:      " + EXPIRY_DATE);
	        		 }
	        		 Date myDate = new Date();
	        		 TRIAL = isTrial[0];
	        		 // A trial counts as expired when the current time is after its not-after
	        		 // date, or when it has no such date. For a full licence EXPIRED keeps its
	        		 // earlier value, but isExpiredTrial masks it with TRIAL.
	        		 if(TRIAL){
	         			if(EXPIRY_DATE != null){
	        				EXPIRED = myDate.after(EXPIRY_DATE);
	        			}
	        			else{
	        				EXPIRED = true;
	        			}
		        	}
	        		String uinfo = content.getHolder().toString();
	        		// "EMAILADDRESS=" is 13 characters long, so the email is everything after the
	        		// key up to the end of the holder string. A match at index 0 is not taken.
	        		int idx = uinfo.indexOf("EMAILADDRESS=");
	        		if(idx > 0){
	        			email = uinfo.substring(idx+13);
	        		}
	        	}
	         	LICENSE_PROCESSED = true;

			 } catch (Exception e) {
				// If verification returned content and the exception text names
				// ClassCastException, the licence is treated as full. Any other failure leaves an
				// expired trial.
				if(content != null && e.toString().contains("ClassCastException")){
					TRIAL = false;
				}
				else{
					TRIAL = true;
					EXPIRED = true;
				}
			 }
		 	FileManager.closeStream(in);
		 }
	 }
	 if(mapper == null){
		 BufferedReader br = null;
		 try{

			 // built-in mapping file is bundled encrypted
			 InputStream fcis = getClass().getClassLoader().getResourceAsStream("unity/mapping/.mapping");
			 if(fcis != null){
				 classLoader = getClass().getClassLoader();
				 // The bundled stream is decrypted with PBKDF2 key derivation and AES in CBC mode,
				 // using the given parameters, then read as UTF-8.
				 br = new BufferedReader(
				 new InputStreamReader(
				 FileManager.getDecryptedStream(fcis,"UnityDriver.class","PBKDF2WithHmacSHA1","AES",65536,128,"AES/CBC/PKCS5Padding"), Charset.forName("UTF-8")));
				 mapper = new DatabaseMapping();
				 // load is called statically, so the rules go into shared mapping state rather
				 // than into the mapper instance.
				 DatabaseMapping.load(br);
			 } else{
				 // A missing resource ends construction with an SQLException, which inside the
				 // static block turns into the RuntimeException.
				 throw new SQLException(i18n.getString("UnityDriver.MapFileNotFound"));
			 }
		}
		catch(IOException ior){
			throw new SQLException(i18n.getString("UnityDriver.ErrorLoadMapFile"));
		}finally{
			try {
				if(br != null){
					br.close();
				}
			} catch (Exception ex) {}
		}
		br = null;
		// optional user-supplied mapping file
		try{
			// An optional mapping.xml from the class path is loaded after the bundled rules.
			// Failures here are printed and construction continues.
			InputStream istr = getClass().getClassLoader().getResourceAsStream("mapping.xml");
			if(istr != null){
				br = new BufferedReader(new InputStreamReader(istr, Charset.forName("UTF-8")));
				DatabaseMapping.load(br);
				if(DEBUG) System.out.println(i18n.getString("UnityDriver.ReadUserMapFile"));
			}
		}catch(Exception ior){
			System.out.println(ior);
		}finally{
			try {
				if(br != null){
					br.close();
				}
			} catch (Exception ex) {}
		}
	 }
	UsageTracker ut = new UsageTracker(email);
	ut.start();
 }

 /**
  * Looks for license.lic in order: the class loader root, then FileManager's file lookup, then
  * relative to this class's package, then the class-path root. Returns null if none is found.
  */
 private InputStream getLicenseStream(){
	 InputStream licenseStream = getClass().getClassLoader().getResourceAsStream("license.lic");
	 if(licenseStream == null){
		 try {
			licenseStream = FileManager.openInputFile("license.lic");
		} catch (IOException e) {}
	 }
	 if(licenseStream == null){
		 debug("Unable to read license");
	 }
	 if(licenseStream == null){
		 licenseStream = getClass().getResourceAsStream("license.lic");
		 if(licenseStream != null)
			 debug("B");
	 }
	 if(licenseStream == null){
		 licenseStream = getClass().getResourceAsStream("/license.lic");
		 if(licenseStream != null)
			 debug("C");
	 }
	 return licenseStream;
 }

 @Override
 public boolean acceptsURL(String url) throws SQLException{
	 if(url == null)
		 return false;
	 int position = url.toLowerCase().indexOf(JDBC_URL);
	 if(position == 0){
		 return true;
	 }
	 else{
		 return false;
	}
 }

 @Override
 public Connection connect(String url, Properties info) throws SQLException {
	 // Returning null for a foreign URL lets DriverManager try the other drivers.
	 if (!acceptsURL(url)) {
		 return null;
	 }
	 boolean generateNew = false;
	 int paramPos = url.indexOf("?");
	 if(paramPos > 0){
	 	 String params = url.substring(paramPos+1);
	 	 // Keys and values alternate across '=', '&' and ';'. For example
	 	 // "?debug=true;log=a.txt&user=bob" sets DEBUG and copies log and user into info.
	 	 StringTokenizer myTokenizer = new StringTokenizer(params, "=&;");
	 	 String val;
	 	 while(myTokenizer.hasMoreTokens()){
	 		 val = myTokenizer.nextToken();
			 // The debug parameter can only switch DEBUG on; being static, it stays on for every
			 // later connection.
			 if(val.equalsIgnoreCase("debug")){
				 if(myTokenizer.hasMoreTokens()){
					 val = myTokenizer.nextToken();
					 if(val.equalsIgnoreCase("true")){
						 DEBUG = true;
					 }
				 }
				 continue;
			 }
			 // A bare "new" is stored as "true". generateNew is set whatever value is given.
			 if(val.equalsIgnoreCase("new")){
				 if(myTokenizer.hasMoreTokens()){
					 val = myTokenizer.nextToken();
					 info.setProperty("new", val);
				 }else{
					 info.setProperty("new", "true");
				 }
				 generateNew = true;
				 continue;
			 }
			 if(val.equalsIgnoreCase("sort_buffer_size")){
				 if(myTokenizer.hasMoreTokens()){
					 val = myTokenizer.nextToken();
					 info.setProperty("sort_buffer_size", val);
				 }
				 continue;
			 }
			 if(val.equalsIgnoreCase("join_buffer_size")){
				 if(myTokenizer.hasMoreTokens()){
					 val = myTokenizer.nextToken();
					 info.setProperty("join_buffer_size", val);
				 }
				 continue;
			 }
			 if(val.equalsIgnoreCase("log")){
				 if(myTokenizer.hasMoreTokens()){
					 val = myTokenizer.nextToken();
					 info.setProperty("log", val);
				 }
				 continue;
			 }
			 // Any other key is copied with its value into info; a trailing key without a value is
			 // dropped.
			 String key = val;
			 if(myTokenizer.hasMoreTokens()){
				 val = myTokenizer.nextToken();
				 info.setProperty(key, val);
			 }
		 }
	 	url = url.substring(0,paramPos);
	 }
	String log = info.getProperty("log");
	// The log file opens only for a non-empty value, and initializeLog keeps the first writer it
	// opened.
	if(log != null){
		if(!log.equals(""))
			initializeLog(log);
	}
	int position = url.toLowerCase().indexOf(JDBC_URL);
	String sourcesPath = url.substring(position+JDBC_URL.length());
	BufferedReader reader = null;
	if(DEBUG){
		debug("PelveLin Version " + getMajorVersion() + "." + getMinorVersion() + "." + _BUILD);
		debug("Sources file: " + sourcesPath);
	}
	GlobalSchema global = new GlobalSchema();
	// The "virtual" path takes its source list from the "sources" property instead of a file.
	if(sourcesPath.equals(VIRTUAL_NAME)){
		String sources = info.getProperty(SOURCES_PROPERTY);
		global.parseSources(sources, info);
	}else{
		// Records whether decryption was attempted, for the error message below.
		boolean encrypted = false;
		try {
			String password = info.getProperty("password");
			if(password != null){
				if(!(password.equals(""))){
					encrypted = true;
					InputStream encryptedSourcesStream = FileManager.getDecryptedStream(sourcesPath, password, info);
					reader = new BufferedReader(new InputStreamReader(encryptedSourcesStream, Charset.forName("UTF-8")));
				}
			}
			if(!encrypted){
				reader = new BufferedReader(new InputStreamReader(FileManager.getStream(sourcesPath), Charset.forName("UTF-8")));
			}
		}catch (IOException e){
			if(!generateNew){
				throw new SQLException("Unable to retrieve connection information at: " + sourcesPath + " Encrypted: " + encrypted + " Error: " + e);
			}
			// When "new" was given and the file could not be read, the empty schema's sources are
			// exported to that path and then read back.
			try{
				global.exportSources(sourcesPath);
				reader = new BufferedReader(new InputStreamReader(FileManager.getStream(sourcesPath), Charset.forName("UTF-8")));
			}catch (IOException b){
				throw new SQLException("Unable to create new connection information at: " + sourcesPath);
			}
		}

		try{
			global.parseSourcesFile(reader, url, info);
		}finally{
			// The reader is closed whether or not parsing succeeds.
			try{
				if(reader != null){
					reader.close();
				}
			}catch(IOException e){}
		}
	}

	// The shared cache is created only when this schema has caching rules. Each connection gets
	// the current cache, which may be null.
	if(global.getCachingRules().size() > 0)
		createCache();
	UnityConnection unityconn = new UnityConnection(global, info);
	unityconn.setCache(cache);
 	return unityconn;
 	
 }

 @Override
 public int getMajorVersion() {
 	return _MAJORVERSION;
 }

 @Override
 public int getMinorVersion() {
 	return _MINORVERSION;
 }

 @Override
 public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
 	// These parallel arrays are read with the same index i, so all six must keep ten entries in
 	// the same order. A key present in info replaces the default value.
 	String [] properties = {"debug","new","user","password","encoding","log","join_buffer_size","sort_buffer_size","mappings","cache"};
 	String [] values = {"false","false","","","utf-8","","20000000","20000000","",""};
 	String [][] specials = {{"true", "false"},{"true", "false"},{},{}, {"utf-8"}, {},{"A positive integer >= 1000000"},{"A positive integer >= 1000000"}, {}, {}};
 	String [] descriptions = {"The debug property will cause the driver to print out debug information to the console during its operation."
 			,"If true, create a new virtual source."
 			, "User name for connection."
 			, "Password for connection."
 			, "Character encoding used."
 			, "File location of log file to store debugging information if debug is true."
 			, "Size to use in bytes for join operations."
 			, "Size to use in bytes for sort operations."
 			, "JSON Array encoding of mapping rules that allow for resolving table naming conflicts (same table in two or more sources) without prefixing with source name." +
 					"Each rule has the form: {{\"tableName\":\"<yourTableName>\",\"databaseName\":\"<yourDatabaseName>\",\"op\":\"One of: SELECT, WRITE, INSERT, UPDATE, DELETE\"}"
 			, "JSON Array encoding of caching rules that allow for caching query results at the driver-level for improved performance." +
 					"Each rule has the form: {{\"pattern\":\"<Java regular expression to match SQL query against>\",\"time\":<cache time-to-live in milliseconds>\"}"};
 	boolean [] required = {false,false,false,false,false,false,false,false,false, false};
 	DriverPropertyInfo[] dpinfo = new DriverPropertyInfo[properties.length];
 	for(int i = 0; i < properties.length; i++){
 		dpinfo[i] = new DriverPropertyInfo(properties[i],values[i]);
 		if(info != null){
 			if(info.containsKey(properties[i])){
 				dpinfo[i].value = info.getProperty(properties[i]);
 			}
 		}
 		dpinfo[i].description = descriptions[i];
 		dpinfo[i].choices = specials[i];
 		dpinfo[i].required = required[i];
 	}
 	return dpinfo;
 }

 @Override
 public boolean jdbcCompliant() {
 	return false;
 }

 @Override
 public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	 throw new SQLFeatureNotSupportedException(i18n.getString("UnityDriver.NoLogging"));
 }


 public static int getConnectionLimit(){
 	return CONNECTION_LIMIT;
 }

 public static boolean isClientVersion(){
	 return CLIENT_VERSION;
 }

 public static int getMaxResults(){
 	return MAX_RESULTS;
 }

 /**
  * Create, close and clear all synchronize on the class, so they never interleave. After
  * closeCache, the next createCache builds a fresh Cache.
  */
 public static synchronized void createCache(){
	 if(cache == null){
		 cache = new Cache();
		 debug("Created query cache.");
	 }
 }

 public static synchronized void closeCache(){
	 if(cache != null){
		 cache.close();
		 cache = null;
		 debug("Cached closed.");
	 }
 }

 public static synchronized void clearCache(){
	 if(cache != null){
		 cache.clear();
	 }
 }

 /**
  * With TRIAL true and CLIENT_VERSION false, the result is the driver name followed by " Trial
  * Server 4.3.305".
  */
 public static String getVersion(){
	 String s = DRIVER_NAME;
	 if(TRIAL)
		 s = s + " Trial ";
	 else
		 s = s + " Full ";
	 if(CLIENT_VERSION)
		 s = s + "Client ";
	 else
		 s = s + "Server ";
	 s = s + _MAJORVERSION + "." + _MINORVERSION + "." + _BUILD;
	 return s;
 }

 /**
  * Verifies the licence again and updates TRIAL and CLIENT_VERSION, but not EXPIRED or
  * EXPIRY_DATE. Any exception returns the text built so far, which is "No license" if it fails
  * before the text is assembled.
  */
 public String getLicense(){
	 String license = "No license";
	 KeyStoreParam publicKeyStoreParam = new PublicKeyStoreParamImpl();
	 CipherParam cipherParam = new CipherParamImpl();
	 LicenseParam licenseParam = new LicenseParamImpl(publicKeyStoreParam,cipherParam);
	 LicenseManager licenseManager = new LicenseManager(licenseParam);
	 InputStream in = getLicenseStream();
	 LicenseContent content = null;
	 if(in != null){
         try{
        	 // the licence library installs from a file
        	 java.io.File licenseFile = java.io.File.createTempFile("license", ".lic");
        	 java.nio.file.Files.copy(in, licenseFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        	 licenseManager.install(licenseFile);
        	 content = licenseManager.verify();
        	 Boolean[] isTrial = (Boolean[])content.getExtra();
        	 if(isTrial != null){
        		 CLIENT_VERSION = isTrial[1];
        		 TRIAL = isTrial[0];
        		 String uinfo = content.getHolder().toString();
        		 // The holder is split on commas and '='. After a trimmed EMAILADDRESS, CN or O
        		 // key, the next token becomes its value; keys that are absent keep their
        		 // defaults.
        		 StringTokenizer mytok = new StringTokenizer(uinfo, ",=");
        		 String token, email="testuser@mail.example", CN="Trial User", O="PelveLin";
        		 while(mytok.hasMoreTokens()){
        			 token = mytok.nextToken().trim();
        			 if(token.equals("EMAILADDRESS")){
        				 email = mytok.nextToken();
        			 }else if(token.equals("CN")){
        				 CN = mytok.nextToken();
        			 }
        			 else if(token.equals("O")){
        				 O = mytok.nextToken();
        			 }
        		 }
        		 license = "Licensed to: \n" + CN + "\n" + O + "\n" + email;
        		 // The expiry comes from EXPIRY_DATE, which only the constructor sets; "NO EXPIRY"
        		 // is the marker returned by getTrialExpiryDate.
        		 String expiry = UnityDriver.getTrialExpiryDate();
        		 if(!expiry.equals("NO EXPIRY")){
        			 license = license + "\nTrial license expires: " + expiry;
        		 }
        	}
 		 } catch (Exception e) {
			return license;
		 } finally{
			 FileManager.closeStream(in);
		 }
	 }
	 return license;
 }

 public static ResultSet translate(String sql){
	 return null;
 }

 public static String getURLFilePath(String url){
	 int paramLoc = url.lastIndexOf('?');
	 if(paramLoc >= 0){
		 return url.substring(url.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length(),paramLoc);
	 }
	 return url.substring(url.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length());
 }

 public static boolean isTrial(){
	 return TRIAL;
 }

 public static boolean isExpiredTrial(){
	 return (TRIAL && EXPIRED);
 }

 public static String getTrialExpiryDate(){
	 if(EXPIRY_DATE != null){
		 return StringFunc.formatDate(EXPIRY_DATE, "yyyy-MM-dd");
	 }
	 return "NO EXPIRY";
 }

 public static void initializeLog(String url){
	 try{
		// Opens the file in append mode. Once a writer exists, later paths are ignored; an
		// IOException is printed and leaves out null.
		if(out == null)out = new PrintWriter(new FileWriter(url, true));
	}
	catch(IOException ioe){
		System.out.println(ioe);
	}
}

public static synchronized void debug(String st){
	// Each line reads "[timestamp] message" in the df pattern. The log file also gets a blank line
	// after each entry and is flushed, so the entry survives an abrupt exit.
	if(DEBUG){
		Date date = new Date();
		String timestamp = df.format(date);
		try{
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			buf.append(timestamp);
			buf.append("] ");
			buf.append(st);
			String outputString = buf.toString();
			System.out.println(outputString);
			if(out != null){
				out.println(outputString);
				out.println();
				out.flush();
			}
		}catch(Exception ex){
		}
	}
}
}
