package com.cg.ccon;

import com.cg.ccp.HTTPHeaderConst;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

public final class CommunityConnector {
	/** The <code>Charset</code> <code>ISO-8859-1</code> */
	public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	/**
	 * The {@link java.util.ResourceBundle ResourceBundle} holding the localized messages.
	 */	
	public static final ResourceBundle locale = ResourceBundle.getBundle("com.cg.ccon.locale");

	/**
	 * Character pool for the random part of createMessageId: 26 lower-case letters, 26 upper-case
	 * letters and 10 digits, 62 in all.
	 */
	private static final char[] LOOKUPTABLE =
	"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
	.toCharArray();

	/** The <code>Charset</code> <code>UTF-8</code> */
	public static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Closes the specified {@link Closeable} object and logs any resulting exception.
	 * @param closeable specified closeable object
	 */
	public static void close(Closeable closeable) {
		// A null argument is ignored. An IOException is logged, not thrown, so this can run in
		// finally blocks without hiding an earlier exception.
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (IOException ex) {
				Logger.getLogger(CommunityConnector.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			}
		}
	}
	
	/**
	 * Creates and returns a messageID following the formula "yyyyMMddHHmmss_{6Random-Chars}".
	 * @return The messageID.
	 */
	public static String createMessageId() {
		// The timestamp part is 15 characters including the underscore. With the six random
		// characters the ID has 21 characters.
		StringBuilder sb = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss_").format(new Date()));
		for (int i=0;i<6;++i) {
			// Math.random() is below 1.0, so the index is always 0 to 61 and stays inside the
			// table.
			sb.append(LOOKUPTABLE[(int)(Math.random()*LOOKUPTABLE.length)]);
		}
		return sb.toString();
	}

	/**
	 * Replaces slash, backslash and colon with an underscore so the result holds no path separator
	 * or drive colon; for example "a/b:c" becomes "a_b_c".
	 */
	private static String escapeFilename(String filename) {
		return filename.replaceAll("[/\\\\:]", "_");
	}

	/**
	 * Each listing line has the form "size<TAB>name". The collection is rewritten in place to hold
	 * only the names, and the sizes are summed. For example, "120\ta.edi" and "5\tb" return 125
	 * and leave [a.edi, b]. Calling it again on the result drops every name that lacks a tab and a
	 * numeric prefix.
	 */
	private static long parseListing(Collection<String> listing) {
		Collection<String> tmp = new LinkedList<String>();
		long size = 0;
		// A null or empty listing returns 0 and is left unchanged.
		if (listing == null || listing.size()==0) {
			return 0;
		}
		for (String line : listing) {
			// Empty lines, lines without a tab and lines with a non-numeric size are skipped and
			// are not counted.
			if (line.length()==0) {
				continue;
			}
			// The limit of 2 keeps any further tabs as part of the name.
			String[] file = line.split("\t", 2);
			if (file.length!=2) {
				continue;
			}
			long fs;
			try {
				fs = Long.parseLong(file[0]);
			}
			catch (NumberFormatException nfe) {
				continue;
			}
			size += fs;
			tmp.add(file[1]);
		}
		listing.clear();
		listing.addAll(tmp);
		return size;
	}
	
	static String prepareUrl(String urlPrefix, Command command) {
		if (command == null || urlPrefix == null) {
			return urlPrefix;
		}
		
		String fullySpecifiedUrl = urlPrefix;
		// A URL that already contains the command marker is taken as complete and used as it is.
		if (fullySpecifiedUrl.contains(Command.command())) {
			return fullySpecifiedUrl;
		}
		
		if (fullySpecifiedUrl.endsWith("/")) {
			fullySpecifiedUrl += "controller";
		}
		
		if (fullySpecifiedUrl.endsWith("/controller") || 
			fullySpecifiedUrl.endsWith("/server")) {
			fullySpecifiedUrl += "?"+command;
		}
		else if (! fullySpecifiedUrl.contains("?")) {
			if (!fullySpecifiedUrl.contains("/controller") && 
					!fullySpecifiedUrl.contains("/server")) {
				fullySpecifiedUrl += "/controller";
			}
			fullySpecifiedUrl += "?"+command;
		}
		else {
			fullySpecifiedUrl += "&"+command;
		}

		return fullySpecifiedUrl;
	}

	private String availableClientURL = null;
	
	private long availableClientVersion = -1;
	
	private String clientComponent = null;
	
	private String clientID;
	
	private String authorization = null;
	
	private String clientPlatform = null;
	
	private long clientVersion = -1;

	/** The {@link ConnectionFactory} */
	private final ConnectionFactory connectionFactory;
	
	/**
	 * {@link CookieStore} handler for this connection
	 */
	private final CookieStore cookies = new CookieStore();
	
	/**
	 * Shared by both receiveFile methods. Each one resets it before use while holding the
	 * connectionFactory lock.
	 */
	private SHA1 digest = null;

