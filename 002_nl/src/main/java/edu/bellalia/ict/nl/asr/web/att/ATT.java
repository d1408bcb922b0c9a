/*
 * Sends one whole utterance to a speech recognition web service in a single HTTP POST and turns
 * the JSON reply into a ranked list of ASRResult objects. WAV bytes and raw 16-bit mono PCM are
 * both supported; the raw path also puts the sample rate in the query string. User id, language
 * model and the number of hypotheses are fixed at construction and go into every request URL.
 * Streaming and FLAC are not offered: postCurrentData returns null, supportsRealTimeStreaming is
 * false, and the FLAC method throws.
 */
package edu.bellalia.ict.nl.asr.web.att;

import edu.bellalia.ict.nl.asr.ASRResult;
import edu.bellalia.ict.nl.asr.web.WebASR;
import edu.bellalia.ict.nl.audio.util.Audio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATT implements WebASR {

	/** The service base; a run can point it at another server with -Datt.service=URL. */
	private static final String service = System.getProperty("att.service", "http://service.research.att.com/smm/watson");

	protected boolean fakeReply = false;

	protected int nBest = 1;

	private String uid;
	private String lm;

	/**
	 * The ASR will be a general usage ATT Watson ASR: plz set your own user ID
	 * and language model name.
	 */
	public ATT(String uid, String lm) {
		this(uid, lm, 1, false);
	}

	/**
	 * The ASR will be a general usage ATT Watson ASR
	 */
	public ATT(String uid, String lm, int nBest) {
		this(uid, lm, nBest, false);
	}

	/**
	 * demo sets fakeReply; a negative nBest is replaced by 1
	 */
	public ATT(String uid, String lm, int nBest, boolean demo) {
		fakeReply = demo;
		// Only negative values are replaced, so nBest -3 becomes 1 while 0 is kept and sent as
		// config.nbest=0.
		if (nBest < 0)
			nBest = 1;
		this.nBest = nBest;
		this.uid = uid;
		this.lm = lm;
	}

	@Override
	public void kill() {
	}

	@Override
	public String getID() {
		return "ATT";
	}

	/**
	 * speech needs to be shorter than 30000ms
	 */
	@Override
	public int getMaxLength() {
		return 30 * 1000;
	}

	@Override
	public List<ASRResult> sendWavDataAndGetResult(byte[] data)
			throws IOException, JSONException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// lm and uid are inserted unencoded and must already be URL-safe. For example, lm "Lines",
		// uid "u1" and nBest 10 give
		// ...?cmd=rawoneshot&grammar=Lines&uuid=u1&resultFormat=json&control=activateEvh%20resample-speex;set+config.nbest=10.
		String request = service + "?cmd=rawoneshot&grammar="
				+ lm
				+ "&uuid="
				+ uid
				+ "&resultFormat=json&control=activateEvh%20resample-speex;set+config.nbest="
				+ nBest;
		URL url = new URL(request);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "audio/wav");
		connection.setRequestProperty("charset", "utf-8");
		// The header length comes from data.length, so a null array fails here with a
		// NullPointerException before anything is sent.
		connection.setRequestProperty("Content-Length", "" + data.length);
		connection.setUseCaches(false);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.write(data);
		wr.flush();
		wr.close();
		BufferedReader input = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
		// Lines are joined without separators; JSON accepts that because a line break can only
		// fall between tokens, never inside a string value.
		while (null != (line = input.readLine())) {
			response.append(line);
		}
		input.close();
		// The reply is parsed before the connection is released, and JSON errors from the parse
		// reach the caller unchanged.
		List<ASRResult> ret = processHTTPResponse(response);
		connection.disconnect();
		return ret;
	}

	@Override
	public List<ASRResult> sendRawDataAndGetResult(byte[] data,
			int sampleSizeBytes, int channels, int sampleRate)
			throws IOException, JSONException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// The format is checked only when assertions are enabled with -ea; otherwise other sample
		// layouts are posted as they are, still labelled audio/L16.
		assert (channels == 1);
		assert (sampleSizeBytes == 2);
		// This URL matches the WAV request apart from the leading sampleRate parameter, which
		// describes the headerless PCM.
		String request = service + "?sampleRate="
				+ sampleRate
				+ "&cmd=rawoneshot&grammar="
				+ lm
				+ "&uuid="
				+ uid
				+ "&resultFormat=json&control=activateEvh%20resample-speex;set+config.nbest="
				+ nBest;
		URL url = new URL(request);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "audio/L16");
		connection.setRequestProperty("charset", "utf-8");
		connection.setRequestProperty("Content-Length", "" + data.length);
		connection.setUseCaches(false);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.write(data);
		wr.flush();
		wr.close();
		BufferedReader input = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
		while (null != (line = input.readLine())) {
			response.append(line);
		}
		input.close();
		List<ASRResult> ret = processHTTPResponse(response);
		connection.disconnect();
		return ret;
	}

	@Override
	public List<ASRResult> sendFlacDataAndGetResult(byte[] data)
			throws Exception {
		// FLAC is refused, so callers must use the WAV or raw path for this service.
		throw new Exception("unsupported");
	}

	private List<ASRResult> processHTTPResponse(StringBuffer response)
			throws JSONException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// ret stays null until the first hypothesis, so the caller receives null rather than an
		// empty list when "results" is not an array or has no entries.
		List<ASRResult> ret = null;
		// retrieve the ASR hypotheses
		JSONObject json = new JSONObject(response.toString());
		// org.json get throws JSONException when the key is missing, so a reply without "results"
		// fails instead of returning null.
		Object results = json.get("results");
		if (results instanceof JSONArray) {
			int resultCount = ((JSONArray) results).length();
			for (int i = 0; i < resultCount; i++) {
				// Each entry must be a JSON object with a "reco" string; otherwise the cast or
				// getString throws.
				JSONObject result = ((JSONObject) ((JSONArray) results).get(i));
				if (ret == null)
					ret = new ArrayList<ASRResult>();
				// Missing scores default to 0. For example,
				// [{"reco":"hi","norm_score":0.8},{"reco":"high"}] gives ("hi", rank 0, 0.8) and
				// ("high", rank 1, 0.0).
				float confidence = 0;
				if (result.has("norm_score"))
					confidence = (float) result.getDouble("norm_score");
				// The array index becomes the rank, so the service's order decides which
				// hypothesis counts as best.
				ret.add(new ASRResult(result.getString("reco"), i, confidence,
						"ATT"));
			}
		}
		return ret;
	}

	@Override
	public List<ASRResult> postCurrentData(byte[] array, long numPrevBytes,
			boolean isFinal, int sampleSizeBytes, int channels, int sampleRate) {
		// Incremental posting is not offered and this always returns null, matching
		// supportsRealTimeStreaming returning false.
		return null;
	}

	@Override
	public boolean supportsRealTimeStreaming() {
		return false;
	}

	public static void main(String[] args) throws Exception {
		// Recognises one file twice: first as PCM converted to mono 16-bit 16 kHz, then as the
		// file's own WAV bytes. Only the second result is printed.
		ATT asr = new ATT("YOUR_ATT_UUID", "Lines", 10);
		String wav = args.length > 0 ? args[0] : "Z:\\Projects\\Twins\\Twins-audio\\mos-2011-05\\201105111525\\visitor_utterance_201105111525_visitor0358.wav";

		AudioInputStream is = Audio
				.openWavFile(
						wav,
						Audio.MonoSigned16bits16000HertzLittleEndian);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] tmpBuffer = new byte[1024];
		// buffer is passed to Audio.read on every pass, and its contents are used once a call
		// returns zero or less; the loop body is empty on purpose.
		while (Audio.read(is, tmpBuffer, tmpBuffer.length, buffer) > 0) {
		}
		// 2, 1 and 16000 repeat the format requested from openWavFile, and the returned hypotheses
		// are discarded.
		asr.sendRawDataAndGetResult(buffer.toByteArray(), 2, 1, 16000);

		List<ASRResult> r = asr

		.sendWavDataAndGetResult(FileUtils
				.readFileToByteArray(new File(
						wav)));
		System.out.println(r);
	}
}
