/*
 * Stand-in for the BBN web recogniser, which cannot be had: an HTTPS server on loopback with a
 * self-signed certificate for 127.0.0.1 and localhost made at start (by the JDK's keytool) in the
 * given PKCS12 file, password "stand-in", which clients name as their trust store.
 *   POST   /asr/transcriber   audio (audio/vnd.wave, or raw 16 kHz 16-bit PCM); replies with the
 *          transaction id. Without Content-Range the audio is complete; "0-" starts a streamed
 *          transaction, "N-" appends to it, and "N-M" is its final chunk.
 *   GET    /asr/transcriber?transaction_id=N&partial=true   the transaction's tokens as JSON:
 *          {"transaction_id":N,"final":bool,"tokens":[{"pos":P,"text":T,"stable":bool},...]}
 *          where each sentence is "<s>", its words, "</s>"; positions run on through the conversation.
 *   DELETE /asr   ends the conversation.
 * The words are found by AudioWords from the audio received.
 * Start: java stubs.asr.BbnStandIn [port]   (default 20001; the certificate in bbn-stand-in.p12)
 */
package stubs.asr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BbnStandIn {

	private static class Transaction {
		final int id;
		final Transaction previous;
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		boolean wav, complete;

		Transaction(int id, Transaction previous) {
			this.id = id;
			this.previous = previous;
		}

		double[] frames() throws IOException {
			return wav ? AudioWords.wavFrames(audio.toByteArray()) : AudioWords.rawFrames(audio.toByteArray(), 16000);
		}

		/** The tokens, numbered on from the previous transaction's. */
		JSONArray tokens() throws IOException {
			JSONArray tokens = new JSONArray();
			int pos = firstPos();
			double[] rms = frames();
			for (List<AudioWords.Word> sentence : AudioWords.sentences(rms, AudioWords.THRESHOLD, complete)) {
				tokens.put(token(pos++, "<s>", sentence.get(0).stable));
				for (AudioWords.Word w : sentence) {
					tokens.put(token(pos++, w.text(), w.stable));
				}
				if (AudioWords.ended(sentence, rms.length, complete)) {
					tokens.put(token(pos++, "</s>", true));
				}
			}
			return tokens;
		}

		private Integer end;

		int firstPos() throws IOException {
			return previous == null ? 0 : previous.endPos();
		}

		/** The position after the last token; fixed once the transaction is complete. */
		int endPos() throws IOException {
			if (end == null || !complete) {
				end = firstPos() + tokens().length();
			}
			return end;
		}

		private static JSONObject token(int pos, String text, boolean stable) {
			return new JSONObject().put("pos", pos).put("text", text).put("stable", stable);
		}
	}

	private final List<Transaction> conversation = new ArrayList<Transaction>();

	public static HttpsServer start(int port, File keys) throws Exception {
		keys.delete();
		keys.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
				"-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "bbn", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "365",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost")
				.redirectErrorStream(true).start();
		keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
		keytool.waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "stand-in".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		BbnStandIn service = new BbnStandIn();
		server.createContext("/asr", service::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String reply;
		int status = 200;
		if ("DELETE".equals(method)) {
			conversation.clear();
			reply = "ok";
		} else if ("POST".equals(method)) {
			String range = exchange.getRequestHeaders().getFirst("Content-Range");
			Transaction t = conversation.isEmpty() ? null : conversation.get(conversation.size() - 1);
			if (range == null || range.startsWith("0-") || t == null || t.complete) {
				t = new Transaction(conversation.size() + 1, t);
				conversation.add(t);
			}
			t.wav = "audio/vnd.wave".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
			t.audio.write(exchange.getRequestBody().readAllBytes());
			t.complete = range == null || !range.endsWith("-");
			reply = String.valueOf(t.id);
		} else {
			String query = exchange.getRequestURI().getQuery();
			int id = query != null && query.matches(".*transaction_id=\\d+.*") ? Integer.parseInt(query.replaceAll(".*transaction_id=(\\d+).*", "$1")) : 0;
			if (id < 1 || id > conversation.size()) {
				status = 404;
				reply = "no transaction " + id;
			} else {
				Transaction t = conversation.get(id - 1);
				reply = new JSONObject().put("transaction_id", id).put("final", t.complete).put("tokens", t.tokens()).toString();
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20001;
		start(port, new File("bbn-stand-in.p12"));
		System.out.println("BBN stand-in on https://127.0.0.1:" + port + "/, its certificate in bbn-stand-in.p12");
	}
}