	private String errorMessage = null;
	private boolean fatalError = false;

	private HTTPHeaderConst headerConst = new HTTPHeaderConst();
	private int maxTrys = 3;
	
	/** 
	 * The XG namespace of this community, to be set by setNameSpace
	 * @deprecated This property should not be used.
	 */
	@Deprecated
	private String nameSpace = null;

	private final String partnerID;
	private int responseCode = -1;
	/**
	 * Retry budget shared by all operations. Retry loops decrement it and checkRetry refills it
	 * from maxTrys, so setMaxRetries only affects this field at the next refill.
	 */
	private int retries = maxTrys;
	private String targetUrl;


	/**
	 * In seconds; connect converts it to milliseconds.
	 */
	private int timeout = 300;
	/**
	 * Server protocol version found by hello. 0 means not yet known, and the next hello asks the
	 * server again.
	 */
	private double version = 0.0;

	/**
	 * Create a new <code>CommunityConnector</code>.
	 *
	 * @param userId The CCP user name
	 * @param password The CCP password
	 * @param partnerID The CCP partner ID on the CommunityServer
	 * @param targetUrl The CCP server URL
	 * @param clientCertFilename The name of the client certificate file (currently in PKCS#12 format; may contain multiple certificates)
	 * @param clientCertPassphrase The password to open the client certificate file (will be applied to all (!) certificates in this file)
	 * @param validServerCertHashes hex-encoded SHA-1 hashes of the (virtually) trusted server certificates
	 * @throws NoSuchAlgorithmException A problem occurred (e.g. SSL not available)
	 * @throws KeyStoreException The certificate file could not be loaded (missing, corrupted or a bad passphrase)
	 * @throws FileNotFoundException The certificate file does not exist
	 * @throws IOException An I/O error occurred (e.g. reading the certificate file failed)
	 * @throws CertificateException A problem occurred while processing the client certificate (e.g. it has <q>expired</q>)
	 * @throws UnrecoverableKeyException The client certificate is missing or there is another problem with the private key.
	 * @throws KeyManagementException Something went wrong with establishing a SSL connection
	 * @deprecated Use the next constructor
	 */
	@Deprecated
	public CommunityConnector(String userId, String password, String partnerID, String targetUrl, String clientCertFilename, String clientCertPassphrase, String[] validServerCertHashes)
	throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException				
	{
		connectionFactory = new ConnectionFactory(clientCertFilename, clientCertPassphrase, validServerCertHashes);
		digest = new SHA1();
		this.partnerID = partnerID;
		this.targetUrl = targetUrl;
		setAuth(userId, password);
	}

	/**
	 * Create a new <code>CommunityConnector</code>.
	 *
	 * @param userId The CCP user name
	 * @param password The CCP password
	 * @param partnerID The CCP partner ID on the CommunityServer
	 * @param targetUrl The CCP server URL
	 * @param clientCertFilename The name of the client certificate file (currently in PKCS#12 format; may contain multiple certificates)
	 * @param clientCertPassphrase The password to open the client certificate file (will be applied to all (!) certificates in this file)
	 * @param trustManager Custom server certificate verification manager; use <code>null</code> to only trust valid certificates
	 * @param hostnameVerifier Custom host name verification manager; use <code>null</code> to ensure the host name matches the server's certificate
	 * @throws NoSuchAlgorithmException A problem occurred (e.g. SSL not available)
	 * @throws KeyStoreException The certificate file could not be loaded (missing, corrupted or a bad passphrase)
	 * @throws FileNotFoundException The certificate file does not exist
	 * @throws IOException An I/O error occurred (e.g. reading the certificate file failed)
	 * @throws CertificateException A problem occurred while processing the client certificate (e.g. it has <q>expired</q>)
	 * @throws UnrecoverableKeyException The client certificate is missing or there is another problem with the private key.
	 * @throws KeyManagementException Something went wrong with establishing a SSL connection
	 */
	public CommunityConnector(String userId, String password, String partnerID, String targetUrl, String clientCertFilename,
			String clientCertPassphrase, X509TrustManager trustManager, HostnameVerifier hostnameVerifier)
	throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException				
	{
		connectionFactory = new ConnectionFactory(clientCertFilename, clientCertPassphrase, trustManager, hostnameVerifier);
		digest = new SHA1();
		this.partnerID = partnerID;
		this.targetUrl = targetUrl;
		setAuth(userId, password);
	}

	/**
	 * Runs after every retry loop. With maxTrys 3, a loop ending in "--retries > 0" makes at most
	 * 3 attempts and leaves 0 only when all of them failed; unless a fatal error is already set,
	 * that case becomes a fatal error. The budget is always refilled, so the next operation gets
	 * all its tries.
	 */
	private void checkRetry() {
		if (retries==0 && !fatalError) {
			fatalError = true;
			errorMessage = MessageFormat.format(locale.getString("retrylimit"), maxTrys);
		}
		retries = maxTrys;
	}

