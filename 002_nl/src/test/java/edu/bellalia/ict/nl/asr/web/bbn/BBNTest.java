/*
 * Runs BBN against BbnStandIn over HTTPS, with an embedded ActiveMQ broker as the VH message bus,
 * and checks both the returned n-best lists and the vrSpeech messages a separate VHBridge hears on
 * the same topic. Messages arrive on the JMS listener thread and are queued in heard, which tests
 * read in order with a timeout. The broker and service live for the class; the listening bridge
 * and BBN are built for each test and killed after it.
 */
package edu.bellalia.ict.nl.asr.web.bbn;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import edu.bellalia.ict.nl.audio.util.Audio;
import edu.bellalia.ict.nl.vhmsg.VHBridge;
import stubs.asr.BbnStandIn;

/** BBN against the stand-in service, on an embedded VH message bus. */
public class BBNTest {
	private static BrokerService broker;
	private static String bus;
	private static HttpsServer service;
	private VHBridge listener;
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	private BBN asr;

	/** 16 kHz PCM: a 300 Hz tone of the given seconds. */
	public static byte[] pcm(double seconds) {
		return pcm(seconds, 8000);
	}

	public static byte[] pcm(double seconds, int amplitude) {
		// Two bytes per sample, so 0.3 s is 4800 samples and 9600 bytes.
		byte[] pcm = new byte[2 * (int) (16000 * seconds)];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (amplitude * Math.sin(2 * Math.PI * 300 * i / 16000.0));
			// Low byte first, then high byte, matching the little-endian signed 16-bit format in
			// Audio.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** A WAV file of a tone, a silence and a second tone, of the given seconds. */
	public static byte[] wav(double tone, double silence, double tone2) throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		pcm.write(pcm(tone));
		pcm.write(new byte[2 * (int) (16000 * silence)]);
		pcm.write(pcm(tone2));
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()), Audio.MonoSigned16bits16000HertzLittleEndian, pcm.size() / 2),
				AudioFileFormat.Type.WAVE, wav);
		return wav.toByteArray();
	}

	@BeforeClass
	public static void startBusAndService() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the connector take a free port; the bus string keeps host:port, so VHBridge
		// uses that port instead of 61616.
		bus = "localhost:" + broker.addConnector("tcp://localhost:0").getServer().getSocketAddress().getPort();
		broker.start();
		File keys = File.createTempFile("bbn-stand-in", ".p12");
		service = BbnStandIn.start(0, keys);
		// the stand-in's certificate is the only one trusted
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop(0);
		broker.stop();
	}

	@Before
	public void listen() throws Exception {
		// The listener subscribes before BBN is built because a topic holds no message for a later
		// subscriber; the first expected message is BBN's own vrComponent announcement.
		listener = new VHBridge(bus, "DEFAULT_TOPIC");
		for (String type : new String[] {"vrSpeech", "vrComponent", "vrProcEnd"}) {
			listener.addListener(type, (t, arguments) -> heard.add(t + " " + arguments));
		}
		asr = new BBN("https://127.0.0.1:" + service.getAddress().getPort() + "/", true, bus, "DEFAULT_TOPIC", "system");
		assertEquals("vrComponent asr BBN", heard.poll(5, TimeUnit.SECONDS));
	}

	@After
	public void kill() {
		asr.kill();
		listener.kill();
	}

	private String next() throws InterruptedException {
		// Returns null after five seconds without a message, which makes the comparing assertion
		// fail instead of hanging.
		return heard.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void wavRecognisedAndBroadcast() throws Exception {
		assertEquals("[BBN#0 (1.0): 300ms, BBN#1 (1.0): 200ms]", asr.sendWavDataAndGetResult(wav(0.3, 0.7, 0.2)).toString());
		// Utterance ids join the recognizer id and the position of the sentence start: <s> 300ms
		// </s> fills positions 0 to 2, so the second sentence starts at 3.
		assertEquals("vrSpeech start BBN-0 system", next());
		assertEquals("vrSpeech interp BBN-0 1 1.0 normal 300ms", next());
		assertEquals("vrSpeech asr-complete BBN-0", next());
		assertEquals("vrSpeech start BBN-3 system", next());
		assertEquals("vrSpeech interp BBN-3 1 1.0 normal 200ms", next());
		assertEquals("vrSpeech asr-complete BBN-3", next());
		// the next transaction of the conversation numbers its tokens on
		asr.sendRawDataAndGetResult(pcm(0.1), 2, 1, 16000);
		// Had numbering restarted at 0, position 0 would already be in the announced map and no
		// start would be sent.
		assertEquals("vrSpeech start BBN-6 system", next());
	}

	@Test
	public void streamedThroughThePollerUntilKilled() throws Exception {
		byte[] audio = pcm(0.3);
		asr.postCurrentData(audio, 0, false, 2, 1, 16000);
		assertEquals("vrSpeech start BBN-0 system", next());
		assertEquals("vrSpeech partial BBN-0 1 1.0 normal 300ms", next());
		// 16000 bytes are 0.5 s of silence, sent from the offset where the first chunk ended and
		// marked final; no second start follows, as sentence 0 is already announced.
		asr.postCurrentData(new byte[16000], audio.length, true, 2, 1, 16000);
		assertEquals("vrSpeech interp BBN-0 1 1.0 normal 300ms", next());
		assertEquals("vrSpeech asr-complete BBN-0", next());
		asr.kill();
		assertEquals("vrProcEnd asr BBN", next());
		// Nothing may follow the end message, not even from a poll that was in flight.
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void sentencesAnnouncedOnceAndARetractedPendingOneCleared() throws Exception {
		BBNResponse first = BBNResponse.parseResponse("{\"tokens\":[{\"pos\":0,\"text\":\"<s>\",\"stable\":true},{\"pos\":1,\"text\":\"hi\",\"stable\":true},"
				+ "{\"pos\":2,\"text\":\"</s>\",\"stable\":true},{\"pos\":3,\"text\":\"<s>\",\"stable\":false},{\"pos\":4,\"text\":\"uh\",\"stable\":false}]}", null);
		assertEquals("[BBN#0 (1.0): hi]", first.sendVHMessage(asr, false).toString());
		Token pending = first.getMostRecentSentenceStartFromConversationLog(false);
		assertEquals(3, pending.getPos());
		assertEquals(0, first.getMostRecentSentenceStartFromConversationLog(true).getPos());
		// The reply starts at position 3, so tokens 0 to 2 are kept and the pending start and uh
		// are replaced by a stable word outside any sentence, leaving 0 as the last start.
		BBNResponse second = BBNResponse.parseResponse("{\"tokens\":[{\"pos\":3,\"text\":\"x\",\"stable\":true}]}", first);
		assertEquals(0, second.getMostRecentSentenceStartFromConversationLog(false).getPos());
		// Sentence 3 was announced, is gone from the log and was never completed, so the
		// retraction sends it an empty partial; sentence 0 is already completed, so nothing is
		// returned.
		assertNull(second.sendVHMessage(asr, true));
		// The queue keeps bus order, so the messages of both calls are read only now.
		assertEquals("vrSpeech start BBN-0 system", next());
		assertEquals("vrSpeech interp BBN-0 1 1.0 normal hi", next());
		assertEquals("vrSpeech asr-complete BBN-0", next());
		assertEquals("vrSpeech start BBN-3 system", next());
		assertEquals("vrSpeech partial BBN-3 1 1.0 normal uh", next());
		assertEquals("vrSpeech partial BBN-3 1 1.0 normal", next());
		// a poll that starts from nothing, as one in flight when its poller is killed, announces none again
		assertNull(BBNResponse.parseResponse("{\"tokens\":[{\"pos\":0,\"text\":\"<s>\",\"stable\":true},{\"pos\":1,\"text\":\"hi\",\"stable\":true},"
				+ "{\"pos\":2,\"text\":\"</s>\",\"stable\":true}]}", null).sendVHMessage(asr, false));
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aServiceWithAnUntrustedCertificateIsRefused() throws Exception {
		HttpsServer other = BbnStandIn.start(0, File.createTempFile("other", ".p12"));
		BBN untrusted = new BBN("https://127.0.0.1:" + other.getAddress().getPort() + "/", false, bus, "DEFAULT_TOPIC", "system");
		try {
			untrusted.sendWavDataAndGetResult(wav(0.3, 0, 0));
			fail("posted to a service whose certificate is not trusted");
		} catch (SSLHandshakeException e) {
		} finally {
			// The untrusted recognizer's bridge is killed here, as the After method only kills
			// asr.
			untrusted.getVhBridge().kill();
			other.stop(0);
		}
		// a host name that the certificate does not name is not let through
		assertFalse(asr.getHostnameVerifier().verify("127.0.0.1", null));
	}

	@Test
	public void answersTheLauncher() throws Exception {
		listener.send("vrAllCall", "");
		assertEquals("vrComponent asr BBN", next());
		// Only BBN's bridge answers these messages; the listener never subscribed to the launcher
		// protocol.
		listener.send("vrKillComponent", "BBN");
		assertEquals("vrProcEnd asr BBN", next());
	}
}
