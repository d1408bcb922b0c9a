package edu.bellalia.ict.npc.server;

import com.leuski.af.Application;
import com.leuski.af.Document;
import com.leuski.af.FileType;
import com.leuski.af.bb.ListObserver;
import com.leuski.af.model.ManagedObjectContext;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.util.IndexSet;
import com.leuski.util.Misc;

import edu.bellalia.ict.classifier.model.Database;
import edu.bellalia.ict.classifier.model.ObjectFactory;
import edu.bellalia.ict.dialog.model.DefaultUtterance;
import edu.bellalia.ict.dialog.model.Speaker;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.net.IPCEvent;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerFactory;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.io.ClassifierJAXBFileType;
import edu.bellalia.ict.npc.editor.io.ModelFileType;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;
import edu.bellalia.ict.npc.server.net.ipc.MREIPCAccount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.swing.DefaultBoundedRangeModel;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;

public class NPCDocument extends Document implements Account.Listener,
		DialogSession.Listener {

	public static final String kPropertyTestQuestion = "testQuestion";
	public static final String kPropertyDialogManager = "dialogManager";

	private ManagedObjectContext mMOC = new ManagedObjectContext();
	private EditorModel mModel = null;
	private LinkValueEstimator mEstimator = null;
	private ClassifierTrainerController mTrainerController = null;
	private transient DialogSessionManager mDialogManager;

	private transient Utterance mTestQuestion = null;

	private transient MessageLogger mLogger = new MessageLogger();
	/**
	 * Any change of the logging flag closes the logger. If logging is still on, the next message
	 * reopens it.
	 */
	private transient PropertyChangeListener mLogMessagesListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("loggingConversations".equals(evt
					.getPropertyName())) {
				getLogger().close();
			}
		}
	};

	public static final String kPropertyEstimationSearcherSession = "estimationSearcherSession";
	public static final String kPropertyEstimationSender = "estimationSender";
	public static final String kPropertyEstimationAddressee = "estimationAddressee";
	public static final String kPropertyChatDialogSession = "chatDialogSession";
	private transient SearcherSession mEstimationSearcherSession = null;
	private transient DialogSession mChatDialogSession = null;

	public NPCDocument() {
		super();

		mModel = new EditorModel(getManagedObjectContext());
		getModel()
				.getDefaultSpeaker()
				.setLastName(
						Application.sharedInstance().getResourceBundle()
								.getString("Person_Anybody"));

		// The first registered provider supplies the dialog manager. Having no provider at all is
		// fatal for the document.
		DialogManagerFactory factory = DialogManagerFactory.defaultFactory();
		if (factory.getProviders().size() == 0) {
			throw new RuntimeException("No Dialog Manager classes");
		}

		try {
			setDialogManager(factory.getProviders().get(0)
					.createDialogManager(getModel()));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		// Observes the accounts of every speaker's network identity, so accounts added to or
		// removed from any speaker reach AccountsListener.
		ListObserver
				.createObserver(BeanProperty.<EditorModel, List<Person>> create(
						"speakers"), new SpeakersListener())
				.addValueObserver(
						ListObserver
								.createObserver(
										BeanProperty
												.<Person, List<Account>> create(
														BeanProperty
																.<Person, Object> create("networkIdentity"),
														"accounts"),
										new AccountsListener())).bind(
						getModel());

		ListObserver.createObserver(
				BeanProperty
						.<EditorModel, List<SearcherSession>> create("searcherSessions"),
				new EstimatorSearchSessionListener()).bind(getModel());

		// Bound through the dialogManager property, so replacing the dialog manager re-targets
		// this observer to the new manager's sessions.
		ListObserver.createObserver(
				BeanProperty.<NPCDocument, List<DialogSession>> create(
						BeanProperty.<NPCDocument, DialogSessionManager> create(
								"dialogManager"), "sessions"),
				new ChatDialogSessionListener()).bind(this);

		getModel().addPropertyChangeListener(
				"loggingConversations", mLogMessagesListener);

		mEstimator = new LinkValueEstimator(this);
		mTrainerController = new ClassifierTrainerController(getModel());

		// Done last so the setup above does not leave the document marked as changed.
		clearDocumentChangedStatus();
	}

	protected void superMakeWindowControllers() {
		super.makeWindowControllers();
	}

	/**
	 * Empty so the document creates no window controllers here; superMakeWindowControllers reaches
	 * the inherited behavior.
	 */
	public void makeWindowControllers() {
	}

	/**
	 * Pending changes in the document context and in each speaker's identity context are processed
	 * first, before the changed status is cleared.
	 */
	protected void clearDocumentChangedStatus() {
		if (getManagedObjectContext() != null) {
			getManagedObjectContext().processPendingChanges();
		}
		if (getModel() != null && getModel().getSpeakers() != null) {
			for (Person p : getModel().getSpeakers()) {
				if (p.getNetworkIdentity().getManagedObjectContext() != null) {
					p.getNetworkIdentity().getManagedObjectContext()
							.processPendingChanges();
				}
			}
		}
		super.clearDocumentChangedStatus();
	}

	public File getPersonDirectory() {
		return new File(getApplication().getPreferences().get(
				"person_directory"));
	}

	public DialogSessionManager getDialogManager() {
		return mDialogManager;
	}

	/**
	 * The old manager is detached from this document before the new one is attached. Passing the
	 * current manager does nothing and fires no event.
	 */
	public void setDialogManager(DialogSessionManager inDialogManager) {
		if (mDialogManager == inDialogManager) {
			return;
		}
		if (mDialogManager != null) {
			mDialogManager.removeListener(this);
			mDialogManager.setDocument(null);
		}
		DialogSessionManager oldValue = mDialogManager;
		mDialogManager = inDialogManager;
		if (mDialogManager != null) {
			mDialogManager.addListener(this);
			mDialogManager.setDocument(this);
		}
		firePropertyChange(kPropertyDialogManager, oldValue, mDialogManager);
	}

	public ManagedObjectContext getManagedObjectContext() {
		return mMOC;
	}

	public MessageLogger getLogger() {
		return mLogger;
	}

	public DefaultBoundedRangeModel getLinkEstimatorModel() {
		return getEstimator().getEstimatorModel();
	}

	protected File getLogDirectory() {
		return new File(Application.sharedInstance().getPreferences()
				.get("log_directory"));
	}

	/**
	 * Synchronized so the check-and-start of the logger and the log call stay together. Logging
	 * starts lazily on the first message after conversation logging is switched on.
	 */
	private synchronized void logMessage(Account inAccount, Message inMessage) {
		try {
			boolean shouldLog = getModel().isLoggingConversations();
			if (shouldLog && !getLogger().isLogging()) {
				File logDir = getLogDirectory();
				getLogger().startLogging(getURL(), logDir);
			}
			if (shouldLog) {
				getLogger().log(inAccount, inMessage);
			}
		} catch (Throwable ex) {
			presentError(ex);
		}
	}

	/**
	 * The sender is looked up by address in order: default speaker, local speakers, then remote
	 * speakers. An unknown address becomes a new remote speaker made by the account. With a null
	 * account the result is null.
	 */
	private Person getMessageSender(Account inAccount, Message inMessage) {
		URI speakerAddress = inMessage.getFromAddress();
		if (getModel().getDefaultSpeaker().getAllAddresses()
				.contains(speakerAddress)) {
			return getModel().getDefaultSpeaker();
		}
		for (Person p : getModel().getSpeakers()) {
			if (p.getAllAddresses().contains(speakerAddress)) {
				return p;
			}
		}
		for (Person p : getModel().getRemoteSpeakers()) {
			if (p.getAllAddresses().contains(speakerAddress)) {
				return p;
			}
		}

		return inAccount == null ? null : getModel().addRemoteSpeaker(
				inAccount.makePersonForURI(speakerAddress));
	}

	/**
	 * A null account means the message came from the in-app chat, so the addressee is the chat
	 * session's speaker. Otherwise it is the local speaker owning that exact account instance.
	 */
	private Person getMessageAddressee(Account inAccount) {
		if (inAccount == null) {
			DialogSession chat = getChatDialogSession();
			return chat == null ? null : chat.getSpeaker();
		}
		for (Person p : getModel().getSpeakers()) {
			for (Account a : p.getNetworkIdentity().getAccounts()) {
				if (a == inAccount) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null if either person is null. A session is created only when inCreateIfNeeded is
	 * set.
	 */
	public DialogSession findDialogSession(Person inSpeaker, Person inOpponent,
			boolean inCreateIfNeeded) {
		if (inSpeaker == null || inOpponent == null) {
			return null;
		}
		DialogSession theDialog = getDialogManager().findDialogSession(
				inSpeaker, inOpponent);
		if (theDialog == null && inCreateIfNeeded) {
			theDialog = getDialogManager().createDialogSession(inSpeaker,
					inOpponent);
		}
		return theDialog;
	}

	@Override
	public void messageReceived(Account inSource, Message.Text inMessage) {
		logMessage(inSource, inMessage);

		Person sender = getMessageSender(inSource, inMessage);
		Person addressee = getMessageAddressee(inSource);

		if (sender == null) {
			presentError(new IOException(
					"A message arrived without the sender address. I cannot respond: "
							+ inMessage));
		} else {

			// The receiving local speaker is the dialog's speaker and the sender is its opponent.
			// The roles are set again on a found session before the message is passed on.
			DialogSession theDialog = findDialogSession(addressee, sender, true);
			if (theDialog == null) {
				presentError(new IOException("Cannot create dialog session from "
						+ sender
						+ " to "
						+ addressee
						+ " message: "
						+ inMessage));
			} else {
				theDialog.setSpeaker(addressee);
				theDialog.setOpponent(sender);
				theDialog.messageReceived(inMessage, inSource);
			}
		}
	}

	@Override
	public void commandReceived(Account inSource, Message.Script inMessage) {
		// "document" and "theDocument" are both bound to this document.
		Map<String, Object> bindings = new HashMap<String, Object>();
		bindings.put("document", this);
		bindings.put("theAccount", inSource);
		bindings.put("theDocument", this);
		bindings.put("theMessage", inMessage);
		executeScript(inMessage.getScript(), bindings);
	}

	public static interface NPCEditorDebug {
		@IPCEvent(command = "response")
		public void NPCEditor(Database inDocument);
	}

	/**
	 * Every answer is scored with a null question and sent with a "score" field in one database
	 * over the account's IPC controller.
	 */
	public void debugFinalScoredAnswers(MREIPCAccount inAccount)
			throws IOException {
		ObjectFactory of = new ObjectFactory();
		Database database = of.createDatabase();

		for (EditorUtterance eu : getModel().getAnswers().getUtterances()) {
			float score = getModel().getLinkValueEstimation(null, eu);

			edu.bellalia.ict.classifier.model.Utterance u = of.createUtterance();
			u = ClassifierJAXBFileType.Writer.copyUtterance(eu, u);
			ClassifierJAXBFileType.Writer.copyField(eu, u, "score", score);
			database.getUtterances().add(u);
		}
		inAccount.getIPCController().eventDispatcher(
				NPCEditorDebug.class).NPCEditor(database);
	}

	public void startTrainingAll() {
		getTrainer().startTraining(getModel().getSearcherSessions());
	}

	/**
	 * Quitting on close of the last document is switched off around close() so the application
	 * survives, then the previous setting is restored. If reopening fails, the closed original is
	 * returned.
	 */
	public NPCDocument reopen() {
		NPCDocument doc = this;
		URL url = getURL();
		FileType fileType = getFileType();
		boolean shouldQuitApp = Application.sharedInstance()
				.isClosingLastDocumentQuitsApplication();
		// make sure we do not quit the application when we close this
		Application.sharedInstance()
				.setClosingLastDocumentQuitsApplication(false);
		close();
		try {
			doc = (NPCDocument) Application.sharedInstance()
					.openDocumentWithContentsOfURL(
							url,
							fileType,
							Application.sharedInstance().newWindowState());
		} catch (IOException ex) {
			Application.logThrowable(ex);
		}
		Application.sharedInstance().setClosingLastDocumentQuitsApplication(
				shouldQuitApp);
		return doc;
	}

	public void noteAnswerUtterance(DialogSession inDialogSession,
			Utterance inUtterance) {
	}

	public void noteSelectedUtterance(DialogSession inDialogSession,
			Utterance inUtterance) {

	}

	/**
	 * When questions are recorded, a speaker that is not one of the local speakers is swapped for
	 * the default speaker while the copy is stored. The original speaker is put back afterwards,
	 * also when parsing fails, because that exception is caught before the restore.
	 */
	public void noteQuestionUtterance(DialogSession inDialogSession,
			Utterance inUtterance) {
		if (getModel().isRecordingQuestions()) {
			Speaker oldPerson = inUtterance.getSpeaker();
			if (!getModel().getSpeakers().contains(oldPerson)) {
				inUtterance.setSpeaker(getModel().getDefaultSpeaker());
			}
			try {
				getModel().getQuestions().addCopyIfNeeded(inUtterance);
			} catch (ParseException ex) {
				presentError(ex);
			}
			inUtterance.setSpeaker(oldPerson);
		}
		setTestQuestion(inUtterance);
	}

	/**
	 * Returns the first connected account that can send between the two addresses. If none is
	 * connected, it returns the last matching disconnected account, or null when nothing matches.
	 */
	private static Account findAccountToSendMessageFrom(Person inPerson,
			Message inMessage) {
		URI fromAddress = inMessage.getFromAddress();
		URI toAddress = inMessage.getToAddress();
		Account theAccount = null;
		for (Account a : inPerson.getNetworkIdentity().getAccounts()) {
			if (a.canSendFromAddress(fromAddress)
					&& a.canSendToAddress(toAddress)) {
				// we first try to find a connected account
				// but if we do not a disconnected one will do (in case
				// it plans to reconnect later and then it can send)
				if (!a.isDisconnected()) {
					return a;
				}
				theAccount = a;
			}
		}
		return theAccount;
	}

	/**
	 * With no matching account and a target scheme starting with "local", the reply is marked sent
	 * and logged with a null account instead of going over the network. A disconnected account is
	 * rejected, and a send failure is both presented and rethrown.
	 */
	public void fireReplyMessage(DialogSession inDialogSession, Message inMessage)
			throws IOException {
		Account account = findAccountToSendMessageFrom(
				inDialogSession.getSpeaker(), inMessage);
		if (account == null
				&& inMessage.getToAddress().getScheme()
						.startsWith("local")) {
			inMessage.messageWasSend();
			logMessage(null, inMessage);
			return;
		}
		if (account == null) {
			throw new IOException("Failed to find an account to send message "
					+ inMessage);
		}
		if (account.isDisconnected()) {
			throw new IOException("Account is not connected");
		}
		try {
			account.send(inMessage);
			logMessage(account, inMessage);
		} catch (IOException e) {
			presentError(e);
			throw e;
		}
	}

	public EditorModel getModel() {
		return mModel;
	}

	/**
	 * The model URI follows the document URL; a conversion failure is only logged.
	 */
	public void setURL(URL inURL) {
		super.setURL(inURL);
		if (getModel() != null) {
			try {
				getModel().setURI(getURL().toURI());
			} catch (Throwable t) {
				Application.logThrowable(t);
			}
		}
	}

	public LinkValueEstimator getEstimator() {
		return mEstimator;
	}

	public ClassifierTrainerController getTrainer() {
		return mTrainerController;
	}

	public final void writeToURL(URL inURL, final FileType docType)
			throws IOException {
		writeToURL(inURL,
				getModelWriterForDocumentType(fileTypeForURLAndFileType(inURL,
						docType)));
	}

	/**
	 * An explicit type wins, then the type derived from the URL, else null.
	 */
	private FileType fileTypeForURLAndFileType(URL inURL, FileType inDocType) {
		return inDocType != null ? inDocType : inURL != null ? Application
				.sharedInstance().fileTypeForURL(inURL) : null;
	}

	/**
	 * A null or non-model file type falls back to the plist format.
	 */
	protected ModelFileType.ModelWriter getModelWriterForDocumentType(
			FileType inDocType) {
		ModelFileType fileType = inDocType != null
				&& inDocType instanceof ModelFileType ? (ModelFileType) inDocType
				: new PlistModelFileType();
		return fileType.getWriter(null);
	}

	/**
	 * A null writer writes nothing. During the write the model URI points at the destination, so
	 * the writer sees the target location. The previous URI is restored in the finally block, even
	 * if writing fails.
	 */
	public void writeToURL(URL inURL, ModelFileType.ModelWriter inWriter)
			throws IOException {
		if (inWriter == null) {
			return;
		}

		OutputStream out;
		if (inURL.getProtocol().equals("file")) {
			try {
				out = new FileOutputStream(new File(inURL.toURI()));
			} catch (URISyntaxException ex) {
				throw Misc.makeIOException(ex);
			}
		} else {
			out = inURL.openConnection().getOutputStream();
		}

		URI oldURI = getModel().getURI();
		try {
			getModel().setURI(inURL.toURI());
		} catch (URISyntaxException ex) {
			throw Misc.makeIOException(ex);
		}

		try {
			out = new BufferedOutputStream(out);
			inWriter.writeModel(out, getModel());
			out.flush();
		} finally {
			getModel().setURI(oldURI);
			out.close();
		}
	}

	private void makeSurePersonDirectoryExists() throws IOException {
		if (!getPersonDirectory().exists()) {
			if (!getPersonDirectory().mkdirs()) {
				throw new IOException("Failed to create person directory "
						+ getPersonDirectory().getAbsolutePath());
			}
		}
	}

	protected String personFileNameForType(Person inPerson, FileType inDocType) {
		return inDocType.appendExtension(inPerson.getName());
	}

	/**
	 * The accounts are written to a temporary file in the same directory as the target and then
	 * renamed over it. A failed write therefore leaves the existing person file as it was.
	 */
	protected void writePersonToFile(Person inPerson, FileType inDocType)
			throws IOException {
		makeSurePersonDirectoryExists();

		File personFile = new File(getPersonDirectory(),
				personFileNameForType(inPerson, inDocType));

		File tmpFile = File.createTempFile(String.valueOf(System
				.currentTimeMillis()), "tmp", personFile.getParentFile());

		OutputStream out = new BufferedOutputStream(new FileOutputStream(
				tmpFile));
		try {
			getModelWriterForDocumentType(inDocType).writeAccounts(out,
					inPerson.getNetworkIdentity());
			out.flush();
		} finally {
			out.close();
		}

		atomicRenameTo(tmpFile, personFile);
	}

	/**
	 * Person files are written only on save and save-as, and only for speakers whose own context
	 * has changes. On a plain save the collection is rewritten only when the document context has
	 * changes. Other save operations always write it.
	 */
	protected void saveToURLOfTypeForSaveOperation(URL inURL,
			FileType inDocType, Document.SaveOperation inSaveOperation)
			throws IOException {

		if (inSaveOperation == Document.SaveOperation.kSave
				|| inSaveOperation == Document.SaveOperation.kSaveAs) {

			FileType personFileType = getApplication().getDefaultFileType();

			for (Person p : getModel().getSpeakers()) {

				if (p.getNetworkIdentity().getManagedObjectContext()
						.hasChanges()) {
					writePersonToFile(p, personFileType);
				}
			}
		}

		if (inSaveOperation != Document.SaveOperation.kSave
				|| getManagedObjectContext().hasChanges()) {
			super.saveToURLOfTypeForSaveOperation(inURL, inDocType,
					inSaveOperation);
		}
	}

	protected ModelFileType.ModelReader getModelReaderForDocumentType(
			FileType inDocType) {
		ModelFileType fileType = inDocType != null
				&& inDocType instanceof ModelFileType ? (ModelFileType) inDocType
				: new PlistModelFileType();
		return fileType.getReader(null);
	}

	public void readPersonFromURL(Person inPerson, URL inURL, FileType inDocType)
			throws IOException {
		InputStream inp = new BufferedInputStream(inURL.openStream());
		try {
			getModelReaderForDocumentType(inDocType).readAccounts(inp,
					inPerson.getNetworkIdentity());
		} finally {
			inp.close();
		}
	}

	/**
	 * The model URI is set to the source only while the model itself is read. Then each speaker's
	 * accounts are loaded from a person file: first from the person directory, otherwise from a
	 * file of the same name resolved against the collection's URL.
	 */
	public final void readFromURL(URL inURL, final FileType docType)
			throws IOException {

		URI oldURI = getModel().getURI();
		try {
			getModel().setURI(inURL.toURI());
		} catch (URISyntaxException ex) {
			throw Misc.makeIOException(ex);
		}
		try {
			readFromURL(inURL,
					getModelReaderForDocumentType(fileTypeForURLAndFileType(
							inURL, docType)), false);
		} finally {
			getModel().setURI(oldURI);
		}

		FileType personFileType = getApplication().getDefaultFileType();

		for (Person p : getModel().getSpeakers()) {

			// we try the person directory first
			String personFileName = personFileNameForType(p, personFileType);
			File personFile = new File(getPersonDirectory(), personFileName);
			if (personFile.exists()) {
				URL personFileURL = personFile.toURI().toURL();
				readPersonFromURL(p, personFileURL, personFileType);
				continue;
			}

			// the only alternative is the directory next to the collection
			URI personFileURI;
			URL personFileURL;
			try {
				// Building the URI from a bare path quotes characters such as spaces in the
				// person's name. Resolving it against a collection at file:/a/b/doc.x with the
				// name p.y gives file:/a/b/p.y.
				personFileURI = new URI(null, null, personFileName, null);
				personFileURI = inURL.toURI().resolve(personFileURI);
				personFileURL = personFileURI.toURL();
			} catch (Exception ex) {
				Application.logThrowable(ex);
				continue;
			}
			Application.getLogger().info(
					"Loading a person from " + personFileURI);
			// A missing local file is skipped silently. For other schemes existence can't be
			// checked, so the read is attempted and any failure is only logged.
			if (personFileURI.getScheme().equals("file")) {
				if (new File(personFileURI).exists()) {
					readPersonFromURL(p, personFileURL, personFileType);
				}
			} else {
				try {
					readPersonFromURL(p, personFileURL, personFileType);
				} catch (Exception ex) {
					Application.logThrowable(ex);
				}
			}
		}
	}

	/**
	 * When inDisableUndo is set, undo registration is off during the read and its earlier state is
	 * restored afterwards. The dialog manager stored in the model becomes the document's.
	 */
	public void readFromURL(URL inURL, ModelFileType.ModelReader inReader,
			boolean inDisableUndo) throws IOException {
		if (inReader == null) {
			return;
		}

		boolean undoRegistration = false;
		if (getUndoManager() != null) {
			undoRegistration = getUndoManager().isUndoRegistrationEnabled();
			if (inDisableUndo) {
				getUndoManager().setUndoRegistrationEnabled(false);
			}
		}

		try {
			inReader.readModel(inURL, getModel());
			setDialogManager(getModel().getDialogManager());
		} finally {
			if (getUndoManager() != null) {
				if (inDisableUndo) {
					getUndoManager().setUndoRegistrationEnabled(
							undoRegistration);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Teardown order: stop listening to the model, log out every account, shut down the
		// estimator and trainer, close the logger, then drop the model. After this getModel()
		// returns null.
		getModel().removePropertyChangeListener(
				"loggingConversations", mLogMessagesListener);

		for (Person o : getModel().getSpeakers()) {
			for (Account a : o.getNetworkIdentity().getAccounts()) {
				try {
					a.logout(o);
				} catch (IOException ex) {
					presentError(ex);
				}
			}
		}

		mEstimator.shutdown();
		mEstimator = null;

		mTrainerController.shutdown();
		mTrainerController = null;

		getLogger().close();

		mModel = null;

		super.close();
		System.gc();
	}

	/**
	 * Never returns null; a missing question reads as an empty utterance.
	 */
	public Utterance getTestQuestion() {
		if (mTestQuestion == null) {
			return new DefaultUtterance("");
		}
		return mTestQuestion;
	}

	public void setTestQuestion(Utterance inTestQuestion) {
		try {
			// the change is only fired when the tokenized texts differ;
			// a missing question is represented by null text
			String oldTokenizedText = (mTestQuestion == null ? null : getModel()
					.getQuestions().tokenizeUtterance(mTestQuestion));
			String newTokenizedText = (inTestQuestion == null ? null
					: getModel().getQuestions()
							.tokenizeUtterance(inTestQuestion));

			// The field is always updated, even when no event is fired.
			Utterance oldValue = mTestQuestion;
			mTestQuestion = inTestQuestion;
			if (!Misc.equals(oldTokenizedText, newTokenizedText)) {
				firePropertyChange(kPropertyTestQuestion, oldValue,
						mTestQuestion);
			}
		} catch (ParseException ex) {
			presentError(ex);
		}
	}

	public SearcherSession getEstimationSearcherSession() {
		return mEstimationSearcherSession;
	}

	/**
	 * The derived sender and addressee changes are fired too, since both come from the session.
	 */
	public void setEstimationSearcherSession(
			SearcherSession inEstimationSearcherSession) {
		if (Misc.equals(mEstimationSearcherSession,
				inEstimationSearcherSession)) {
			return;
		}
		SearcherSession oldValue = mEstimationSearcherSession;
		Person oldSender = getEstimationSender();
		Person oldAddressee = getEstimationAddressee();

		mEstimationSearcherSession = inEstimationSearcherSession;

		firePropertyChange(kPropertyEstimationSearcherSession, oldValue,
				inEstimationSearcherSession);
		firePropertyChange(kPropertyEstimationSender, oldSender,
				getEstimationSender());
		firePropertyChange(kPropertyEstimationAddressee, oldAddressee,
				getEstimationAddressee());
	}

	public Person getEstimationSender() {
		return getEstimationSearcherSession() == null ? null
				: getEstimationSearcherSession().getSender();
	}

	public Person getEstimationAddressee() {
		return getEstimationSearcherSession() == null ? null
				: getEstimationSearcherSession().getAddressee();
	}

	/**
	 * Chooses the first session with this sender and the current addressee. Without a match the
	 * selection stays unchanged.
	 */
	public void setEstimationSender(Person inPerson) {
		for (SearcherSession ss : getModel().getSearcherSessions()) {
			if (ss.getSender().equals(inPerson)

			&& ss.getAddressee().equals(getEstimationAddressee())) {
				setEstimationSearcherSession(ss);
				break;
			}
		}
	}

	/**
	 * Chooses the first session with the current sender and this addressee. Without a match the
	 * selection stays unchanged.
	 */
	public void setEstimationAddressee(Person inPerson) {
		for (SearcherSession ss : getModel().getSearcherSessions()) {
			if (ss.getSender().equals(getEstimationSender())
					&& ss.getAddressee().equals(inPerson)) {
				setEstimationSearcherSession(ss);
				break;
			}
		}
	}

	public DialogSession getChatDialogSession() {
		return mChatDialogSession;
	}

	/**
	 * Listeners are notified before the dialog manager receives the new chat session.
	 */
	public void setChatDialogSession(DialogSession inChatDialogSession) {
		if (Misc.equals(mChatDialogSession, inChatDialogSession)) {
			return;
		}
		DialogSession oldValue = mChatDialogSession;
		mChatDialogSession = inChatDialogSession;
		firePropertyChange(kPropertyChatDialogSession, oldValue,
				mChatDialogSession);
		if (getDialogManager() != null) {
			getDialogManager().setChatDialogSession(mChatDialogSession);
		}
	}

	private static ScriptEngineManager sScriptEngineManager = null;

	private static ScriptEngineManager getScriptEngineManager() {
		if (sScriptEngineManager == null) {
			sScriptEngineManager = new ScriptEngineManager();
		}
		return sScriptEngineManager;
	}

	private static ScriptEngineFactory sScriptEngineFactory = null;
	private static final String kDefaultScriptEngineName = "Groovy";
	private static final String kScriptEntryPoint = "document";

	/**
	 * Picks the first factory whose names include "Groovy". While none is found the result is null
	 * and the search is repeated on each call.
	 */
	private static ScriptEngineFactory getScriptEngineFactory() {
		if (sScriptEngineFactory == null) {
			for (ScriptEngineFactory f : getScriptEngineManager()
					.getEngineFactories()) {
				if (f.getNames().contains(kDefaultScriptEngineName)) {
					sScriptEngineFactory = f;
					break;
				}
			}
		}
		return sScriptEngineFactory;
	}

	private ScriptEngine mScriptEngine;

	private ScriptEngine getScriptEngine() {
		if (mScriptEngine == null) {
			ScriptEngineFactory factory = getScriptEngineFactory();
			if (factory != null) {
				mScriptEngine = factory.getScriptEngine();
			}
		}
		return mScriptEngine;
	}

	/**
	 * A missing engine only logs a warning. Script errors are logged and never propagated to the
	 * caller.
	 */
	private void executeScript(String inScript, Map<String, Object> inBindings) {
		try {
			ScriptEngine scriptEngine = getScriptEngine();
			if (scriptEngine == null) {
				Application.getLogger().warning(
						"Cannot execute script: "
								+ "Cannot find a script engine.");
			} else {
				scriptEngine.eval(inScript, new SimpleBindings(inBindings));
			}
		} catch (Throwable t) {
			Application.logThrowable(t);
		}
	}

	/**
	 * Utterances of a removed speaker, in both questions and answers, are reassigned to the
	 * default speaker. Matching is by identity.
	 */
	private class SpeakersListener extends
			ListObserver.AbstractIndexedValueChangeListener<EditorModel, Person> {

		@Override
		public void elementsAdded(EditorModel inSource,
				Collection<Person> inNewValues) {
		}

		@Override
		public void elementsRemoved(EditorModel inSource,
				Collection<Person> inOldValues) {
			for (Person p : inOldValues) {
				replaceSpeaker(getModel().getQuestions(), p);
				replaceSpeaker(getModel().getAnswers(), p);
			}
		}

		private void replaceSpeaker(EditorUtteranceList inList, Person p) {
			for (EditorUtterance eu : inList.getUtterances()) {
				if (p == eu.getSpeaker()) {
					// we will replace the old with the default speaker
					eu.setSpeaker(getModel().getDefaultSpeaker());
				}
			}
		}
	};

	/**
	 * A broadcasting account's default person is added to the remote speakers unless that same
	 * object, or one with the same default address, is already there. Every added account gets
	 * this document as listener and logs in if it connects on startup.
	 */
	private class AccountsListener extends
			ListObserver.AbstractIndexedValueChangeListener<Person, Account> {

		@Override
		public void elementsAdded(Person inSource,
				Collection<Account> inNewValues) {
			for (Account account : inNewValues) {
				if (account.isBroadcasting()) {
					// we make a proxy if we do not have one already
					Person defp = account.getDefaultPerson();
					boolean found = false;
					for (Person p : getModel().getRemoteSpeakers()) {
						if (p == defp
								|| p.getDefaultAddress().equals(
										defp.getDefaultAddress())) {
							found = true;
							break;
						}
					}
					if (!found) {
						getModel().getRemoteSpeakers().add(defp);
					}
				}
				account.addAccountListener(NPCDocument.this);
				if (account.isConnectOnStartup()) {
					try {
						account.login(inSource);
					} catch (IOException ex) {
						presentError(ex);
					}
				}
			}
		}

		@Override
		public void elementsRemoved(Person inSource,
				Collection<Account> inOldValues) {
			// Each removed account is logged out before it stops reporting to this document.
			for (Account account : inOldValues) {
				try {
					account.logout(inSource);
				} catch (IOException ex) {
					presentError(ex);
				}
				account.removeAccountListener(NPCDocument.this);
			}
		}
	};

	/**
	 * Keeps the estimation session pointing at a session in the model. The first one is chosen
	 * when none is selected or when the selected one disappears, and null is used when the list is
	 * empty.
	 */
	private class EstimatorSearchSessionListener
			implements
			ListObserver.IndexedValueChangeListener<EditorModel, SearcherSession> {

		@Override
		public void elementsAdded(
				EditorModel inSource,
				Property<EditorModel, List<SearcherSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<SearcherSession> inNewValues) {
			if (getEstimationSearcherSession() == null
					&& inSource.getSearcherSessions().size() > 0) {
				setEstimationSearcherSession(inSource.getSearcherSessions()
						.get(0));
			}
		}

		@Override
		public void elementsRemoved(
				EditorModel inSource,
				Property<EditorModel, List<SearcherSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<SearcherSession> inOldValues) {
			if (inOldValues.contains(getEstimationSearcherSession())) {
				if (inSource.getSearcherSessions().size() > 0) {
					setEstimationSearcherSession(inSource.getSearcherSessions()
							.get(0));
				} else {
					setEstimationSearcherSession(null);
				}
			}
		}

		@Override
		public void elementsReplaced(
				EditorModel inSource,
				Property<EditorModel, List<SearcherSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<SearcherSession> inOldValues,
				List<SearcherSession> inNewValues) {
			SearcherSession ss = getEstimationSearcherSession();
			if (inOldValues.contains(ss) && !inNewValues.contains(ss)) {
				if (inSource.getSearcherSessions().size() > 0) {
					setEstimationSearcherSession(inSource.getSearcherSessions()
							.get(0));
				} else {
					setEstimationSearcherSession(null);
				}
			}
		}

		@Override
		public void valueChanged(
				EditorModel inSource,
				Property<EditorModel, List<SearcherSession>> inEditorModelListProperty,
				List<SearcherSession> inOldValue,
				List<SearcherSession> inNewValue) {
			// Replacing the whole list is handled as removal of every old element.
			elementsRemoved(inSource, inEditorModelListProperty, null,
					inOldValue);
		}

	};

	/**
	 * Same policy as EstimatorSearchSessionListener, applied to the dialog manager's sessions and
	 * the chat session.
	 */
	private class ChatDialogSessionListener
			implements
			ListObserver.IndexedValueChangeListener<NPCDocument, DialogSession> {

		@Override
		public void elementsAdded(
				NPCDocument inSource,
				Property<NPCDocument, List<DialogSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<DialogSession> inNewValues) {
			if (getChatDialogSession() == null
					&& inSource.getDialogManager().getSessions().size() > 0) {
				setChatDialogSession(inSource.getDialogManager().getSessions()
						.get(0));
			}
		}

		@Override
		public void elementsRemoved(
				NPCDocument inSource,
				Property<NPCDocument, List<DialogSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<DialogSession> inOldValues) {
			if (inOldValues.contains(getChatDialogSession())) {
				if (inSource.getDialogManager().getSessions().size() > 0) {
					setChatDialogSession(inSource.getDialogManager()
							.getSessions().get(0));
				} else {
					setChatDialogSession(null);
				}
			}
		}

		@Override
		public void elementsReplaced(
				NPCDocument inSource,
				Property<NPCDocument, List<DialogSession>> inEditorModelListProperty,
				IndexSet inIndicies, List<DialogSession> inOldValues,
				List<DialogSession> inNewValues) {
			DialogSession ds = getChatDialogSession();
			if (inOldValues.contains(ds) && !inNewValues.contains(ds)) {
				if (inSource.getDialogManager().getSessions().size() > 0) {
					setChatDialogSession(inSource.getDialogManager()
							.getSessions().get(0));
				} else {
					setChatDialogSession(null);
				}
			}
		}

		@Override
		public void valueChanged(
				NPCDocument inSource,
				Property<NPCDocument, List<DialogSession>> inEditorModelListProperty,
				List<DialogSession> inOldValue, List<DialogSession> inNewValue) {
			elementsRemoved(inSource, inEditorModelListProperty, null,
					inOldValue);
		}
	};

}