	/**
	 * Confirm the reception of a file from the CommunityServer and handle
	 * the case, when the server does not support the <q>ConfirmFile</q> command.
	 * If necessary obtain a directory listing from the server.
	 * @param name The file name
	 * @param hash The file hash
	 * @return <code>true</code> if the download can be assumed as succesful
	 */
	public boolean confirmFile(String name, String hash) {
		hello();
		synchronized (connectionFactory) {
			HttpURLConnection conn = connect(targetUrl, Command.confirmFile);
			if (conn == null) {
				return false;
			}
			conn.addRequestProperty(headerConst.Filename(), name);
			conn.addRequestProperty(headerConst.Hash(), hash);
			Getter get = new Getter(conn);
	
			int ret = get.getResponseCode();
	
			get.dropInput();
	
			// If the command 'ConfirmFile' is not supported by the CommunityServer, we can
			// check if we received the file by looking at its directory listing.
			//
			if (get.isTransportError() || ret==404) {
				Collection<String> listing = listFiles();
				if (listing == null) {
					fatalError = true;
					errorMessage = locale.getString("cantconfirm").replaceAll("%f", name);
					return false;
				}
				// Confirmation succeeds when the name no longer appears among the parsed listing
				// names.
				parseListing(listing);
				return ! listing.contains(name);
			}
			else {
				cookies.readFrom(conn);
				if (ret!=200) {
					examineReturnCode(ret);
					return false;
				}
			}
	
			return true;
		}
	}

	private HttpURLConnection connect(String urlPrefix, Command command) {
		Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "connecting ''{0}'' using ''{1}''", new Object[]{urlPrefix, command});
		
