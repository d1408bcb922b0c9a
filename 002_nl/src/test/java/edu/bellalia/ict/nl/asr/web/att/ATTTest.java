/*
 * Runs ATT against the AttStandIn HTTP server on a free port, whose address reaches ATT through
 * the att.service system property set before any test builds one. Checks the n-best lists for WAV,
 * raw and silent audio.
 */
package edu.bellalia.ict.nl.asr.web.att;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import edu.bellalia.ict.nl.asr.ASRResult;
import edu.bellalia.ict.nl.asr.web.bbn.BBNTest;
import stubs.asr.AttStandIn;

public class ATTTest {
	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = AttStandIn.start(0);
		System.setProperty("att.service", "http://127.0.0.1:" + server.getAddress().getPort() + "/smm/watson");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void nBestFromWavAndRawAudio() throws Exception {
		ATT asr = new ATT("uid", "Lines", 3);
		List<ASRResult> wav = asr.sendWavDataAndGetResult(BBNTest.wav(0.3, 0.7, 0.2));
		assertEquals("ATT#0 (0.41666666): 300ms 200ms", wav.get(0).toString());
		assertEquals(1, wav.size());
		// a quiet second word is heard only at the lower energy threshold: two hypotheses
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		audio.write(BBNTest.pcm(0.3));
		// 6400 zero bytes are 3200 16-bit samples, 0.2 s at 16 kHz mono, matching the 2, 1, 16000
		// passed below.
		audio.write(new byte[6400]);
		audio.write(BBNTest.pcm(0.2, 600));
		List<ASRResult> raw = asr.sendRawDataAndGetResult(audio.toByteArray(), 2, 1, 16000);
		assertEquals("[ATT#0 (0.71428573): 300ms 200ms, ATT#1 (0.42857143): 300ms]", raw.toString());
	}

	@Test
	public void noResultsForSilence() throws Exception {
		// One second of zero samples yields no hypothesis, so the result is null rather than an
		// empty list.
		assertNull(new ATT("uid", "Lines", 3).sendWavDataAndGetResult(BBNTest.wav(0, 1.0, 0)));
	}
}
