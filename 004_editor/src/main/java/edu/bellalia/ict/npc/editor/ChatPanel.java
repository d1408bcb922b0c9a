/*
 * Builds the chat tab's controls and turns a typed line into a message for the document. The
 * sender and addressee combo boxes are rebuilt from the model's speakers whenever its "speakers"
 * property changes. send packages the text with the two people's default addresses, picks the
 * dialog session for the pair and passes the message on. showUtterance appends each line of the
 * conversation to a read-only text area.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The Chat tab: a question typed as the sender goes to the addressee's dialog session, and the
 * conversation shows questions and answers.
 */
public class ChatPanel extends EditorPanel {
	private final EditorDocument mDocument;
	private final JPanel mContentPane = new JPanel(new BorderLayout(4, 4));
	private final JComboBox<Person> mSender = new JComboBox<Person>();
	private final JComboBox<Person> mAddressee = new JComboBox<Person>();
	private final JTextField mInput = new JTextField();
	private final JTextArea mConversation = new JTextArea();

	public ChatPanel(EditorDocument inDocument) {
		mDocument = inDocument;
		mConversation.setEditable(false);
		mConversation.setLineWrap(true);
		JPanel people = new JPanel(new FlowLayout(FlowLayout.LEFT));
		people.add(new JLabel(text("chat_sender")));
		people.add(mSender);
		people.add(new JLabel(text("chat_addressee")));
		people.add(mAddressee);
		JButton send = new JButton(text("chat_send"));
		send.addActionListener(e -> send());
		mInput.addActionListener(e -> send());
		JPanel input = new JPanel(new BorderLayout(4, 0));
		input.add(mInput, BorderLayout.CENTER);
		input.add(send, BorderLayout.EAST);
		mContentPane.add(people, BorderLayout.NORTH);
		mContentPane.add(new JScrollPane(mConversation), BorderLayout.CENTER);
		mContentPane.add(input, BorderLayout.SOUTH);
		// Rebuilds both lists when the model's speakers change; the call below fills them the
		// first time.
		mDocument.getModel().addPropertyChangeListener("speakers", e -> updatePeople());
		updatePeople();
	}

	private static String text(String inKey) {
		return Application.sharedInstance().getResourceBundle().getString(inKey);
	}

	/**
	 * Senders are the default speaker and the speakers; addressees are the speakers.
	 */
	private void updatePeople() {
		// The old selections are read before the models are replaced, then chosen again in the new
		// ones.
		Object sender = mSender.getSelectedItem();
		Object addressee = mAddressee.getSelectedItem();
		List<Person> senders = new ArrayList<Person>();
		senders.add(mDocument.getModel().getDefaultSpeaker());
		senders.addAll(mDocument.getModel().getSpeakers());
		// A new DefaultComboBoxModel selects its first item, so the sender defaults to the default
		// speaker and the addressee to the first speaker; with no speakers the addressee is null
		// and send does nothing.
		mSender.setModel(new DefaultComboBoxModel<Person>(senders.toArray(new Person[0])));
		mAddressee.setModel(new DefaultComboBoxModel<Person>(mDocument.getModel().getSpeakers().toArray(new Person[0])));
		if (sender != null) {
			mSender.setSelectedItem(sender);
		}
		if (addressee != null) {
			mAddressee.setSelectedItem(addressee);
		}
	}

	public Person getChatSender() {
		return (Person) mSender.getSelectedItem();
	}

	public Person getChatAddressee() {
		return (Person) mAddressee.getSelectedItem();
	}

	/**
	 * Sends the typed question from the sender to the addressee, through the document as a message
	 * without an account, which goes to the chat dialog session.
	 */
	public void send() {
		String text = mInput.getText().trim();
		// Blank or whitespace-only text, or a missing sender or addressee, sends nothing and
		// leaves the text in the field.
		if (text.isEmpty() || getChatSender() == null || getChatAddressee() == null) {
			return;
		}
		Message.Text question = new Message.Text();
		question.setText(text);
		question.setFromAddress(getChatSender().getDefaultAddress());
		question.setToAddress(getChatAddressee().getDefaultAddress());
		// The session is set before messageReceived, so the question is handled in the session
		// found for this addressee and sender.
		mDocument.setChatDialogSession(mDocument.findDialogSession(getChatAddressee(), getChatSender(), true));
		// Cleared before messageReceived, so the field is already empty while the message is
		// handled.
		mInput.setText("");
		mDocument.messageReceived(null, question);
	}

	/**
	 * Adds an utterance of the conversation.
	 */
	public void showUtterance(Utterance inUtterance) {
		// One line per utterance, as speaker, colon and text; for example, a speaker "Guide"
		// saying "Hi" adds "Guide: Hi".
		mConversation.append(inUtterance.getSpeaker() + ": " + inUtterance.getText() + "\n");
	}

	@Override
	public JComponent getContentPane() {
		return mContentPane;
	}
}
