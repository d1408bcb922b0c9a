/*
 * Stand-in for the AT&T Watson web recogniser, which cannot be had: a plain HTTP server on
 * loopback answering POST /smm/watson (a WAV body, or raw 16-bit PCM with ?sampleRate=) with
 * {"results":[{"reco":..., "norm_score":...}]}. The n-best hypotheses ("set config.nbest=N" in
 * the control parameter) are the words AudioWords finds at rising energy thresholds, and the score is
 * the voiced share of the audio; {"results":null} when nothing is voiced.
 * Start: java stubs.asr.AttStandIn [port]   (default 8090)
 */
package stubs.asr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AttStandIn {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/smm/watson", AttStandIn::recognize);
		server.start();
		return server;
	}

	private static String parameter(String query, String name, String otherwise) {
		Matcher m = Pattern.compile("(?:^|[&; ])" + Pattern.quote(name) + "=([^&;]*)").matcher(query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8));
		return m.find() ? m.group(1) : otherwise;
	}

	private static void recognize(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		double[] rms = "audio/wav".equals(type) ? AudioWords.wavFrames(body)
				: AudioWords.rawFrames(body, Integer.parseInt(parameter(query, "sampleRate", "16000")));
		int nBest = Integer.parseInt(parameter(query, "config.nbest", "1"));
		JSONArray results = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < nBest; i++) {
			double threshold = AudioWords.THRESHOLD * (i + 1);
			List<String> words = new ArrayList<String>();
			int voiced = 0;
			for (List<AudioWords.Word> sentence : AudioWords.sentences(rms, threshold, true)) {
				for (AudioWords.Word w : sentence) {
					words.add(w.text());
					voiced += w.end - w.start;
				}
			}
			String reco = String.join(" ", words);
			if (!words.isEmpty() && !seen.contains(reco)) {
				seen.add(reco);
				results.put(new JSONObject().put("reco", reco).put("norm_score", (double) voiced / rms.length));
			}
		}
		byte[] reply = new JSONObject().put("results", results.isEmpty() ? JSONObject.NULL : results).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("AT&T stand-in on http://127.0.0.1:" + port + "/smm/watson");
	}
}
