/*
 * Runs an NPCDocument without a window against an ActiveMQ broker started inside the test JVM.
 * Once per class, the broker gets a TCP connector on a free port, and the shared Application gets
 * a one-key resource bundle and the plist file type. Before each test, user.home is pointed at a
 * temporary folder. A VHBridge then queues every vrSpeak and response message it hears, the sample
 * model is read, and its first speaker is logged in through an MREIPCAccount on the same broker.
 * Tests send vrSpeech or npcCommand messages over the bus and then poll the queue or the model
 * with timeouts, because replies come on other threads.
 */
package edu.bellalia.ict.npc.server;

import static org.junit.Assert.*;

import com.leuski.af.Application;
import com.leuski.af.Document;
import com.leuski.io.plist.PlistEncoder;
import com.leuski.util.ResourceBundle;

import edu.bellalia.ict.nl.vhmsg.VHBridge;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.script.ScriptableDialogManager;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.AccountFactory;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.server.net.ipc.MREIPCAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NPCDocument without a window, on an embedded VH message bus. */
public class NPCDocumentTest {
	/**
	 * Shared by every test in the class: started once in startBus and stopped once in stopBus.
	 */
	private static BrokerService broker;
	/**
	 * The host:port of the broker's TCP connector, given to both the test's bridge and Anna's
	 * account so that both reach the same broker.
	 */
	private static String server;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds each heard message as "type arguments". JUnit 4 builds a new test instance per test,
	 * so every test starts with an empty queue.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	private VHBridge bus;
	private NPCDocument doc;
	private Person anna;
	private MREIPCAccount account;

