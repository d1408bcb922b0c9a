/*
 * Extends the base NPC document into the editor's document: it builds the editor's menus, shares
 * one undo manager, and keeps the answer target list up to date. The constructor binds observers
 * to the model's speakers, remote speakers and their accounts, so any change calls
 * updateMessagePathList. That method rebuilds the Accounts and Answer Target menus and picks the
 * current MessagePath, which setMessagePath publishes as a property. The Server menu's send action
 * and sendAnswer use that path to answer through a dialog session. Dialog callbacks from the base
 * document are forwarded to the Editor window on the Swing event thread.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.BindableAction;
import com.leuski.af.FileType;
import com.leuski.af.ObservableUndoManager;
import com.leuski.af.bb.ListObserver;
import com.leuski.util.IndexSet;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.io.ModelFileType;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.ReplyUtterance;
import edu.bellalia.ict.npc.server.NPCDocument;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;

public class EditorDocument extends NPCDocument {

    /**
     * Serves as the name of the property change fired by setMessagePath and as the client property
     * key that ties each Answer Target radio item to its path; SendAnswerAction reuses the same
     * string.
     */
    public static final String kPropertyMessagePath = "messagePath";
    /**
     * The current answer target; null when updateMessagePathList found no path, otherwise one of
     * the paths it built.
     */
    private MessagePath mMessagePath;

    /**
     * Menus are created lazily by their getters and then kept; the Answer Target and Accounts
     * menus are emptied and refilled by every updateMessagePathList call.
     */
    private JMenu mDatabaseMenu = null;
    private JMenu mServerMenu = null;
    private JMenu mViewMenu = null;
    private JMenu mAnswerTargetMenu;
    private JMenu mAccountsMenu;

    /**
     * Order matters here: the undo manager is created on the managed object context first, so the
     * document can then take that same instance as its own.
     */
    public EditorDocument() {
        // create undo manager and associate it
        // with the managed object context
        getManagedObjectContext().setUndoManager(
                new ObservableUndoManager()
        );
        // use the same undo manager
        setUndoManager(getManagedObjectContext().getUndoManager());

        getModel().getDefaultSpeaker().setLastName(
        Application.sharedInstance()
                .getResourceBundle().getString("Person_Anybody"));

        // Called after the default speaker's name is set, so the document starts out unchanged
        // despite that edit.
        clearDocumentChangedStatus();

        // Rebuilds the message path list whenever something it depends on changes: the speaker
        // list, the remote speaker list (below), a speaker's name, a speaker's account list, or an
        // account's state or description. Names and descriptions appear in menu labels, and state
        // decides which accounts yield paths.
        ListObserver.createObserver(
                BeanProperty.create("speakers"),
                new AccountListObserver<>())
                .addValueObserver(BeanProperty.create("name"), new AccountStateObserver())
                .addValueObserver(
                        ListObserver.createObserver(
                                BeanProperty.create(BeanProperty.create("networkIdentity"), "accounts")
                                , new AccountListObserver<>())
                                        .addValueObserver(BeanProperty.create("state"),
                                                new AccountStateObserver())
                                        .addValueObserver(BeanProperty.create("description"),
                                                new AccountStateObserver()))
                                        .bind(getModel());
        // Remote speakers get no nested observers, so only additions, removals or replacements in
        // that list, or a new list, trigger a rebuild.
        ListObserver.createObserver(BeanProperty.create("remoteSpeakers"),
                new AccountListObserver<>()).bind(getModel());

        // Keeps each speaker's network identity context on the document's undo manager as speakers
        // come and go.
        ListObserver.createObserver(BeanProperty.create("speakers"),
                new EditorDocument.SpeakersListener()).bind(getModel());

    }

    /**
     * Orders menu actions by their NAME text, ignoring case; import and export actions set this
     * name in their constructors, so e.g. "alpha ..." sorts before "Beta ...".
     */
    private static final Comparator<Action> ACTION_COMPARATOR = new Comparator<Action>() {
        @Override
        public int compare(Action o1, Action o2) {
            return ((String) o1.getValue(Action.NAME)).compareToIgnoreCase((String) o2.getValue(Action.NAME));
        }
    };

    /**
     * Builds an Import and an Export submenu from the application's model file types, then a
     * separator. A type whose role is VIEWER appears under Import only; an EDITOR type appears
     * under both; other roles and non-model types are skipped.
     */
    protected void addFileMenuActions(JMenu ioFileMenu) {
        FileType[] fileTypes = Application.sharedInstance().getFileTypes();
        {
            JMenu importMenu = new JMenu(Application.sharedInstance().
                    getResourceBundle().getString("importItem"));
            List<Action> actions = new ArrayList<Action>();
            for (FileType fileType : fileTypes) {
                if (fileType instanceof ModelFileType &&
                    (fileType.getRole() == FileType.Role.VIEWER ||
                     fileType.getRole() == FileType.Role.EDITOR) ) {
                    actions.add(new ImportAction((ModelFileType) fileType));
                }
            }
            Collections.sort(actions, ACTION_COMPARATOR);
            for (Action a : actions) {
                importMenu.add(a);
            }
            ioFileMenu.add(importMenu);
        }
        {
            JMenu exportMenu = new JMenu(Application.sharedInstance().
                    getResourceBundle().getString("exportItem"));
            List<Action> actions = new ArrayList<Action>();
            for (FileType fileType : fileTypes) {
                if (fileType instanceof ModelFileType &&
                    fileType.getRole() == FileType.Role.EDITOR) {
                    actions.add(new ExportAction((ModelFileType) fileType));
                }
            }
            Collections.sort(actions, ACTION_COMPARATOR);
            for (Action a : actions) {
                exportMenu.add(a);
            }
            ioFileMenu.add(exportMenu);
        }
        ioFileMenu.addSeparator();
    }

    /**
     * Gets the editor.
     *
     * @return the editor
     */
    public Editor getEditor() {
        // Casts the window created by makeWindow; null until that window exists.
        return (Editor) getWindow();
    }

    @Override
    public void close() {
        // Window settings are saved while the editor is still reachable, before the base close
        // runs; the null check covers a document closed before its window was made.
        if (getEditor() != null) {
            getEditor().saveWindowSettings();
        }
        super.close();
    }

    /**
     * Fixes the left-to-right order of the menu bar: File, Edit, Database, Server, View, Window,
     * Help.
     */
    public void addStandardMenus(JMenuBar mainMenuBar) {
        mainMenuBar.add(getStandardFileMenu());
        mainMenuBar.add(getStandardEditMenu());
        mainMenuBar.add(getDatabaseMenu());
        mainMenuBar.add(getServerMenu());
        mainMenuBar.add(getViewMenu());
        mainMenuBar.add(getStandardWindowMenu());
        mainMenuBar.add(getStandardHelpMenu());
    }

    /**
     * Built once on first call; every item comes from getEditor(), so this must not be called
     * before the Editor window exists.
     */
    public JMenu getDatabaseMenu() {
        if (mDatabaseMenu == null) {
            mDatabaseMenu = new JMenu(getApplication().
                    getResourceBundle().getString("menu_Database"));

            mDatabaseMenu.add(getEditor().getLinkValueActionMenu());

            mDatabaseMenu.add(getEditor().getMergeQuestionLinkValuesAction());
            mDatabaseMenu.add(getEditor().getMergeAnswerLinkValuesAction());
            mDatabaseMenu.add(getEditor().getResolveDuplicateQuestionsAction());

            // test cases
            mDatabaseMenu.addSeparator();
            {
                JMenu testSetMenu = new JMenu(getApplication().
                        getResourceBundle().getString("menu_TestSet"));

                testSetMenu.add(getEditor().getNewTestSetAction());
                testSetMenu.addSeparator();
                testSetMenu.add(getEditor().getLoadTestSetAction());
                testSetMenu.add(getEditor().getSaveTestSetAction());
                testSetMenu.add(getEditor().getClearTestSetAction());

                mDatabaseMenu.add(testSetMenu);
            }
            mDatabaseMenu.add(getEditor().getAssignQuestionIDsAction());

            // scoring
            mDatabaseMenu.addSeparator();
            mDatabaseMenu.add(getEditor().getUpdateScoresAction());
            mDatabaseMenu.add(new JCheckBoxMenuItem(getEditor().getKeepUpdatingScoresAction()));
            mDatabaseMenu.add(new JCheckBoxMenuItem(
                    getEditor().getIncludeTestQuestionsInScoresUpdatingAction()
            ));

            mDatabaseMenu.addSeparator();
            {
                // The compile item is a bindable action named "compilerScript" with the 'B' key,
                // added as the last Database entry after its own separator.
                Action checkScript = Application.makeResourceAction(
                        "action_CompileScript", 'B',
                        new BindableAction("compilerScript")
                );
                mDatabaseMenu.add(checkScript);
            }
        }

        return mDatabaseMenu;
    }

    /**
     * Contains the same Answer Target and Accounts submenu instances that updateMessagePathList
     * refills, so those changes show here without rebuilding this menu.
     */
    public JMenu getServerMenu() {
        if (mServerMenu == null) {
            mServerMenu = new JMenu(getApplication().getResourceBundle().getString("menu_Server"));

            // The action name matches SendAnswerAction.kSendAnswerAction.
            mServerMenu.add(Application.makeResourceAction(
                    "action_SendAnswer", 'M',
                    new BindableAction(SendAnswerAction.kSendAnswerAction)
            ));
            mServerMenu.add(getAnswerTargetMenu());

            mServerMenu.addSeparator();

            mServerMenu.add(getAccountsMenu());

            mServerMenu.addSeparator();

            mServerMenu.add(new JCheckBoxMenuItem(getEditor().getLogConversationsAction()));
            mServerMenu.add(new JCheckBoxMenuItem(getEditor().getRecordQuestionsAction()));
            mServerMenu.add(new JCheckBoxMenuItem(getEditor().getSendBestResponseAutomaticallyAction()));
        }
        return mServerMenu;
    }

    public JMenu getViewMenu() {
        if (mViewMenu == null) {
            mViewMenu = new JMenu(getApplication().getResourceBundle().getString("menu_View"));

            mViewMenu.add(getEditor().getNormalZoomAction());
            mViewMenu.add(getEditor().getZoomInAction());
            mViewMenu.add(getEditor().getZoomOutAction());

            mViewMenu.addSeparator();
            mViewMenu.add(new JCheckBoxMenuItem(getEditor().getShowLinksAction()));
        }
        return mViewMenu;
    }

    /**
     * Created empty; only updateMessagePathList adds its radio items.
     */
    public JMenu getAnswerTargetMenu() {
        if (mAnswerTargetMenu == null) {
            mAnswerTargetMenu = new JMenu(getApplication().getResourceBundle().getString("menu_AnswerTarget"));
        }
        return mAnswerTargetMenu;
    }

    /**
     * Created empty; only updateMessagePathList adds its account check boxes.
     */
    public JMenu getAccountsMenu() {
        if (mAccountsMenu == null) {
            mAccountsMenu = new JMenu(getApplication().getResourceBundle().getString("menu_Account"));
        }
        return mAccountsMenu;
    }

    /**
     * Produces the Editor that getEditor casts getWindow() to.
     */
    protected JFrame makeWindow() {
        return new Editor(this);
    }

    public void makeWindowControllers() {
        superMakeWindowControllers();
        // the accounts and message paths the document already has fill the Server menu
        updateMessagePathList();
        // the chat dialog session, and with it the script compilation, is there from the start
        getChatDialogSession();
    }

    /**
     * The base class records the answer first; the editor update is queued with invokeLater, so it
     * runs on the Swing event thread whatever thread called. The reporting session also becomes
     * the chat session.
     */
    @Override
    public void noteAnswerUtterance(final DialogSession inDialogSession, final Utterance inUtterance) {
        super.noteAnswerUtterance(inDialogSession, inUtterance);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setChatDialogSession(inDialogSession);
                getEditor().displayAnswerUtterance(inUtterance);
            }
        });
    }

    /**
     * Unlike the answer and question notes, this one does not change the chat dialog session.
     */
    @Override
    public void noteSelectedUtterance(final DialogSession inDialogSession, final Utterance inUtterance) {
        super.noteSelectedUtterance(inDialogSession, inUtterance);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getEditor().displaySelectedUtterance(inUtterance);
            }
        });
    }

    /**
     * Same pattern as noteAnswerUtterance: base handling first, then on the event thread the
     * session becomes the chat session and the editor shows the question.
     */
    @Override
    public void noteQuestionUtterance(final DialogSession inDialogSession, final Utterance inUtterance) {
        super.noteQuestionUtterance(inDialogSession, inUtterance);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setChatDialogSession(inDialogSession);
                getEditor().displayQuestionUtterance(inUtterance);
            }
        });
    }

    /**
     * Returns null when there is no editor or no chat panel yet; otherwise looks up a session,
     * passing the panel's addressee first and its sender second, with true as the third argument.
     */
    public DialogSession makeChatDialogSession() {
        DialogSession newDS = null;
        if (getEditor() == null) {
            return newDS;
        }

        ChatPanel panel = getEditor().getChatPanel();
        if (panel == null) {
            return newDS;
        }

        newDS = findDialogSession(panel.getChatAddressee(), panel.getChatSender(), true);

        return newDS;
    }

    /**
     * Lazily fills the base class's chat session; if makeChatDialogSession returns null because no
     * editor exists yet, the field stays null and a later call tries again.
     */
    @Override
    public DialogSession getChatDialogSession() {
        DialogSession session = super.getChatDialogSession();
        if (session == null) {
            session = makeChatDialogSession();
            setChatDialogSession(session);
        }
        return session;
    }

    public MessagePath getMessagePath() {
        return mMessagePath;
    }

    /**
     * Does nothing when the path is unchanged; otherwise fires kPropertyMessagePath and then
     * reselects the radio item whose client property equals the new path.
     */
    public void setMessagePath(MessagePath inMessagePath) {
        if (Misc.equals(mMessagePath, inMessagePath)) {
            return;
        }
        MessagePath oldValue = mMessagePath;
        mMessagePath = inMessagePath;
        firePropertyChange(kPropertyMessagePath, oldValue, inMessagePath);

        // manage the menu
        for (Component c : getAnswerTargetMenu().getMenuComponents()) {
            if (c instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) c;
                MessagePath mp = (MessagePath) item.getClientProperty(kPropertyMessagePath);
                item.setSelected(mMessagePath.equals(mp));
            }
        }
    }

    /**
     * Sends inAnswer as the reply to inQuestion along inMessagePath; a null path or answer returns
     * without doing anything, and a null question gives a message with null text.
     */
    public void sendAnswer(Utterance inQuestion, EditorUtterance inAnswer, MessagePath inMessagePath) {
        if (inMessagePath == null || inAnswer == null) {
            return;
        }
        try {
            Message.Text initialMessage = new Message.Text();

            initialMessage.setText(inQuestion == null ? null : inQuestion.getText());

            // The incoming message is modelled as coming from the remote addressee's address to
            // the NPC account's sender address, with replies going back to the addressee.
            initialMessage.setFromAddress(inMessagePath.getAddresseeAddress());
            initialMessage.setToAddress(inMessagePath.getSenderAddress());
            initialMessage.setReplyToAddress(initialMessage.getFromAddress());

            ReplyUtterance[] replyUtterances =
                    new ReplyUtterance[] { new ReplyUtterance(ReplyUtterance.Role.ANSWER, inAnswer) };

            // Unlike the chat panel lookup, this one passes the path's sender first and its
            // addressee second; nothing is sent if no session comes back.
            DialogSession theDialog = findDialogSession(
                    inMessagePath.getSender(), inMessagePath.getAddressee(), true);
            if (theDialog != null) {
                theDialog.handleResponse(initialMessage, replyUtterances);
            }
        } catch (Exception e) {
            presentError(e);
        }
    }

    /**
     * Reads one or more selected files, or directories, of a single model file type into this
     * document.
     */
    private class ImportAction extends AbstractAction {
        private ModelFileType mFileType;

        private ImportAction(ModelFileType inFileType) {
            super(inFileType.getDescription() + " ...");
            mFileType = inFileType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser
                    = Application.sharedInstance().makeOpenFileDialog(new FileType[] { mFileType });
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            int returnVal = chooser.showOpenDialog(getWindow());
            if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The raw selection is expanded through FileType using the filter active in the
            // chooser, giving the list of files to read.
            File[] files = FileType.expandFileChooserSelectedFiles(
                    chooser.getSelectedFiles(), chooser.getFileFilter());

            // One reader serves every file; the first IOException shows an error and skips the
            // files after it.
            ModelFileType.ModelReader reader = mFileType.getReader(getWindow());
            try {
                for (File f : files) {
                    readFromURL(f.toURI().toURL(), reader, false);
                }
            } catch (IOException ex) {
                presentError(ex);
            }
        }
    }

    /**
     * Writes the whole document to one chosen file through the file type's writer.
     */
    private class ExportAction extends AbstractAction {
        private ModelFileType mFileType;

        private ExportAction(ModelFileType inFileType) {
            super(inFileType.getDescription() + " ...");
            mFileType = inFileType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = makeSaveFileDialog(new FileType[] { mFileType });

            int returnVal = chooser.showSaveDialog(getWindow());
            if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) {
                return;
            }
            try {
                writeToURL(chooser.getSelectedFile().toURI().toURL(),
                        mFileType.getWriter(getWindow())
                );
            } catch (IOException ex) {
                presentError(ex);
            }
        }
    }

    /**
     * Added speakers' network identity contexts get the document's undo manager, so their edits
     * join the document's undo history; removed speakers' contexts get null and stop recording
     * there.
     */
    private class SpeakersListener extends ListObserver.AbstractIndexedValueChangeListener<EditorModel, Person> {
        @Override
        public void elementsAdded(EditorModel inSource, Collection<Person> inNewValues) {
            for (Person p : inNewValues) {
                p.getNetworkIdentity().getManagedObjectContext().setUndoManager(getUndoManager());
            }
        }

        @Override
        public void elementsRemoved(EditorModel inSource, Collection<Person> inOldValues) {

            for (Person p : inOldValues) {
                p.getNetworkIdentity().getManagedObjectContext().setUndoManager(null);
            }
        }
    }

    /**
     * Any list event, including a whole new list, triggers a full rebuild of the message paths.
     */
    private class AccountListObserver<S, V> implements ListObserver.IndexedValueChangeListener<S, V> {
        public void elementsAdded(S inSource, Property<S, List<V>> inSListProperty, IndexSet inIndicies, List<V> inNewValues) {
            updateMessagePathList();
        }

        public void elementsRemoved(S inSource, Property<S, List<V>> inSListProperty, IndexSet inIndicies, List<V> inOldValues) {
            updateMessagePathList();
        }

        public void elementsReplaced(S inSource, Property<S, List<V>> inSListProperty, IndexSet inIndicies, List<V> inOldValues, List<V> inNewValues) {
            updateMessagePathList();
        }

        public void valueChanged(S inSource, Property<S, List<V>> inSListProperty, List<V> inOldValue, List<V> inNewValue) {
            updateMessagePathList();
        }
    }

    /**
     * Used for speaker names and for account state and description, all of which change menu
     * labels or which accounts yield paths.
     */
    private class AccountStateObserver<S, V> implements ListObserver.ValueChangeListener<S, V> {
        public void valueChanged(S inSource, Property<S, V> inSListProperty, V inOldValue, V inNewValue) {
            updateMessagePathList();
        }
    }

    /**
     * An answer route: an NPC speaker with one of its accounts and that account's default address
     * as sender, and a local or remote person with one of their addresses as addressee. Instances
     * come only from updateMessagePathList.
     */
    public static class MessagePath {

        private Account mAccount;

        private Person mSender;
        private URI mSenderAddress;

        private Person mAddressee;
        private URI mAddresseeAddress;

        /**
         * Parameters come addressee first, then sender.
         */
        private MessagePath(

                Account inAccount,

                Person inAddressee,
                URI inAddresseeAddress,

                Person inSender,
                URI inSenderAddress

        ) {
            mAccount = inAccount;

            mAddressee = inAddressee;
            mAddresseeAddress = inAddresseeAddress;

            mSender = inSender;
            mSenderAddress = inSenderAddress;

        }


        public Account getAccount() {
            return mAccount;
        }

        public Person getAddressee() {
            return mAddressee;
        }

        public URI getAddresseeAddress() {
            return mAddresseeAddress;
        }

        public Person getSender() {
            return mSender;
        }

        public URI getSenderAddress() {
            return mSenderAddress;
        }

        /**
         * Compares all five fields; updateMessagePathList builds new instances on every rebuild
         * and relies on this to find the previous selection again.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessagePath that = (MessagePath) o;
            return
                    Misc.equals(mAccount, that.mAccount) &&
                    Misc.equals(mAddressee, that.mAddressee) &&
                    Misc.equals(mAddresseeAddress, that.mAddresseeAddress) &&
                    Misc.equals(mSender, that.mSender) &&
                    Misc.equals(mSenderAddress, that.mSenderAddress);
        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + (mSender != null ? mSender.hashCode() : 0);
            result = 31 * result + (mSenderAddress != null ? mSenderAddress.hashCode() : 0);
            result = 31 * result + (mAddressee != null ? mAddressee.hashCode() : 0);
            result = 31 * result + (mAddresseeAddress != null ? mAddresseeAddress.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return (getAddressee() != null ? "TO: " + getAddressee().getName() + " " : "") +
                    "FROM: " + getSender().getName() + " VIA: " + getAccount().getDescription();
        }
    }

    /**
     * Rebuilds both menus from scratch. Each account of each speaker gets an Accounts check box,
     * even when disconnected, but only connected accounts yield paths. A path exists for every
     * address of another speaker, or of any remote speaker, that the account accepts. Example:
     * speaker A has one connected account accepting address x; speaker B has addresses x and y,
     * and y is not accepted; this yields one path, from A to B at x.
     */
    private void updateMessagePathList() {
        List<MessagePath> messagePaths = new ArrayList<MessagePath>();
        getAccountsMenu().removeAll();

        for (Person npcPerson : getModel().getSpeakers()) {
            for (Account npcAccount : npcPerson.getNetworkIdentity().getAccounts()) {
                getAccountsMenu().add(new JCheckBoxMenuItem(
                        new ToggleAccountAction(npcPerson, npcAccount)));
                if (npcAccount.isDisconnected()) {
                    continue;
                }
                for (Person remotePerson : getModel().getSpeakers()) {
                    // A speaker never messages itself; the check is by identity, not equals.
                    if (npcPerson == remotePerson)
                        continue;
                    for (URI remoteAddress : remotePerson.getAllAddresses()) {
                        if (npcAccount.isAcceptableAddress(remoteAddress)) {
                            messagePaths.add(new MessagePath(
                                npcAccount, remotePerson, remoteAddress,
                                npcPerson, npcAccount.getDefaultAddress()
                            ));
                        }
                    }
                }
                for (Person remotePerson : getModel().getRemoteSpeakers()) {
                    for (URI remoteAddress : remotePerson.getAllAddresses()) {
                        if (npcAccount.isAcceptableAddress(remoteAddress)) {
                            messagePaths.add(new MessagePath(
                                npcAccount, remotePerson, remoteAddress,
                                npcPerson, npcAccount.getDefaultAddress()
                            ));
                        }
                    }
                }
            }
        }
        // Keeps the previous selection when an equal path still exists, otherwise takes the first
        // path, otherwise null.
        MessagePath selection = null;
        int idx = messagePaths.indexOf(getMessagePath());
        if (idx >= 0)
            selection = messagePaths.get(idx);
        else if (!messagePaths.isEmpty())
            selection = messagePaths.get(0);
        getAnswerTargetMenu().removeAll();
        for (MessagePath mp : messagePaths) {
            // Each item carries its path as a client property; the listener reads it back from the
            // event source when the item is chosen.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(mp.toString(), mp == selection);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setMessagePath((MessagePath) ((JRadioButtonMenuItem) e.getSource()).getClientProperty(kPropertyMessagePath));
                }
            });
            item.putClientProperty(kPropertyMessagePath, mp);
            getAnswerTargetMenu().add(item);
        }
        // Empty menus are disabled, not hidden.
        getAnswerTargetMenu().setEnabled(!messagePaths.isEmpty());
        // Runs after the radio items exist, so setMessagePath's menu loop can select the right
        // one.
        setMessagePath(selection);
        getAccountsMenu().setEnabled(getAccountsMenu().getMenuComponentCount() > 0);
    }

    /**
     * Check box action that logs a person's account in or out; its checked state is set once, from
     * the connection state at construction, and stays current because state changes rebuild the
     * menu.
     */
    private class ToggleAccountAction extends AbstractAction {
        private final Account mAccount;
        private final Person mPerson;

        public ToggleAccountAction(Person inPerson, Account inAccount) {
            super(inAccount.getDescription() + " (" + inPerson.getName() + ")");
            mPerson = inPerson;
            mAccount = inAccount;
            putValue(Action.SELECTED_KEY, !mAccount.isDisconnected());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Deferred to a later event-thread turn; a disconnected account logs in, a connected
            // one logs out, and any other state is left alone.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAccount.getState() == Account.State.kDisconnected) {
                            mAccount.login(mPerson);
                        } else if (mAccount.getState() == Account.State.kConnected) {
                            mAccount.logout(mPerson);
                        }
                    } catch (IOException ex) {
                        presentError(ex);
                    }
                }
            });
        }
    }

    /**
     * Holds the question, answer and path for sending an answer; it is enabled only while an
     * answer and a path are set, because the question is optional.
     */
    public static class SendAnswerAction extends AbstractAction {

        public static final String kPropertyAnswer = "answer";
        public static final String kPropertyQuestion = "question";
        /**
         * Same string as the document's property, so one key serves both.
         */
        public static final String kPropertyMessagePath = EditorDocument.kPropertyMessagePath;

        /**
         * Action name also used for the Server menu's send item.
         */
        public static final String kSendAnswerAction = "sendAnswerAction";

        private Utterance mQuestion;
        private EditorUtterance mAnswer;
        private MessagePath mMessagePath;

        private EditorDocument mDocument;

        public SendAnswerAction(EditorDocument inDocument) {
            mDocument = inDocument;
        }

        public EditorDocument getDocument() {
            return mDocument;
        }

        public Utterance getQuestion() {
            return mQuestion;
        }

        /**
         * Each setter recomputes the enabled state.
         */
        public void setQuestion(Utterance inQuestion) {
            mQuestion = inQuestion;
            setEnabled(canSendAnswer());
        }

        public EditorUtterance getAnswer() {
            return mAnswer;
        }

        public void setAnswer(EditorUtterance inAnswer) {
            mAnswer = inAnswer;
            setEnabled(canSendAnswer());
        }

        public MessagePath getMessagePath() {
            return mMessagePath;
        }

        public void setMessagePath(MessagePath inMessagePath) {
            mMessagePath = inMessagePath;
            setEnabled(canSendAnswer());
        }

        private boolean canSendAnswer() {
            return getAnswer() != null && getMessagePath() != null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (canSendAnswer()) {
                getDocument().sendAnswer(getQuestion(), getAnswer(), getMessagePath());
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
