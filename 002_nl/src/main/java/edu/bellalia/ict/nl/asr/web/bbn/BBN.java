/*
 * Client for an HTTPS transcription service that returns a transaction id for each audio upload
 * and serves its results from a separate query. The constructor subscribes a VHBridge under the id
 * "BBN", resolves the host to an IP address, blocks until a TCP connection to the port succeeds,
 * builds the SSL factory, and stores the service URL. Whole-utterance sends POST audio to
 * asr/transcriber, parse the integer id, and then fetch results once, synchronously, through a
 * BBNResponsePoller created without an interval. Streamed chunks go through postCurrentData, which
 * keeps a background poller that re-queries every 2 ms and returns null to the caller. At most one
 * poller exists at a time. kill stops the poller and the bridge and then sends DELETE to asr.
 */
package edu.bellalia.ict.nl.asr.web.bbn;

import edu.bellalia.ict.nl.asr.ASRResult;
import edu.bellalia.ict.nl.asr.web.WebASR;
import edu.bellalia.ict.nl.vhmsg.VHBridge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BBN implements WebASR {

	private String vhSpeaker = "system";

	private VHBridge bridge = null;

	private boolean newDataPosted = false;
	// what this conversation has announced on the VH message bus, whichever poller polls
	final BBNResponse.Announcements announcements = new BBNResponse.Announcements();
	/**
	 * In milliseconds; used as the connect timeout of every request here and in BBNResponsePoller,
	 * and as the poller's thread-join limit.
	 */
	private static final int timeout = 10000;
	private static final String charset = "UTF-8";

	public String getServiceURL() {
		return serviceURL;
	}

	public SSLSocketFactory getSSLFactory() {
		return sslFactory;
	}

	public static int getTimeout() {
		return timeout;
	}

	public HostnameVerifier getHostnameVerifier() {

		return hostnameVerifier;
	}

	public static String getCharset() {
		return charset;
	}

	public VHBridge getVhBridge() {
		return bridge;
	}

	public String getVhSpeaker() {
		return vhSpeaker;
	}

	private String serviceURL = null;
	/**
	 * The single poller in use. getResults reuses it while the transaction id is unchanged, and
	 * both getResults and postCurrentData replace or drop it.
	 */
	private BBNResponsePoller poller = null;

	private boolean realTimeStreaming = false;

	private SSLSocketFactory sslFactory = null;
	private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	protected static final Logger logger = Logger.getLogger(BBN.class
			.getName());

	/**
	 * With ms null the poller gets no thread and this returns its one synchronous query. With ms
	 * set, a new poller starts a background thread and this returns null. An existing poller with
	 * the same id is kept as is, and the ms argument is then ignored.
	 */
	private List<ASRResult> getResults(Integer connectionID, Integer ms)
			throws Exception {

		if (poller == null)
			poller = new BBNResponsePoller(this, connectionID, ms);
		// Objects.equals also handles null ids. For example, a poller for id 7 and a request for
		// id 8 log a warning, kill the old poller (waiting up to timeout for its thread) and build
		// a fresh one with empty parse state. Sequential whole-utterance sends therefore log this
		// warning on each new id.
		if (!Objects.equals(poller.getID(), connectionID)) {

			logger.warn("Response poller present for connection id "
					+ poller.getID()
					+ " but NOW new poller requested for id "
					+ connectionID);
			poller.kill();
			poller = new BBNResponsePoller(this, connectionID, ms);

		}

		if (ms == null)
			return poller.getASRresultForDataDumpWithID(connectionID);
		return null;
	}

	public BBN() throws MalformedURLException, UnknownHostException {
		this("https://127.0.0.1:20001/", false);
	}

	public BBN(String serviceURL, boolean realTimeStreaming)
			throws MalformedURLException, UnknownHostException {
		this(serviceURL, realTimeStreaming, "localhost", "DEFAULT_TOPIC", "system");
	}

	public BBN(String serviceURL, boolean realTimeStreaming, String vhServer,
			String vhTopic, String vhSpeaker) throws MalformedURLException,
			UnknownHostException {
		// Parsing first makes a malformed address throw MalformedURLException before any bridge or
		// network work.
		URL url = new URL(serviceURL);
		this.realTimeStreaming = realTimeStreaming;

		this.vhSpeaker = vhSpeaker;

		bridge = new VHBridge(vhServer, vhTopic);
		bridge.subscribeToLauncherProtocol(getID());

		String hostname = url.getHost();
		// The resolved IP, not the name, is used from here on, both for the reachability wait and
		// in serviceURL.
		hostname = InetAddress.getByName(hostname).getHostAddress();

		// The URL needs an explicit port: URL.getPort returns -1 otherwise, no socket can open,
		// and the wait below would not end.
		int port = url.getPort();

		logger.info("Waiting for BBN service to come up on ip: " + hostname
				+ " and port: " + port);
		// Blocks construction without a time limit, retrying every 100 ms until the service
		// accepts a TCP connection; an interrupt is printed and the loop keeps going.
		while (available(hostname, port)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A failure here is only printed, so construction finishes with sslFactory still null.
		try {
			sslFactory = buildSSLFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.serviceURL = "https://" + hostname + ":" + port + "/";
		logger.info("ready");
	}

	// true while no connection can be opened to host:port
	public static boolean available(String host, int port) {
		try {
			Socket socket = new Socket(host, port);
			socket.close();
			return false;
		} catch (Exception exception) {
			return true;
		}
	}

	@Override
	public void kill() {
		// The poller is stopped first so that no background query runs against a conversation that
		// is being closed.
		if (poller != null)
			poller.kill();
		if (getVhBridge() != null)
			getVhBridge().kill();
		try {

			// wrap up conversation
			String request = serviceURL + "asr";

			URL url = new URL(request);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			connection.setConnectTimeout(timeout);
			connection.setSSLSocketFactory(sslFactory);
			connection.setHostnameVerifier(hostnameVerifier);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestMethod("DELETE");
			connection.connect();

			BufferedReader input = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			StringBuffer response = new StringBuffer();
			String line;
			while (null != (line = input.readLine())) {
				response.append(line);
			}
			input.close();
		} catch (Exception e) {
			// Failures are printed, not thrown, so kill always returns normally.
			e.printStackTrace();
		}

	}

	@Override
	public String getID() {
		return "BBN";
	}

	@Override
	public List<ASRResult> sendRawDataAndGetResult(byte[] data,
			int sampleSizeBytes, int channels, int sampleRate) throws Exception {
		// The log line tolerates null data, but the Content-Length header below reads data.length
		// and throws on null.
		logger.debug("sending request with data length: "+(data!=null?data.length:null));
		assert (channels == 1);
		assert (sampleSizeBytes == 2);

		// This POST returns only a transaction id; the transcript comes from a second request made
		// by the poller.
		String request = serviceURL + "asr/transcriber";

		URL url = new URL(request);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();

		connection.setConnectTimeout(timeout);
		connection.setSSLSocketFactory(sslFactory);
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "audio/x-raw");
		connection.setRequestProperty("Charset", charset);
		connection.setRequestProperty("Accept-Charset", charset);
		connection.setRequestProperty("Content-Length", "" + data.length);

		connection.setUseCaches(false);

		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.write(data);

		wr.flush();

		wr.close();
		logger.debug("request sent, waiting for request ID.");
		BufferedReader input = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
		// The finally block closes the reader and disconnects even when reading fails partway.
		try {
			while (null != (line = input.readLine())) {
				response.append(line);
			}
		} finally {
			input.close();
			connection.disconnect();
		}

		// The body must be a bare decimal integer. For example, "42" followed by a line break is
		// joined to "42" and parsed as 42.
		Integer connectionID = processHTTPResponse(response);
		logger.debug("got request ID: "+connectionID);

		System.out.println("waiting for result");

		// A null interval makes this call block on one synchronous results query.
		List<ASRResult> ret = getResults(connectionID, null);

		logger.debug("got result ("+connectionID+"): "+ret);
		return ret;

	}

	@Override
	public List<ASRResult> sendWavDataAndGetResult(byte[] data)
			throws Exception {

		logger.debug("sending request with data length: "+(data!=null?data.length:null));
		
		String request = serviceURL + "asr/transcriber";

		URL url = new URL(request);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setSSLSocketFactory(sslFactory);
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		// Identical to the raw path apart from the content type and the missing format asserts:
		// the WAV header describes the audio itself.
		connection.setRequestProperty("Content-Type", "audio/vnd.wave");
		connection.setRequestProperty("Charset", charset);
		connection.setRequestProperty("Accept-Charset", charset);
		connection.setRequestProperty("Content-Length", "" + data.length);
		connection.setUseCaches(false);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.write(data);
		wr.flush();

		wr.close();

		logger.debug("request sent, waiting for request ID.");
		BufferedReader input = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
		try {
			while (null != (line = input.readLine())) {
				response.append(line);
			}
		} finally {
			input.close();
			connection.disconnect();
		}

		Integer connectionID = processHTTPResponse(response);
		logger.debug("got request ID: "+connectionID);

		logger.debug("waiting for result");
		List<ASRResult> ret = getResults(connectionID, null);

		logger.debug("got result ("+connectionID+"): "+ret);
		return ret;
	}

	/**
	 * Builds a socket factory that accepts the server certificates the JVM's trust store
	 * (javax.net.ssl.trustStore) trusts.
	 * 
	 * @return socket factory used for the connections to the BBN service
	 * @throws Exception
	 */
	private static SSLSocketFactory buildSSLFactory() throws Exception {
		// the default trust managers validate certificate chains
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		return sc.getSocketFactory();
	}

	@Override
	public List<ASRResult> sendFlacDataAndGetResult(byte[] data)
			throws Exception {
		throw new Exception("unsupported");
	}

	@Override
	public int getMaxLength() {
		return 0;
	}

	private Integer processHTTPResponse(StringBuffer response) {
		// Throws NumberFormatException on anything other than a plain integer, including
		// surrounding spaces.
		return Integer.parseInt(response.toString());
	}

	static {
		// log4j is configured from log4j.properties on the system class path only when that file
		// exists; otherwise its configuration is left unchanged.
		URL log4Jresource = ClassLoader.getSystemResource("log4j.properties");
		if (log4Jresource != null)
			PropertyConfigurator.configure(log4Jresource);
	}

	/**
	 * Numbers the trace dump files, so the first chunk is written to rawlog-00001.raw, the next to
	 * rawlog-00002.raw, and so on.
	 */
	int count = 1;

	@Override
	public List<ASRResult> postCurrentData(byte[] data, long numPrevBytes,
			boolean isfinal, int sampleSizeBytes, int channels, int sampleRate)
			throws Exception {

		// An offset of 0 or less marks the start of a new stream, so the old poller and its parse
		// state are dropped before the first chunk is posted.
		if (numPrevBytes <= 0)
			if (poller != null) {
				poller.kill();
				poller = null;
			}

		long dataLength = (data != null ? data.length : 0);

		logger.debug("sending request with data length: " + dataLength);

		// At trace level each chunk is also written to the working directory, for later comparison
		// with what the service received.
		if (logger.isTraceEnabled()) {
			String fileName = "rawlog-" + String.format("%05d", count++)
					+ ".raw";
			OutputStream out = new FileOutputStream(fileName);
			IOUtils.write(data, out);
			out.close();

			logger.info(fileName);
		}

		assert (channels == 1);
		// L16 format uses 2 bytes per sample
		assert (sampleSizeBytes == 2);

		// Checked only with -ea; without it a negative offset would still produce a Content-Range
		// header.
		assert (numPrevBytes >= 0);

		String request = serviceURL + "asr/transcriber";
		URL url = new URL(request);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setSSLSocketFactory(sslFactory);
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		// The range is a byte offset into the stream. Offset 32000 with 3200 bytes gives "32000-"
		// for a non-final chunk and "32000-35200" for the final one.
		connection.setRequestProperty("Content-Type", "audio/L16");
		connection.setRequestProperty("Charset", charset);
		connection.setRequestProperty("Accept-Charset", charset);

		// open-ended range until the final chunk closes it
		connection.setRequestProperty(
				"Content-Range",
				numPrevBytes
						+ "-"
						+ (isfinal ? (numPrevBytes + dataLength) : ""));
		connection.setUseCaches(false);

		// A null chunk counts as length 0 and sends no body, which still lets a final empty
		// request close the range.
		if (data != null) {
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
		}

		logger.debug("request sent, waiting for request ID.");
		BufferedReader input = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
		try {
			while (null != (line = input.readLine())) {
				response.append(line);
			}
		} finally {
			input.close();
			connection.disconnect();
		}

		// The poller is reused only while every chunk of a stream returns the same id; a different
		// id replaces it.
		Integer connectionID = processHTTPResponse(response);
		logger.debug("got request ID: " + connectionID);

		// the response poller keeps querying results in the background
		getResults(connectionID, 2);

		logger.debug("done call to post current audio data.");
		// Streamed results reach listeners only through the background poller's VH messages, so
		// the caller always gets null.
		return null;
	}

	@Override
	public boolean supportsRealTimeStreaming() {
		return realTimeStreaming;
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException, Exception {
		// Sends the same WAV file 100 times in sequence, to the second argument's service URL when
		// given, and prints each result before closing the conversation.
		BBN asr = new BBN(args.length > 1 ? args[1] : "https://172.16.33.38:20000/", false);

		for (int i = 0; i < 100; i++) {
			List<ASRResult> r = asr
					.sendWavDataAndGetResult(FileUtils.readFileToByteArray(new File(
							args.length > 0 ? args[0] : "misc/bbn-api/English^C13_04_115_0187.wav")));

			System.out.println(i + " " + r);
		}

		asr.kill();
	}

}
