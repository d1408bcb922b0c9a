/*
 * Fetches partial recognition results for one transaction id from the owning BBN's service, using
 * that BBN's service URL, SSL factory, hostname verifier, timeout and charset. Each query merges
 * the reply into the BBNResponse kept from earlier queries. It detects whether a still-unstable
 * sentence start was moved back, and then has that response send VH messages, returning whatever
 * they produce. Given an interval, the constructor starts a thread that repeats the query until
 * kill; without one, the caller runs single queries directly. kill stops the thread and discards
 * the accumulated response.
 */
package edu.bellalia.ict.nl.asr.web.bbn;

import edu.bellalia.ict.nl.asr.ASRResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BBNResponsePoller {

	/**
	 * Parse state carried across queries; passed back into parseResponse so that each reply
	 * updates the earlier conversation log.
	 */
	private BBNResponse bbnR = null;
	private BBN asr = null;
	private Timer timerEventThread;
	private Integer id;

	/**
	 * volatile so that the false written by kill is seen by the polling thread on its next loop
	 * check.
	 */
	private volatile boolean keepRunning = true;

	private Thread exe = null;

	static {
		URL log4Jresource = ClassLoader.getSystemResource("log4j.properties");
		if (log4Jresource != null)
			PropertyConfigurator.configure(log4Jresource);
	}
	protected static final Logger logger = Logger
			.getLogger(BBNResponsePoller.class
					.getName());

	public BBNResponsePoller(BBN asr, final Integer id, final Integer ms) {
		this.asr = asr;
		this.id = id;
		// A null interval means no thread: the poller only serves direct calls to
		// getASRresultForDataDumpWithID.
		if (ms != null) {
			logger.info("starting poller for connection id " + id
					+ " with interval " + ms);
			keepRunning = true;
			exe = new Thread() {
				@Override
				public void run() {
					// Each exception from a query is printed and polling continues, so a failing
					// service is retried at the same interval until kill.
					while (keepRunning) {
						try {
							getASRresultForDataDumpWithID(id);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							// The sleep follows every query, including failed ones, so the
							// interval is the gap between queries, not a fixed rate.
							Thread.sleep(ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			exe.start();
		}
	}

	public List<ASRResult> getASRresultForDataDumpWithID(Integer connectionID)
			throws Exception {
		List<ASRResult> ret = null;

		// A null id makes no request and returns null.
		if (connectionID != null) {

			logger.debug("Querying asr for results");

			long startTime = System.currentTimeMillis();

			// For example, id 42 queries asr/transcriber?transaction_id=42&partial=true on the
			// service URL.
			String request = asr.getServiceURL()
					+ "asr/transcriber?transaction_id=" + connectionID
					+ "&partial=true";

			URL url = new URL(request);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setConnectTimeout(BBN.getTimeout());
			connection.setSSLSocketFactory(asr.getSSLFactory());
			connection.setHostnameVerifier(asr.getHostnameVerifier());
			connection.setRequestProperty("Accept-Charset", BBN.getCharset());
			connection.setUseCaches(false);

			logger.debug("Reading asr response");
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

			logger.debug("Time taken to wait for result: "
					+ (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();

			// pendingPosition stays -1 unless the previous state ends in an unstable sentence
			// start, whose position is remembered so it can be compared after the merge.
			int pendingPosition = -1;
			Token pendingStart = null;
			boolean pendingContentRetracted = false;
			if (bbnR != null) {
				pendingStart = bbnR.getMostRecentSentenceStartFromConversationLog(false);
				if (pendingStart != null && !pendingStart.getStable()) {
					pendingPosition = pendingStart.getPos();

				}
			}

			bbnR = BBNResponse.parseResponse(
					response.toString(), bbnR);

			if (bbnR != null){
				pendingStart = bbnR.getMostRecentSentenceStartFromConversationLog(false);
				if (pendingStart != null) {
					// For example, an unstable start at 12 before and a most recent start at 5
					// after gives 5 < 12, so it is retracted. With -1, any position of 0 or more
					// compares false.
					pendingContentRetracted = pendingStart.getPos() < pendingPosition;

					if (pendingContentRetracted) {
						logger.info("Pending content with starting index: "
								+ pendingPosition + " has been retracted.");
					}

				}
			}

			// The retraction flag goes along so that sendVHMessage can react to it; in threaded
			// mode the returned list is discarded.
			if (bbnR != null)
				ret = bbnR.sendVHMessage(asr,
						pendingContentRetracted);

			logger.debug("Time taken to process result: "
					+ (System.currentTimeMillis() - startTime));
		}
		return ret;
	}

	public Integer getID() {
		return id;
	}

	public void kill() {

		logger.info("Killing response poller for id: " + id);
		keepRunning = false;

		// a poller created without interval has no thread to wait for
		boolean wait = exe != null;
		while (wait) {
			try {
				// The join is limited to timeout; once that passes, kill continues even if the
				// thread is still inside a query. Only an interrupt repeats the wait.
				exe.join(BBN.getTimeout());
				wait = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// Dropping the state means a later query on this object would start from an empty
		// conversation log.
		bbnR = null;

		logger.info("Done killing response poller for id: " + id);

		if (timerEventThread != null)
			timerEventThread.cancel();

	}

}
