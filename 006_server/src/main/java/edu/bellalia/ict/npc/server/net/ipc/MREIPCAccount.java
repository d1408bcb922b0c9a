/*
 * Connects an account to the VH message bus through a VHBridge and turns bus traffic into account
 * events. Login opens the bridge and registers listeners for speech and command messages. Speech
 * start messages record who owns an utterance id, and interp messages become received questions.
 * Send formats outgoing text as vrSpeak messages with a counted reply id. The bus name comes from
 * the name property or, when that is empty, from the logged-in person; whitespace runs become
 * underscores, and the result also forms the default address.
 */
package edu.bellalia.ict.npc.server.net.ipc;

import edu.bellalia.ict.net.IPCController;
import edu.bellalia.ict.nl.vhmsg.VHBridge;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.AccountFactory;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Basic;
import javax.persistence.Transient;

/**
 * An account on the VH message bus (an ActiveMQ topic). Addresses are vh:&lt;name&gt;. It hears
 * "vrSpeech start &lt;id&gt; &lt;speaker&gt;" and "vrSpeech interp &lt;id&gt; &lt;n&gt;
 * &lt;confidence&gt; &lt;tone&gt; &lt;text&gt;" as questions from vh:&lt;speaker&gt;, and
 * "npcCommand &lt;script&gt;" as commands; it says the replies as "vrSpeak &lt;from&gt;
 * &lt;to&gt; &lt;id&gt; &lt;text&gt;".
 */
public class MREIPCAccount extends Account {
	public static final String SCHEME = "vh";

	/**
	 * Makes VH message bus accounts.
	 */
	public static class Provider extends AccountFactory.AccountProvider {
		@Override
		public Account newInstance() {
			return new MREIPCAccount();
		}

		@Override
		public String toString() {
			return "VH message bus (MRE IPC)";
		}
	}

	private String mServer = "localhost";
	private String mTopic = "DEFAULT_TOPIC";
	private String mName = "";
	/**
	 * The transient fields hold live connection state and are excluded from Java serialization.
	 */
	private transient VHBridge mBridge;
	private transient Person mPerson;
	private transient int mReplies;
	/**
	 * Maps an utterance id to a speaker name; start messages fill it and interp messages read it.
	 */
	private final transient Map<String, String> mSpeakers = new ConcurrentHashMap<String, String>();

	@Basic
	public String getServer() {
		return mServer;
	}

	public void setServer(String inServer) {
		willChangeValueForProperty("server");
		mServer = inServer;
		didChangeValueForProperty("server");
	}

	@Basic
	public String getTopic() {
		return mTopic;
	}

	public void setTopic(String inTopic) {
		willChangeValueForProperty("topic");
		mTopic = inTopic;
		didChangeValueForProperty("topic");
	}

	/**
	 * The character's name on the bus; empty means the name of the person logged in.
	 */
	@Basic
	public String getName() {
		return mName;
	}

	public void setName(String inName) {
		willChangeValueForProperty("name");
		mName = inName == null ? "" : inName;
		didChangeValueForProperty("name");
	}

	private String busName() {
		String name = !mName.isEmpty() ? mName : mPerson != null ? mPerson.getName() : "";
		// Runs of whitespace become single underscores, so a name like "Tour Guide" is used on the
		// bus as Tour_Guide.
		return name.replaceAll("\\s+", "_");
	}

	@Override
	@Transient
	public String getDescription() {
		return "VH message bus " + mTopic + "@" + mServer + (busName().isEmpty() ? "" : " as " + busName());
	}

	@Override
	public synchronized void login(Person inPerson) throws IOException {
		// Returns at once unless the account is disconnected.
		if (!isDisconnected()) {
			return;
		}
		mPerson = inPerson;
		setState(State.kConnecting);
		VHBridge bridge = new VHBridge(mServer, mTopic);
		if (!bridge.isConnected()) {
			// A failed connection puts the state back to disconnected before throwing, so login
			// can be tried again.
			setState(State.kDisconnected);
			throw new IOException("Cannot connect to the VH message bus at " + mServer);
		}
		bridge.addListener("vrSpeech", (type, arguments) -> heard(arguments));
		// The arguments of npcCommand become a script message addressed to this account's default
		// address.
		bridge.addListener("npcCommand", (type, arguments) -> {
			Message.Script script = new Message.Script();
			script.setScript(arguments);
			script.setToAddress(getDefaultAddress());
			fireCommandReceived(script);
		});
		mBridge = bridge;
		setState(State.kConnected);
	}

	private void heard(String inArguments) {
		// Splitting into at most six parts keeps the rest of an interp message, spaces included,
		// in words[5]; for example, "interp 7 1 0.9 normal where do you live" gives words[5] =
		// "where do you live".
		String[] words = inArguments.trim().split("\\s+", 6);
		if (words.length >= 3 && words[0].equals("start")) {
			mSpeakers.put(words[1], words[2]);
		} else if (words.length == 6 && words[0].equals("interp")) {
			Message.Text question = new Message.Text();
			question.setText(words[5]);
			// An id that had no start message is attributed to vh:user.
			question.setFromAddress(address(mSpeakers.getOrDefault(words[1], "user")));
			question.setToAddress(getDefaultAddress());
			fireMessageReceived(question);
		}
	}

	@Override
	public synchronized void logout(Person inPerson) throws IOException {
		// Logout ignores the person and ends disconnected, even if the account never logged in.
		if (mBridge != null) {
			mBridge.kill();
			mBridge = null;
		}
		setState(State.kDisconnected);
	}

	@Override
	public void send(Message inMessage) throws IOException {
		VHBridge bridge = mBridge;
		if (bridge == null || !(inMessage instanceof Message.Text)) {
			throw new IOException("Cannot send " + inMessage + " on " + getDescription());
		}
		// Without a from address the bus name is used; the scheme-specific part drops the vh:
		// prefix, so vh:Guide gives Guide.
		String from = inMessage.getFromAddress() == null ? busName() : inMessage.getFromAddress().getSchemeSpecificPart();
		// The message is "from to id text", where the id is from-reply-n and n counts the sends of
		// this account object from 1.
		if (!bridge.send("vrSpeak", from + " " + inMessage.getToAddress().getSchemeSpecificPart() + " " + from + "-reply-" + (++mReplies) + " "
				+ ((Message.Text) inMessage).getText())) {
			throw new IOException("The VH message bus refused " + inMessage);
		}
		inMessage.messageWasSend();
	}

	private static URI address(String inName) {
		return URI.create(SCHEME + ":" + inName);
	}

	@Override
	@Transient
	public URI getDefaultAddress() {
		// With no name set and no person logged in, there is no default address.
		return busName().isEmpty() ? null : address(busName());
	}

	@Override
	public boolean isAcceptableAddress(URI inAddress) {
		return inAddress != null && SCHEME.equals(inAddress.getScheme());
	}

	@Override
	public Person makePersonForURI(URI inAddress) {
		return new Person(inAddress.getSchemeSpecificPart(), inAddress);
	}

	/**
	 * Every message on the bus reaches everybody on it.
	 */
	@Override
	public boolean isBroadcasting() {
		return true;
	}

	@Override
	@Transient
	public Person getDefaultPerson() {
		// The default person has the address vh:user, the same address that questions without a
		// known speaker fall back to.
		return makePersonForURI(address("user"));
	}

	public IPCController getIPCController() {
		// Each call makes a new controller around the bridge in use at the time of the call;
		// before login or after logout that bridge is null.
		return new IPCController(mBridge);
	}
}