	@BeforeClass
	public static void startBus() throws Exception {
		broker = new BrokerService();
		// With no persistence and no JMX, the broker writes no message store and registers no
		// management beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port. The actual port is read from the connector's
		// server socket before the broker starts.
		server = "localhost:" + broker.addConnector("tcp://localhost:0").getServer().getSocketAddress().getPort();
		broker.start();
		// Application-wide state, set once for all tests; only the Person_Anybody key is supplied.
		Application.sharedInstance().setResourceBundle(new ResourceBundle(new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] {{"Person_Anybody", "Anybody"}};
			}
		}));
		Application.sharedInstance().setFileTypes(new PlistModelFileType());
	}

	@AfterClass
	public static void stopBus() throws Exception {
		broker.stop();
	}

	private URL samplePlist() throws IOException {
		// A new file in the per-test temporary folder, so each test reads its own untouched copy
		// of the sample model.
		File f = folder.newFile("anna.plist");
		Files.write(f.toPath(), SampleModel.bytes(SampleModel.plist()));
		return f.toURI().toURL();
	}

	@Before
	public void open() throws Exception {
		// Sends the .ict-toolkit log and person folders into the temporary folder, where
		// conversationLogged and savedWithPersonFileAndReadBack look for them.
		System.setProperty("user.home", folder.getRoot().getPath());
		bus = new VHBridge(server, "DEFAULT_TOPIC");
		// Listeners are added before the document opens and the account logs in, so no early reply
		// is missed.
		for (String type : new String[] {"vrSpeak", "response"}) {
			bus.addListener(type, (t, arguments) -> heard.add(t + " " + arguments));
		}
		doc = new NPCDocument();
		URL url = samplePlist();
		doc.readFromURL(url, new PlistModelFileType());
		// The URL is set after reading, in the same order
		// Application.openDocumentWithContentsOfURL uses.
		doc.setURL(url);
		anna = doc.getModel().getSpeakers().get(0);
		// The cast requires the default factory's first provider to make an MREIPCAccount;
		// otherwise it throws ClassCastException.
		account = (MREIPCAccount) AccountFactory.defaultFactory().getProviders().get(0).newInstance();
		account.setName("anna");
		account.setServer(server);
		anna.getNetworkIdentity().getAccounts().add(account);
		// Logged in last, once the account sits in Anna's network identity.
		account.login(anna);
	}

	@After
	public void close() {
		doc.close();
		bus.kill();
	}

	private void ask(String inText) {
		// A start message followed by an interp message for the same utterance id u1 from visitor;
		// each call expects at most one reply.
		bus.send("vrSpeech", "start u1 visitor");
		bus.send("vrSpeech", "interp u1 1 1.0 normal " + inText);
	}

	@Test
	public void questionOnTheBusAnsweredWithTheLinkedAnswer() throws Exception {
		ask("where do you live");
		// Anna answers visitor with the sample's linked answer, under the utterance id
		// anna-reply-1.
		assertEquals("vrSpeak anna visitor anna-reply-1 I live in Paris.", heard.poll(10, TimeUnit.SECONDS));
		// the unknown sender became a remote speaker
		assertTrue(doc.getModel().getRemoteSpeakers().stream().anyMatch(p -> p.getDefaultAddress().equals(URI.create("vh:visitor"))));

		// With automatic sending off, a second question must produce no vrSpeak within one second.
		doc.getModel().setSendBestResponseAutomatically(false);
		ask("how old are you");
		assertNull(heard.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void commandRunsAGroovyScript() throws Exception {
		assertFalse(doc.getModel().isTrainingOnTestQuestions());
		// The command text runs as a script in which document names this NPCDocument, as the flag
		// change checked below shows.
		bus.send("npcCommand", "document.getModel().setTrainingOnTestQuestions(true)");
		// The command is handled on another thread, so this polls up to 100 times 50 ms, that is 5
		// seconds.
		for (int i = 0; i < 100 && !doc.getModel().isTrainingOnTestQuestions(); i++) {
			Thread.sleep(50);
		}
		assertTrue(doc.getModel().isTrainingOnTestQuestions());
	}

	@Test
	public void conversationLogged() throws Exception {
		doc.getModel().setLoggingConversations(true);
		ask("what is your name");
		assertNotNull(heard.poll(10, TimeUnit.SECONDS));
		// Assumes that exactly one log file exists after one exchange and that it is the first in
		// the listing.
		File[] logs = new File(folder.getRoot(), ".ict-toolkit/logs").listFiles();
		String log = Files.readString(logs[0].toPath());
		// the reply is logged once it has been sent
		for (int i = 0; i < 100 && !log.contains("My name is Anna."); i++) {
			Thread.sleep(50);
			log = Files.readString(logs[0].toPath());
		}
		assertTrue(logs[0].getName().startsWith("anna-"));
		// Each log line holds the from address, the to address and the text, separated by tabs.
		assertTrue(log.contains("vh:visitor\tvh:anna\twhat is your name"));
		assertTrue(log.contains("vh:anna\tvh:visitor\tMy name is Anna."));
	}

	@Test
	public void savedWithPersonFileAndReadBack() throws Exception {
		File saved = folder.newFile("saved.plist");
		doc.saveToURLOfTypeForSaveOperation(saved.toURI().toURL(), new PlistModelFileType(), Document.SaveOperation.kSaveAs);
		// Saving the document also writes Anna's person file, named after the person, under the
		// person folder.
		assertTrue(new File(folder.getRoot(), ".ict-toolkit/persons/Anna Guide.plist").exists());
		NPCDocument read = new NPCDocument();
		read.readFromURL(saved.toURI().toURL(), new PlistModelFileType());
		// The account added in open must come back from the saved files: exactly one, named anna.
		List<Account> accounts = read.getModel().getSpeakers().get(0).getNetworkIdentity().getAccounts();
		assertEquals(1, accounts.size());
		assertEquals("anna", ((MREIPCAccount) accounts.get(0)).getName());
		read.close();
	}

	@Test
	public void aChangedScriptAloneIsSaved() throws Exception {
		// Clears the changed status first, so the script edit is the only change before the kSave.
		doc.clearDocumentChangedStatus();
		((ScriptableDialogManager) doc.getModel().getDialogManager()).setScriptText("// changed");
		File saved = folder.newFile("script.plist");
		doc.saveToURLOfTypeForSaveOperation(saved.toURI().toURL(), new PlistModelFileType(), Document.SaveOperation.kSave);
		assertTrue(Files.readString(saved.toPath()).contains("// changed"));
	}

	@Test
	public void oldElvinAccountClassLoadsAsIpcAccount() throws Exception {
		File personFile = folder.newFile("p.plist");
		try (FileOutputStream out = new FileOutputStream(personFile)) {
			// A person plist whose account class key names
			// edu.usc.ict.npc.editor.net.elvin.MREIPCAccount must load as the current
			// MREIPCAccount with its name kept.
			PlistEncoder.writePlist(out, Map.of("accounts", List.of(Map.of("class", "edu.usc.ict.npc.editor.net.elvin.MREIPCAccount", "name", "old"))));
		}
		Person p = new Person();
		doc.readPersonFromURL(p, personFile.toURI().toURL(), new PlistModelFileType());
		assertEquals("old", ((MREIPCAccount) p.getNetworkIdentity().getAccounts().get(0)).getName());
	}

	@Test
	public void debugMessageSendsTheScoredAnswers() throws Exception {
		doc.setTestQuestion(doc.getModel().getQuestions().getUtterances().get(0));
		// Waits up to 10 seconds for the scores of the chosen test question before asking for them
		// to be sent.
		doc.getEstimator().estimate().get(10, TimeUnit.SECONDS);
		doc.debugFinalScoredAnswers(account);
		String response = heard.poll(10, TimeUnit.SECONDS);
		// The message is the assertion text, so a failure shows what was actually received.
		assertTrue(response, response.startsWith("response <?xml"));
		assertTrue(response.contains("<text>My name is Anna.</text>"));
		assertTrue(response.contains("<field name=\"score\">"));
	}

	@Test
	public void repliesWithoutAnAccount() throws Exception {
		// The dialog session between Anna and the model's second speaker.
		DialogSession session = doc.findDialogSession(anna, doc.getModel().getSpeakers().get(1), true);
		Message.Text local = new Message.Text();
		local.setFromAddress(anna.getDefaultAddress());
		local.setToAddress(doc.getModel().getSpeakers().get(1).getDefaultAddress());
		// delivered locally
		doc.fireReplyMessage(session, local);

		Message.Text remote = new Message.Text();
		remote.setFromAddress(URI.create("vh:anna"));
		remote.setToAddress(URI.create("vh:visitor"));
		// After logout, a reply between vh: addresses has to go through the account, and it fails
		// with this IOException.
		account.logout(anna);
		try {
			doc.fireReplyMessage(session, remote);
			fail("sent while disconnected");
		} catch (IOException ex) {
			assertEquals("Account is not connected", ex.getMessage());
		}
	}
}