		String fullySpecifiedUrl = prepareUrl(urlPrefix, command);
		HttpURLConnection conn = connectionFactory.connect(fullySpecifiedUrl);
		if (conn == null) {
			return null;
		}
		
		Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "connection to ''{0}'' established!", fullySpecifiedUrl);
		
		conn.setRequestProperty(headerConst.From(), clientID);
		conn.setRequestProperty(headerConst.To(), partnerID);
		if (nameSpace!=null) {
			conn.setRequestProperty("XG-Namespace", nameSpace);
		}
		// User-Agent is sent only when component, platform and a positive version have all been
		// set.
		if (clientVersion>0 && clientComponent!=null && clientPlatform!=null)
			conn.setRequestProperty("User-Agent", clientComponent + " (v" + 
				clientVersion + ", " + clientPlatform + ")");
		// 300 seconds becomes 300000 ms. For HttpURLConnection 0 means no timeout. Values above
		// about 2147483 seconds overflow the int.
		conn.setReadTimeout(timeout*1000);
		conn.setConnectTimeout(timeout*1000);
		
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}

		cookies.applyTo(conn);
		
		return conn;
	}

	/**
	 * Probes the target URL as given, without a command. Any HTTP response ends the loop, but only
	 * 2xx and 3xx count as success. An IOException is retried after 100 ms, and an interrupt ends
	 * the retries as a fatal error.
	 */
	public boolean connectionCheck(){
		
		Logger.getLogger(this.getClass().getName()).finest("connectionCheck");
		
		fatalError = false;		
		boolean connectionCheckSuccessful = false;
		do {				
			HttpURLConnection con = connect(targetUrl, null);
			Logger.getLogger(this.getClass().getName()).finest(targetUrl);
			if(con != null){
				try {			
					int response = con.getResponseCode();
					Logger.getLogger(this.getClass().getName()).finest("ResponseCode == " + response);
					Logger.getLogger(this.getClass().getName()).finest("ResponseMessage == " + con.getResponseMessage());
					if( response >= 200 && response < 400){
						connectionCheckSuccessful = true;
					}
					break;
				} catch (IOException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.ALL, e.getLocalizedMessage());
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				fatalError = true;
			}
		} while (--retries > 0 && ! fatalError);
		checkRetry();
		return connectionCheckSuccessful;
	}
	/**
	 * Disconnects from the CommunityServer, i.e. clears any cookies.
	 * The connection will be reestablished on the next communication.
	 */
	public void disconnect() {
		cookies.clear();
	}

	/**
	 * Records the code and sets the message. 401 and 403 are fatal. Other codes use the key
	 * "http.error.<code>"; when that key is missing, the previous errorMessage stays.
	 */
	private void examineReturnCode(int code) {
		responseCode = code;

		switch (code) {

		// No error
		//
		case 200:
			break;

		// Error on client side...
		//
		case 401:
		case 403:
			errorMessage = locale.getString("401_message");
			fatalError = true;
			break;

		// Fall back to generic error...
		//
		default:
			try {
				errorMessage = locale.getString("http.error."+code);
			}
			catch (MissingResourceException mre) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, mre.getLocalizedMessage());
			}
		}
	}

	/**
	 * Retrieve a file listing from the CommunityServer.
	 * @return A collection of files on the CommunityServer
	 */
	public Iterable<String> fetchListing() {
		fatalError = false;
		responseCode = -1;
		// The lines come back as read, still in "size<TAB>name" form, or null when every attempt
		// failed.
		return listFiles();
	}

	/**
	 * Retrieve a file from the CommunityServer (by URL).
	 * @param url The file URL
	 * @return The {@link Getter}, or <code>null</code> if the download failed
	 */
	public Getter fetchUrl(String url) {
		// A null or blank URL returns null without contacting the server.
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		synchronized (connectionFactory) {
			HttpURLConnection conn = connect(url, null);
			Getter get = new Getter(conn);
			if (! get.perform()){
				return null;
			}
			
			if (get.getInputStream()==null) {
				if (get.isRemoteError()) {
					examineReturnCode(get.getResponseCode());
				}
				return null;
			}
			
			return get;
		}
	}

	/**
	 * Retrieve the component URL after {@link #versionCheck()}.
	 * @return The new component URL.
	 */
	public String getAvailableClientURL() {
		return availableClientURL;
	}

	/**
	 * Retrieve the available component version number after {@link #versionCheck()}.
	 * @return The newest version number.
	 */
	public long getAvailableClientVersion() {
		return availableClientVersion;
	}

	/**
	 * Retrieve the error message of the last failure.
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return(errorMessage);
	}

	/**
	 * Requests the CCP profiles from the server.
	 * @return <code>true</code> if the server reported at least one profile.
	 */
	public boolean getProfiles() {
		fatalError = false;
		return requestProfiles()>0;
	}

	/**
	 * Retrieve the HTTP response code from the last operation.
	 * @return The HTTP response code (like 401 - validation failed).
	 */
	public int getResponseCode() {
		return(responseCode);
	}

	/**
	 * Retrieve the network timeout value.
	 * @return The timeout value in seconds.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Finds and caches the server protocol version. A 400 answer means an older server: the
	 * version becomes 1.0 and later headers use the "AS2-" prefix. A 200 without a parsable
	 * version header gives 1.1. Any other outcome leaves 0, so the next call tries again.
	 */
	private double hello() {
		if (version>0) {
			return version;
		}

		Logger logger = Logger.getLogger(getClass().getName());
		logger.finest("hello");

		synchronized (connectionFactory) {
			assert "CCP-From".equals(headerConst.From()) : "Saying 'hello' to Routus without 'CCP-From'!?!";
			HttpURLConnection conn = connect(targetUrl, Command.hello);
			if (conn == null) {
				logger.log(Level.WARNING, "HttpURLConnection is null for command ''{0}''. Proxy error?", Command.hello);
				version = 0.;
				return version;
			}

			int ret;
			try {
				ret = conn.getResponseCode();
				logger.log(Level.FINEST, "server returned header fields ''{0}''", conn.getHeaderFields());
				if (ret==200) {
					String versionStr="";
					try {
						logger.log(Level.FINEST, "server returned header fields ''{0}''", conn.getHeaderFields());
						versionStr = conn.getHeaderField(headerConst.Version());
						version = Double.parseDouble(versionStr);
					}
					catch (Exception e) {
						logger.log(Level.WARNING, "header field ''{0}={1}'' throws ''{2}''", new Object[]{headerConst.Version(), versionStr, e});
						version = 1.1;
					}
					logger.log(Level.CONFIG, "CCP-Server-Version ''{0} - {1}''", new Object[]{version, conn.getHeaderField("Server")});
				}
				else if (ret == 400) {
					// Changes the header names for every later request, so the operations that
					// call hello first send their commands with the matching prefix.
					headerConst = new HTTPHeaderConst("AS2-");
					version = 1.0;
					logger.log(Level.CONFIG, "CCP-Server-Version ''{0} - {1}''", new Object[]{version, conn.getHeaderField("Server")});
				}
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "during 'hello' we had - "+ex.getLocalizedMessage()+" - may be proxy is not set up now?!?", ex);
				version = 0.;
			}
		}
		return version;
	}

	/**
	 * Retrieve the fatal error status of the last operation.
	 * @return <code>true</code> if a fatal error occurred.
	 */
	public boolean isFatalError() {
		return fatalError;
	}
	
	/**
	 * Retries until one complete listing has been read and returns null if no attempt succeeds.
	 * After a read error the partial list is discarded; the continue jumps to the loop condition,
	 * so that attempt still uses up a retry.
	 */
	Collection<String> listFiles() {
		hello();
		synchronized (connectionFactory) {
			Collection<String> fileList = null;
			do {
				HttpURLConnection conn = connect(targetUrl, Command.listAvailable);
				Getter get = new Getter(conn);
				if (get.perform()) {
					InputStream is;
					if ((is = get.getInputStream())==null) {
						if (get.isRemoteError()) {
							examineReturnCode(get.getResponseCode());
						}
					}
					else {
						BufferedReader r = new BufferedReader(new InputStreamReader(is, UTF_8));
						fileList = new LinkedList<String>();
						String line = null;
						try {
							while ((line = r.readLine())!=null) {
								fileList.add(line);
							}
							// Cookies are stored only after the whole body was read.
							cookies.readFrom(conn);
						} catch (IOException ex) {
							fileList = null;
							Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
							continue;
						}
						finally {
							close(r);
						}
						break;
					}
				}
			} while (!fatalError && --retries>0);
			checkRetry();
			return fileList;
		}
	}


	/**
	 * Moves the file to the specified target directory and returns the resulting file.
	 * @param source
	 * @param targetDir
	 * @param targetName
	 * @return The resulting file when the move was successful; or <code>null</code> otherwise.
	 */
	private File moveFile(File source, String targetDir, String targetName) {
		// Copies and then deletes the source, which also works when source and target are on
		// different file systems. A free name is found by appending 1, 2 and so on: if "x" exists,
		// "x1" is tried, then "x2".
		FileOutputStream os = null;
		FileInputStream is = null;
		try {
			String suffix = "";
			int counter = 1;
			File target;
			do {
				target = new File(targetDir.endsWith(File.separator) ? targetDir + targetName + suffix : targetDir + File.separator + targetName + suffix);
				suffix = String.valueOf(counter++);
			} while (target.exists());
			os = new FileOutputStream(target);
			is = new FileInputStream(source);
			byte[] buff = new byte[4096];
			int size;
			while ((size = is.read(buff)) >= 0) {
				os.write(buff, 0, size);
			}
			close(is);
			source.delete();
			return target;
		} catch (FileNotFoundException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			return null;
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			return null;
		} finally {
			close(is);
			close(os);
		}
	}

	/**
	 * Download a file into a temporary file in the given directory.
	 * The receipt is not confirmed; use {@link #confirmFile(String, String)} for that.
	 * @param name The file name (e.g. as displayed in a file listing)
	 * @param targetDir The directory for the temporary file
	 * @return An array of 2 strings: the name of the temporary file and the received hash or <code>null</code> on error.
	 */
	public String[] receiveFile(String name, File targetDir) {
		hello();
		synchronized (connectionFactory) {
			String result[] = new String[2];
			HttpURLConnection conn = connect(targetUrl, Command.pollFile);
			if (conn == null) {
				return null;
			}
	
			conn.addRequestProperty(headerConst.Filename(), name);

			InputStream is ;
			Getter get = new Getter(conn);
			FileOutputStream os = null;
			File tempFile;
			try {
				// With a null suffix the temporary name starts with "CCP_" and ends in ".tmp",
				// inside targetDir.
				tempFile = File.createTempFile("CCP_", null, targetDir);
				result[0] = tempFile.getAbsolutePath();
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				return null;
			}
	
			int ret = get.getResponseCode();
			if (ret!=200) {
				get.dropError();
				examineReturnCode(ret);
				tempFile.delete();
				return null;
			}
	
			if ((is = get.getInputStream()) == null) {
				tempFile.delete();
				return null;
			}
			// The hash covers exactly the bytes written to the temporary file.
			digest.reset();
			try {
				os = new FileOutputStream(tempFile);
				byte [] buff = new byte[4096];
				int size;
				while ((size=is.read(buff))>=0) {
					digest.update(buff, 0, size);
					os.write(buff, 0, size);
				}
				cookies.readFrom(conn);
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				fatalError = true;
				errorMessage = locale.getString("notempdir").replaceAll("%f", tempFile.getAbsolutePath());
				return null;
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				if (tempFile.exists()) {
					tempFile.delete();
				}
				return null;
			} finally {
				close(is);
				close(os);
			}
	
			// The file is not confirmed here; the caller passes this hash to confirmFile.
			result[1] = digest.digest();
			return result;
		}
	}

	/**
	 * Downloads into the default temp directory, moves the file to targetDir under the escaped
	 * name, then confirms receipt. Returns the final path. If confirmation fails, it deletes the
	 * local copy and returns null.
	 */
	private String receiveFile(String remoteName, String targetDir) {
		synchronized (connectionFactory) {
			HttpURLConnection conn = connect(targetUrl, Command.pollFile);
			if (conn == null) {
				return null;
			}
	
			conn.addRequestProperty(headerConst.Filename(), remoteName);
			InputStream is ;
			Getter get = new Getter(conn);
			FileOutputStream os = null;
			File tempFile;
			try {
				tempFile = File.createTempFile("CommunityConnector_", null);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				return null;
			}
	
			int ret = get.getResponseCode();
			if (ret!=200) {
				get.dropError();
				examineReturnCode(ret);
				tempFile.delete();
				return null;
			}
	
			if ((is = get.getInputStream())==null) {
				tempFile.delete();
				return null;
			}
			digest.reset();
			try {
				os = new FileOutputStream(tempFile);
				byte [] buff = new byte[4096];
				int size;
				while ((size=is.read(buff))>=0) {
					digest.update(buff, 0, size);
					os.write(buff, 0, size);
				}
				cookies.readFrom(conn);
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				fatalError = true;
				errorMessage = locale.getString("notempdir").replaceAll("%f", tempFile.getAbsolutePath());
				return null;
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				if (tempFile.exists()) {
					tempFile.delete();
				}
				return null;
			} finally {
				close(is);
				close(os);
			}
	
			String hashCode = digest.digest();
	
			// The confirm request is prepared now, but its response is read only after the move,
			// so receipt is confirmed only for a file already in its final place.
			conn = connect(targetUrl, Command.confirmFile);
			if (conn==null) {
				tempFile.delete();
				return(null);
			}
			conn.addRequestProperty(headerConst.Filename(), remoteName);
			conn.addRequestProperty(headerConst.Hash(), hashCode);
	
			String escapedName = escapeFilename(remoteName);
			File outfile = moveFile(tempFile, targetDir, escapedName);
			if (outfile==null) {
				fatalError = true;
				// Reports the first candidate path of moveFile, without any numeric suffix.
				errorMessage = locale.getString("cantwritetarget").replaceAll("%f", targetDir.endsWith(File.separator) ? targetDir + escapedName : targetDir + File.separator + escapedName);
				return null;
			}
	
			get = new Getter(conn);
			ret = get.getResponseCode();
			get.dropInput();
	
			// If the command "ConfirmFile" is not supported by the CommunityServer, we can
			// check if we received the file by looking at its directory listing.
			//
			if (get.isTransportError() || ret==404) {
				Collection<String> listing = listFiles();
				if (listing==null) {
					fatalError = true;
					errorMessage = locale.getString("cantconfirm").replaceAll("%f", remoteName);
					return(null);
				}
				parseListing(listing);
				if (listing.contains(remoteName)) {
					// still listed on the server, so the reception is not confirmed
					outfile.delete();
					return(null);
				}
			}
			else {
				cookies.readFrom(conn);
				if (ret!=200) {
					examineReturnCode(ret);
					outfile.delete();
					return(null);
				}
			}
	
			return outfile.getAbsolutePath();
		}
	}

	/**
	 * Download files from a CommunityServer.
	 * @param targetdir The target directory (the path separator will be added to the path if it is missing)
	 * @param listener The listener for transfer progress messages (or <code>null</code>)
	 * @return <code>false</code> if the transfer was aborted a {@link #getErrorMessage() global error} occured.
	 */
	public boolean receiveFiles(String targetdir, ProgressCallback listener) {
		String targetDir = targetdir;
		// targetdir must not be empty, because charAt(-1) throws on an empty string.
		if (targetdir.charAt(targetdir.length()-1) != File.separatorChar) {
			targetDir += File.separator;
		}

		fatalError = false;
		responseCode = -1;

		Collection<String> files = listFiles();
		if (files==null) {
			return false;
		}
		// After this call files holds only names; the size total is only passed to the listener.
		long totalSize = parseListing(files);

		if (listener != null) {
			listener.messageCountAvailable(files.size(), totalSize);
		}
		if (files.size()==0) {
			return true;
		}
		for (String file : files) {
			String newName = null;
			// Each failed attempt waits 100 ms and uses the shared retry budget; checkRetry
			// refills the budget after each file.
			while ((newName = receiveFile(file, targetDir))==null) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException ix) {
					Logger.getLogger(getClass().getName()).log(Level.ALL, ix.getLocalizedMessage(), ix);
				}
				if (--retries<=0 || fatalError) {
					break; // stop retrying this file
				}
			}
			checkRetry();
			if (fatalError) {
				if (listener!=null) {
					listener.transferFailed(file);
					listener.fatalErrorOccured(errorMessage);
					listener.transferFinished(true);
				}
				return false;
			}
			if (listener!=null) {
				listener.transferSuccesful(newName);
			}
		}

		if (listener!=null) {
			listener.transferFinished(false);
		}

		return true;
	}

	/**
	 * Returns the ProfileCount header, or -1 when the header is missing or every attempt failed.
	 */
	int requestProfiles() {
		synchronized (connectionFactory) {
			int profileCount = -1;
			responseCode = -1;
			do {
				HttpURLConnection conn = connect(targetUrl, Command.getProfiles);
				Getter get = new Getter(conn);
				// An answer counts only when the request went out, the body was drained and the
				// status is 200; an error status is examined and retried like the other commands.
				if (get.perform() && get.dropInput() && get.getResponseCode()==200) {
					profileCount = conn.getHeaderFieldInt("ProfileCount", -1);
					break;
				}
				if (get.isRemoteError()) {
					examineReturnCode(get.getResponseCode());
				}
			} while (!fatalError && --retries > 0);
			checkRetry();
			return profileCount;
		}
	}

	/**
	 * Makes a single attempt; the callers handle retries. The opened file stream is passed to the
	 * Poster.
	 */
	private boolean sendMessage(String FileName, String MessageID) {
		synchronized (connectionFactory) {
			responseCode = -1;
	
			HttpURLConnection conn = connect(targetUrl, Command.Receive);
			if (conn==null) {
				return false;
			}
	
			Poster post ;
			try {
				post = new Poster(conn, new FileInputStream(FileName));
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Message-ID", "<" + MessageID + ">");
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				return false;
			}
	
			// A send counts as done only when the POST went out, the response was drained and the
			// status is 200.
			if (post.perform() && post.dropInput()) {
				int ret;
				if ((ret=post.getResponseCode())!=200) {
					if (post.isRemoteError()) {
						examineReturnCode(ret);
					}
					return false;
				}
			}
			else {
				return false;
			}
	
			cookies.readFrom(conn);
	
			return true;
		}
	}

	/**
	 * Send a message (file) to the CommunityServer.
	 * @param messageFile The message file name
	 * @param messageID The message ID
	 * @param listener The optional {@link ProgressCallback}.
	 * @return <code>false</code> if the transfer failed.
	 */
	public boolean sendMessage(String messageFile, String messageID, ProgressCallback listener) {
		hello();
		fatalError = false;
		boolean error;
		do {
			error = !sendMessage(messageFile, messageID);
		} while (error && !fatalError && --retries>0);
		checkRetry();
		if (listener!=null) {
			if (!error) {
				listener.transferSuccesful(messageFile);
			}
			else {
				listener.transferFailed(messageFile);
			}
			if (fatalError) {
				listener.fatalErrorOccured(errorMessage);
			}
			listener.transferFinished(error);
		}
		return !error;
	}

	/**
	 * Send multiple files to a CommunityServer.
	 *
	 * If a fatal error occurs (e.g. the login is not successful), the process is immediately
	 * aborted, otherwise failed files are retried and the process continues.
	 * @param messageFiles Local file names relative to the root directory.
	 * @param callback A {@link MessageIdCallback} on which the {@link MessageIdCallback#getMessageID(String) file name} is called to obtain a message ID for this file.
	 * @param listener A {@link ProgressCallback} implementation to receive progress data.
	 * @return <code>false</code> if any file transfer failed.
	 */
	public boolean sendMessages(String [] messageFiles, MessageIdCallback callback, ProgressCallback listener) {
		// listener and callback must not be null, since both are called unconditionally. The
		// message ID is fetched once per file and reused for all its retries.
		boolean error=false;

		fatalError = false;
		listener.messageCountAvailable(messageFiles.length, -1);
		for (int i=0;i<messageFiles.length;++i) {
			String MessageID = callback.getMessageID(messageFiles[i]);
			boolean msgerror;
			do {
				msgerror = !sendMessage(messageFiles[i], MessageID);
			} while (msgerror && !fatalError && --retries > 0);
			checkRetry();
			if (msgerror) {
				error = true;
				listener.transferFailed(messageFiles[i]);
				if (fatalError) {
					listener.fatalErrorOccured(errorMessage);
					break;
				}
			}
			else {
				listener.transferSuccesful(messageFiles[i]);
			}
		}

		listener.transferFinished(error);

		return !error;
	}

	/**
	 * Set login and password for CCP/S HTTP/S connections.
	 * @param clientID The username.
	 * @param clientPw The password, or <code>null</code> to send no Basic authentication header.
	 */
	public void setAuth( String clientID, String clientPw ) {
		this.clientID = clientID;
		if( clientPw != null ) {
			// The credentials are encoded as ISO-8859-1 bytes; user "u" with password "p" gives
			// "Basic dTpw". The header is built once here and sent with every request.
			authorization = "Basic " + Base64.encodeBase64String((clientID + ":" + clientPw).getBytes(ISO_8859_1));
		} else {
			authorization = null;
		}
	}

	/**
	 * Set the optional client version data.
	 * @param clientComponent The optional component code
	 * @param clientPlatform The optional platform code
	 * @param clientVersion The optional component version
	 */
	public void setClientVersion(String clientComponent, String clientPlatform, long clientVersion) {
		this.clientComponent = clientComponent;
		this.clientPlatform = clientPlatform;
		this.clientVersion = clientVersion;
	}

	/**
	 * Set the max. number of retries on failed transfers.
	 * @param maxRetries The retry counter value.
	 */
	public void setMaxRetries(int maxRetries) {
		maxTrys = maxRetries;
	}

	/**
	 * Set the XG namespace.
	 * @param nameSpace The optional XG namespace.
	 * @deprecated This property should not be used.
	 */
	@Deprecated
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * Set the {@link Proxy} object used to process all requests. Set
	 * the {@link Proxy} to NO_PROXY to remove proxy support.
	 * @param proxy The {@link Proxy} object used for all subsequent connections.
	 */
	public void setProxy(Proxy proxy) {
		// The same proxy is used for plain and SSL connections.
		connectionFactory.setProxy(proxy);
		connectionFactory.setProxySSL(proxy);
		// force a 'hello()' on the next connection
		version = 0.0;
	}

	/**
	 * Set the HTTP proxy host and port. An empty or <code>null</code> host removes proxy support.
	 * @param host The name or IP address of the http proxy host.
	 * @param port The port of the http proxy host.
	 * @deprecated Use {@link #setProxy(Proxy)}.
	 */
	@Deprecated
	public void setProxy(String host, int port) {
		Proxy proxy = Proxy.NO_PROXY;
		if (host!=null && !host.isEmpty()) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
		setProxy(proxy);
	}

	/**
	 * Set the authenticator for subsequent connections. This method should be called
	 * immediately after setProxy. Prompting is not performed by the receiver,
	 * the credentials need to be passed in terms of a {@link PasswordAuthentication}
	 * object.
	 * @param authenticator The {@link Authenticator} object to be used for all subsequent connections.
	 */
	public void setProxyAuth(Authenticator authenticator) {
		connectionFactory.setAuthenticator(authenticator);
		connectionFactory.setAuthenticatorSSL(authenticator);
	}
	
	/**
	 * Set the username and password credentials for the proxy authentication.
	 * Set the username to <code>null</code> to remove authentication.
	 * No passwords will be prompted - when they are required they must be
	 * supplied with this method.
	 * @param user The username required to authenticate with the proxy server (or anonymous if <code>null</code>).
	 * @param password The password required to authenticate with the proxy server.
	 * @deprecated Use {@link #setProxyAuth(Authenticator)}.
	 */
	@Deprecated
	public void setProxyAuth(final String user, final String password) {
		Authenticator authenticator = null;
		if (user!=null && !user.isEmpty()) {
			// password must not be null when a user is given, because it is only read when the
			// proxy asks for credentials.
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(user, password.toCharArray());
				}
			};
		}
		setProxyAuth(authenticator);
	}

	/**
	 * Set an URL to the CCP server.
	 * @param url An URL.
	 */
	public void setTargetUrl(String url) {
		targetUrl = url;
	}

	/**
	 * Set the network connection timeout value (must be > 0)
	 * @param timeout The HTTP connection timeout in seconds.
	 */
	public void setTimeout( int timeout ) {
		this.timeout = timeout;
	}

	/**
	 * Checks the available CCP component versions at the server and returns <code>true</code> if an update can be downloaded.
	 * @return <code>true</code> if a new version is available which can be downloaded via the {@link #fetchUrl(String) retrieved URL}.
	 */
	public boolean updateCheck() {
		Logger.getLogger(this.getClass().getName()).finest("updateCheck");
		fatalError = false;
		boolean versionCheckSuccessful = false;
		do {				
			if (versionCheck()) {
				versionCheckSuccessful = true;
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				fatalError = true;
			}
		} while (--retries > 0 && ! fatalError);
		checkRetry();
		// Even after a successful check, the result is false when the component URL cannot be
		// fetched. A null or blank URL, such as before any successful version response, always
		// gives false.
		if (versionCheckSuccessful) {
			Getter client = fetchUrl(getAvailableClientURL());
			if (client==null) {
				return false;
			}
			close(client.getInputStream());
		}
		// Without a client version (-1) no update is ever reported.
		return clientVersion!=-1 && availableClientVersion > clientVersion;
	}

	private boolean versionCheck() {
		Logger.getLogger(this.getClass().getName()).finest("versionCheck");
		synchronized (connectionFactory) {
			responseCode = -1;
			// Without a client version there is nothing to compare, so this counts as success
			// without contacting the server.
			if (clientVersion==-1) {
				return true;
			}
			HttpURLConnection conn = connect(targetUrl, Command.checkVersion);
			if (conn==null) {
				return false;
			}
			conn.addRequestProperty("ClientComponent", clientComponent);
			conn.addRequestProperty("ClientPlatform", clientPlatform);
			conn.addRequestProperty("ClientVersion", ""+clientVersion);
			Getter get = new Getter(conn);
			int ret = get.getResponseCode();
			if (ret!=200) {
				examineReturnCode(ret);
				get.dropError();
				// 404 means the server offers no updates for this platform. It counts as success
				// with available version 0, so no update is offered; examineReturnCode has already
				// set the message.
				if (ret==404)
				{// 404 - File not found
					availableClientVersion = 0;
					Logger logger = Logger.getLogger(this.getClass().getName());
					logger.warning("No Updates supported for your System: " + clientPlatform);
					logger.config("ClientComponent: " + clientComponent + " " +
							"ClientVersion: " + clientVersion);
					return true;
				}
				return false;
			}
			get.dropInput();
			try {
				// A missing or non-numeric VersionAvailable header throws NumberFormatException
				// and counts as a failed check.
				availableClientVersion = Long.parseLong(conn.getHeaderField("VersionAvailable"));
				availableClientURL = conn.getHeaderField("ComponentURL");
				return true;
			}
			catch (NumberFormatException nfe) {
				return false;
			}
		}
	}
}
