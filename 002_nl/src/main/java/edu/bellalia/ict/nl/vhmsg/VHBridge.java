package edu.bellalia.ict.nl.vhmsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * A client of the VH message bus: text messages "type arguments" on an ActiveMQ topic of the
 * broker at tcp://server:61616, or at the port a server name "host:port" gives. Without a broker
 * it reports the failure and stays disconnected.
 */
public class VHBridge {

	/**
	 * Receives the messages of the type it was added for.
	 */
	public interface Listener {
		void messageReceived(String type, String arguments);
	}

	private static final Logger logger = Logger.getLogger(VHBridge.class.getName());

	private Connection connection;
	private Session session;
	private MessageProducer producer;
	private String componentName;
	private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();

	public VHBridge(String server, String topic) {
		try {
			connection = new ActiveMQConnectionFactory("tcp://" + server + (server.contains(":") ? "" : ":61616")).createConnection();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic destination = session.createTopic(topic);
			producer = session.createProducer(destination);
			// Sending and receiving use one topic, so this bridge also hears its own messages.
			session.createConsumer(destination).setMessageListener(message -> {
				try {
					dispatch(((TextMessage) message).getText());
				} catch (JMSException | ClassCastException e) {
					logger.warn("unreadable message on " + topic, e);
				}
			});
			connection.start();
		} catch (JMSException e) {
			logger.error("cannot connect to the VH message bus at " + server + ": " + e.getMessage());
			System.err.println("VH message bus not available at " + server + ": " + e.getMessage());
			// kill leaves producer null, so isConnected is false and send returns false.
			kill();
		}
	}

	public boolean isConnected() {
		return producer != null;
	}

	private void dispatch(String message) {
		// The first word is the type and the rest the arguments: "vrKillComponent BBN" gives type
		// vrKillComponent, arguments BBN.
		String[] parts = message.trim().split("\\s+", 2);
		String arguments = parts.length > 1 ? parts[1] : "";
		// Types with no listener are dropped.
		for (Listener listener : listeners.getOrDefault(parts[0], List.of())) {
			listener.messageReceived(parts[0], arguments);
		}
	}

	public void addListener(String type, Listener listener) {
		// A copy-on-write list lets listeners be added while dispatch iterates.
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<Listener>()).add(listener);
	}

	/**
	 * Sends "type arguments" on the bus; returns false when disconnected.
	 */
	public synchronized boolean send(String type, String arguments) {
		// send is synchronized because one JMS session serves all senders.
		if (producer == null) {
			return false;
		}
		try {
			producer.send(session.createTextMessage(type + " " + arguments));
			return true;
		} catch (JMSException e) {
			logger.error("cannot send " + type, e);
			return false;
		}
	}

	/**
	 * Answers the launcher's vrAllCall with "vrComponent asr componentName", and ends the
	 * connection on "vrKillComponent componentName" or "vrKillComponent all".
	 */
	public void subscribeToLauncherProtocol(String componentName) {
		this.componentName = componentName;
		// Every call adds listeners again, so calling twice answers twice.
		addListener("vrAllCall", (type, arguments) -> send("vrComponent", "asr " + componentName));
		addListener("vrKillComponent", (type, arguments) -> {
			if (arguments.trim().equals(componentName) || arguments.trim().equals("all")) {
				// a connection cannot be closed from its own listener thread
				new Thread(this::kill).start();
			}
		});
		// Announces itself at once, without waiting for vrAllCall.
		send("vrComponent", "asr " + componentName);
	}

	public void kill() {
		// vrProcEnd goes out before producer is cleared, since send needs it.
		if (componentName != null) {
			send("vrProcEnd", "asr " + componentName);
		}
		producer = null;
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				logger.warn("closing the VH message bus connection", e);
			}
			// A second kill sends nothing and closes nothing.
			connection = null;
		}
	}
}
