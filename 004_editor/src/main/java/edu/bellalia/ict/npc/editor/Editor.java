/*
 * Assembles a document's editor window and the actions its menus use. The question and answer
 * editors sit side by side and drive each other through their selection events, which also feed
 * the send-answer action and the document's test question. Getters build the actions on first use
 * and cache them in fields; most act on the model through getModel and then repaint both tables.
 * Window bounds and the split divider are read from the preferences at construction and written
 * back by saveWindowSettings. Score updates run training first and estimation after it, away from
 * the event thread.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.lucene.retrieval.ParseException;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.script.ScriptableDialogManager;
import edu.bellalia.ict.npc.editor.dialog.script.ScriptableDialogSession;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.Link;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The editor window of a document: the Utterances, Chat, People, Settings and Dialog Manager
 * tabs, and the actions of the Database, Server and View menus.
 */
public class Editor extends JFrame {
	private final EditorDocument mDocument;
	private final QuestionEditor mQuestionEditor;
	private final AnswerEditor mAnswerEditor;
	private final ChatPanel mChatPanel;
	private final PersonEditor mPersonEditor;
	private final SettingsPanel mSettingsPanel;
	private final JTabbedPane mTabs = new JTabbedPane();
	private final JSplitPane mUtterances;
	/**
	 * Scale of the table font relative to the look and feel's Table.font; 1 is normal size.
	 */
	private float mZoom = 1f;
	/**
	 * Null when the dialog manager has no panel of its own; the close handler skips it then.
	 */
	private EditorPanel mDialogManagerPanel;
	private JMenu mLinkValueActionMenu;
	/**
	 * Created on first use by getSendAnswerAction, which the selection listeners below call.
	 */
	private EditorDocument.SendAnswerAction mSendAnswerAction;
	private Action mMergeQuestionLinkValuesAction, mMergeAnswerLinkValuesAction, mResolveDuplicateQuestionsAction;
	private Action mNewTestSetAction, mLoadTestSetAction, mSaveTestSetAction, mClearTestSetAction, mAssignQuestionIDsAction;
	private Action mUpdateScoresAction, mKeepUpdatingScoresAction, mIncludeTestQuestionsInScoresUpdatingAction;
	private Action mLogConversationsAction, mRecordQuestionsAction, mSendBestResponseAutomaticallyAction;
	private Action mNormalZoomAction, mZoomInAction, mZoomOutAction, mShowLinksAction;

	public Editor(EditorDocument inDocument) {
		mDocument = inDocument;
		mQuestionEditor = new QuestionEditor(inDocument);
		mAnswerEditor = new AnswerEditor(inDocument);
		mChatPanel = new ChatPanel(inDocument);
		mPersonEditor = new PersonEditor(inDocument);
		mSettingsPanel = new SettingsPanel(inDocument);
		mUtterances = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mQuestionEditor.getContentPane(), mAnswerEditor.getContentPane());
		mUtterances.setName("window_utterances_divider");
		mUtterances.setResizeWeight(0.5);

		// A selected question becomes the answer table's counterpart and the send action's
		// question; only a non-null one becomes the test question, so clearing the selection keeps
		// the last one.
		mQuestionEditor.addPropertyChangeListener(UtteranceEditor.kPropertySelectedUtterance, e -> {
			EditorUtterance q = (EditorUtterance) e.getNewValue();
			mAnswerEditor.setCounterpart(q);
			getSendAnswerAction().setQuestion(q);
			if (q != null) {
				mDocument.setTestQuestion(q);
			}
		});
		// Mirrors the question listener: the answer, null included, becomes the question table's
		// counterpart and the send action's answer.
		mAnswerEditor.addPropertyChangeListener(UtteranceEditor.kPropertySelectedUtterance, e -> {
			mQuestionEditor.setCounterpart((EditorUtterance) e.getNewValue());
			getSendAnswerAction().setAnswer((EditorUtterance) e.getNewValue());
		});
		mDocument.addPropertyChangeListener(EditorDocument.kPropertyMessagePath,
				e -> getSendAnswerAction().setMessagePath((EditorDocument.MessagePath) e.getNewValue()));
		// The listener reports only changes, so the current path is set once here.
		getSendAnswerAction().setMessagePath(mDocument.getMessagePath());
		getRootPane().getActionMap().put(EditorDocument.SendAnswerAction.kSendAnswerAction, getSendAnswerAction());
		getRootPane().getActionMap().put("compilerScript", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				compileScript();
			}
		});

		// Tab order matters: updateDialogManagerPanel replaces the component at index 4, which is
		// the placeholder added fifth here.
		mTabs.addTab(text("tab_utterances"), mUtterances);
		mTabs.addTab(text("tab_chat"), mChatPanel.getContentPane());
		mTabs.addTab(text("tab_people"), mPersonEditor.getContentPane());
		mTabs.addTab(text("tab_settings"), mSettingsPanel.getContentPane());
		mTabs.addTab(text("tab_dialogManager"), new javax.swing.JPanel());
		mDocument.addPropertyChangeListener(EditorDocument.kPropertyDialogManager, e -> updateDialogManagerPanel());
		// Fills the placeholder now; the listener above replaces it whenever the document's dialog
		// manager changes.
		updateDialogManagerPanel();

		JProgressBar progress = new JProgressBar(mDocument.getLinkEstimatorModel());
		getContentPane().add(mTabs, BorderLayout.CENTER);
		getContentPane().add(progress, BorderLayout.SOUTH);
		// tall enough for the Dialog Manager tab to show the script and, below it, the result of Compile
		setPreferredSize(new Dimension(1000, 960));
		// Runs after the default preferred size is set, so saved bounds override it.
		restoreWindowSettings();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Every panel is told that the window closed; the dialog manager panel may be
				// null.
				for (EditorPanel p : new EditorPanel[] {mQuestionEditor, mAnswerEditor, mChatPanel, mPersonEditor, mSettingsPanel, mDialogManagerPanel}) {
					if (p != null) {
						p.windowDidClose();
					}
				}
			}
		});
	}

	private static String text(String inKey) {
		return Application.sharedInstance().getResourceBundle().getString(inKey);
	}

	private EditorModel getModel() {
		return mDocument.getModel();
	}

	public EditorDocument.SendAnswerAction getSendAnswerAction() {
		// Starts disabled; the same instance serves the listeners and the action map.
		if (mSendAnswerAction == null) {
			mSendAnswerAction = new EditorDocument.SendAnswerAction(mDocument);
			mSendAnswerAction.setEnabled(false);
		}
		return mSendAnswerAction;
	}

	/** The manager's own panel, or the dummy script editor for a manager without one. */
	private void updateDialogManagerPanel() {
		// With no manager, or a manager whose makeEditorPanel returns null, the tab shows a new
		// ScriptEditor.
		mDialogManagerPanel = mDocument.getDialogManager() == null ? null : mDocument.getDialogManager().makeEditorPanel();
		JComponent panel = mDialogManagerPanel != null ? mDialogManagerPanel.getContentPane() : new ScriptEditor().getContentPane();
		mTabs.setComponentAt(4, panel);
	}

	private void compileScript() {
		// Does nothing unless the manager is scriptable and the chat session is a scriptable
		// session.
		if (mDocument.getDialogManager() instanceof ScriptableDialogManager) {
			DialogSession session = mDocument.getChatDialogSession();
			if (session instanceof ScriptableDialogSession) {
				((ScriptableDialogSession) session).compile();
			}
		}
	}

	public ChatPanel getChatPanel() {
		return mChatPanel;
	}

	// actions

	private static Action action(String inKey, Runnable inRun) {
		// The key names the action's label in the resource bundle.
		return new AbstractAction(text(inKey)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				inRun.run();
			}
		};
	}

	/** A check box action that shows and sets a model flag. */
	private Action toggle(String inKey, String inProperty, Supplier<Boolean> inGet, Consumer<Boolean> inSet) {
		// Reads SELECTED_KEY, which a check-box button bound to the action updates before firing;
		// a missing value counts as false.
		Action a = new AbstractAction(text(inKey)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				inSet.accept(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
			}
		};
		a.putValue(Action.SELECTED_KEY, inGet.get());
		if (inProperty != null) {
			// Keeps the check mark in step when the flag changes elsewhere; with a null property,
			// the mark changes only by clicking.
			getModel().addPropertyChangeListener(inProperty, e -> a.putValue(Action.SELECTED_KEY, inGet.get()));
		}
		return a;
	}

	/** The link value of the selected question and answer, from 0 (no link) to 6. */
	public JMenu getLinkValueActionMenu() {
		// Seven items, 0 to 6. Each sets its value on every pair of a selected question and a
		// selected answer; for example, two questions and three answers make six calls.
		if (mLinkValueActionMenu == null) {
			mLinkValueActionMenu = new JMenu(text("menu_LinkValue"));
			for (int v = 0; v <= 6; v++) {
				// A copy made in each pass of the loop, since the inner class needs an effectively
				// final value.
				byte value = (byte) v;
				mLinkValueActionMenu.add(new AbstractAction(String.valueOf(v)) {
					@Override
					public void actionPerformed(ActionEvent e) {
						for (EditorUtterance q : mQuestionEditor.getSelectedUtterances()) {
							for (EditorUtterance a : mAnswerEditor.getSelectedUtterances()) {
								getModel().setLinkValue(q, a, value);
							}
						}
						repaintTables();
					}
				});
			}
		}
		return mLinkValueActionMenu;
	}

	private void repaintTables() {
		mQuestionEditor.getTable().repaint();
		mAnswerEditor.getTable().repaint();
	}

	/** Gives each selected utterance the links of the others, keeping the higher value. */
	private void mergeLinks(List<EditorUtterance> inSelected, boolean inQuestions) {
		// All links are gathered before any change, so values raised during the merge don't spread
		// further.
		List<Link> links = new ArrayList<Link>();
		for (EditorUtterance u : inSelected) {
			links.addAll(u.getLinks());
		}
		for (EditorUtterance u : inSelected) {
			for (Link l : links) {
				// For questions, each selected u is paired with every gathered link's answer; for
				// answers, every link's question is paired with u.
				EditorUtterance q = inQuestions ? u : l.getQuestion();
				EditorUtterance a = inQuestions ? l.getAnswer() : u;
				// Values only rise. For example, Q1 to A at 3 and Q2 to A at 5 leave both at 5,
				// and a pair with no link (0) takes the link's value.
				if (getModel().getLinkValue(q, a) < l.getValue()) {
					getModel().setLinkValue(q, a, l.getValue());
				}
			}
		}
		repaintTables();
	}

	public Action getMergeQuestionLinkValuesAction() {
		if (mMergeQuestionLinkValuesAction == null) {
			mMergeQuestionLinkValuesAction = action("action_MergeQuestionLinks", () -> mergeLinks(mQuestionEditor.getSelectedUtterances(), true));
		}
		return mMergeQuestionLinkValuesAction;
	}

	public Action getMergeAnswerLinkValuesAction() {
		if (mMergeAnswerLinkValuesAction == null) {
			mMergeAnswerLinkValuesAction = action("action_MergeAnswerLinks", () -> mergeLinks(mAnswerEditor.getSelectedUtterances(), false));
		}
		return mMergeAnswerLinkValuesAction;
	}

	/** Questions with the same terms become one: the first keeps the links of all. */
	public Action getResolveDuplicateQuestionsAction() {
		if (mResolveDuplicateQuestionsAction == null) {
			mResolveDuplicateQuestionsAction = action("action_ResolveDuplicates", () -> {
				EditorUtteranceList questions = getModel().getQuestions();
				try {
					// Iterates a copy because duplicates are removed from the live list during the
					// loop.
					for (EditorUtterance u : new ArrayList<EditorUtterance>(questions.getUtterances())) {
						// Skips a question already removed as a duplicate of an earlier one.
						if (!questions.getUtterances().contains(u)) {
							continue;
						}
						// same includes u itself, so a size above 1 means at least one duplicate.
						// An earlier duplicate would already have removed u, so same starts with
						// u, and u is the question kept.
						List<EditorUtterance> same = new ArrayList<EditorUtterance>();
						for (EditorUtterance o : questions.getUtterances()) {
							if (questions.tokenizeUtterance(o).equals(questions.tokenizeUtterance(u))) {
								same.add(o);
							}
						}
						if (same.size() > 1) {
							mergeLinks(same, true);
							for (EditorUtterance o : same.subList(1, same.size())) {
								// Each removed duplicate's links are set to 0 before it leaves the
								// list; mergeLinks has already given their values to the kept
								// question.
								for (Link l : new ArrayList<Link>(o.getLinks())) {
									getModel().setLinkValue(o, l.getAnswer(), (byte) 0);
								}
								questions.getUtterances().remove(o);
							}
						}
					}
				} catch (ParseException ex) {
					// A tokenizing failure stops the pass; merges and removals already done stay
					// in place.
					mDocument.presentError(ex);
				}
			});
		}
		return mResolveDuplicateQuestionsAction;
	}

	/**
	 * The test set of the model: new takes the selected questions; its file has their texts, one per
	 * line, and loading it leaves out a text that no question has.
	 */
	public Action getNewTestSetAction() {
		if (mNewTestSetAction == null) {
			mNewTestSetAction = action("action_NewTestSet", () -> {
				// Replaces the set with the selected questions; with none selected, the set ends
				// up empty.
				getModel().getTestQuestions().clear();
				getModel().getTestQuestions().addAll(mQuestionEditor.getSelectedUtterances());
			});
		}
		return mNewTestSetAction;
	}

	public Action getLoadTestSetAction() {
		if (mLoadTestSetAction == null) {
			mLoadTestSetAction = action("action_LoadTestSet", () -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					try {
						// The set is cleared only after the file has been read, so a failed read
						// leaves it unchanged.
						List<String> lines = Files.readAllLines(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8);
						lines.replaceAll(String::trim);
						getModel().getTestQuestions().clear();
						// Goes in question-list order, not file order. Every question whose
						// trimmed text matches a line joins, duplicates included, and a question
						// without text never does.
						for (EditorUtterance q : getModel().getQuestions().getUtterances()) {
							if (q.getText() != null && lines.contains(q.getText().trim())) {
								getModel().getTestQuestions().add(q);
							}
						}
					} catch (IOException ex) {
						mDocument.presentError(ex);
					}
				}
			});
		}
		return mLoadTestSetAction;
	}

	public Action getSaveTestSetAction() {
		if (mSaveTestSetAction == null) {
			mSaveTestSetAction = action("action_SaveTestSet", () -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					try {
						// One text per line, in the set's order, which is the form the load action
						// reads.
						List<String> texts = new ArrayList<String>();
						for (EditorUtterance q : getModel().getTestQuestions()) {
							texts.add(q.getText());
						}
						Files.write(chooser.getSelectedFile().toPath(), texts, StandardCharsets.UTF_8);
					} catch (IOException ex) {
						mDocument.presentError(ex);
					}
				}
			});
		}
		return mSaveTestSetAction;
	}

	public Action getClearTestSetAction() {
		if (mClearTestSetAction == null) {
			// The method reference fetches the test-question list now, when the action is made,
			// and clears that same list on each run.
			mClearTestSetAction = action("action_ClearTestSet", getModel().getTestQuestions()::clear);
		}
		return mClearTestSetAction;
	}

	/** Each question without an ID gets "Q" and its number. */
	public Action getAssignQuestionIDsAction() {
		if (mAssignQuestionIDsAction == null) {
			mAssignQuestionIDsAction = action("action_AssignQuestionIDs", () -> {
				List<EditorUtterance> questions = getModel().getQuestions().getUtterances();
				// Numbers follow list position from 1, so the third question gets "Q3"; null and
				// empty IDs both count as missing.
				for (int i = 0; i < questions.size(); i++) {
					if (questions.get(i).getID() == null || questions.get(i).getID().isEmpty()) {
						questions.get(i).setID("Q" + (i + 1));
					}
				}
				repaintTables();
			});
		}
		return mAssignQuestionIDsAction;
	}

	/** Trains the searcher sessions, then estimates the scores. */
	public Action getUpdateScoresAction() {
		if (mUpdateScoresAction == null) {
			mUpdateScoresAction = action("action_UpdateScores", this::updateScores);
		}
		return mUpdateScoresAction;
	}

	public void updateScores() {
		// With no searcher sessions yet and at least one speaker, a session from the default
		// speaker to the first speaker is made and becomes the estimation session.
		if (getModel().getSearcherSessions().isEmpty() && !getModel().getSpeakers().isEmpty()) {
			mDocument.setEstimationSearcherSession(getModel().getSearcherSession(getModel().getDefaultSpeaker(), getModel().getSpeakers().get(0), true));
		}
		Future<?> training = mDocument.getTrainer().startTraining(getModel().getSearcherSessions());
		// the estimates use the parameters that training stores: they wait for it, off the event thread
		CompletableFuture.runAsync(() -> {
			try {
				training.get();
				// Runs only when training finished without an exception; failures and interrupts
				// are logged, not shown.
				mDocument.getEstimator().estimate();
			} catch (InterruptedException | ExecutionException ex) {
				Application.logThrowable(ex);
			}
		});
	}

	public Action getKeepUpdatingScoresAction() {
		if (mKeepUpdatingScoresAction == null) {
			mKeepUpdatingScoresAction = toggle("action_KeepUpdatingScores", "keepingLinkEstimatesUpdated", getModel()::isKeepingLinkEstimatesUpdated,
					getModel()::setKeepingLinkEstimatesUpdated);
		}
		return mKeepUpdatingScoresAction;
	}

	public Action getIncludeTestQuestionsInScoresUpdatingAction() {
		if (mIncludeTestQuestionsInScoresUpdatingAction == null) {
			mIncludeTestQuestionsInScoresUpdatingAction = toggle("action_IncludeTestQuestions", "trainingOnTestQuestions",
					getModel()::isTrainingOnTestQuestions, getModel()::setTrainingOnTestQuestions);
		}
		return mIncludeTestQuestionsInScoresUpdatingAction;
	}

	public Action getLogConversationsAction() {
		if (mLogConversationsAction == null) {
			mLogConversationsAction = toggle("action_LogConversations", "loggingConversations", getModel()::isLoggingConversations,
					getModel()::setLoggingConversations);
		}
		return mLogConversationsAction;
	}

	public Action getRecordQuestionsAction() {
		if (mRecordQuestionsAction == null) {
			mRecordQuestionsAction = toggle("action_RecordQuestions", "recordingQuestions", getModel()::isRecordingQuestions,
					getModel()::setRecordingQuestions);
		}
		return mRecordQuestionsAction;
	}

	public Action getSendBestResponseAutomaticallyAction() {
		if (mSendBestResponseAutomaticallyAction == null) {
			mSendBestResponseAutomaticallyAction = toggle("action_SendBestResponse", "sendBestResponseAutomatically",
					getModel()::isSendBestResponseAutomatically, getModel()::setSendBestResponseAutomatically);
		}
		return mSendBestResponseAutomaticallyAction;
	}

	private void zoom(float inZoom) {
		mZoom = inZoom;
		// Scaled from the look and feel's Table.font, not the table's current font, so zoom
		// factors don't compound. A base of 12 at zoom 1.2 gives 14.4 pt and rows of round(21.6) =
		// 22 px.
		float size = UIManager.getFont("Table.font").getSize2D() * mZoom;
		for (UtteranceEditor ue : new UtteranceEditor[] {mQuestionEditor, mAnswerEditor}) {
			ue.getTable().setFont(ue.getTable().getFont().deriveFont(size));
			ue.getTable().setRowHeight(Math.round(size * 1.5f));
		}
	}

	public Action getNormalZoomAction() {
		if (mNormalZoomAction == null) {
			mNormalZoomAction = action("action_ZoomNormal", () -> zoom(1f));
		}
		return mNormalZoomAction;
	}

	public Action getZoomInAction() {
		if (mZoomInAction == null) {
			// Zooming in and then out returns to the previous factor, up to float rounding.
			mZoomInAction = action("action_ZoomIn", () -> zoom(mZoom * 1.2f));
		}
		return mZoomInAction;
	}

	public Action getZoomOutAction() {
		if (mZoomOutAction == null) {
			mZoomOutAction = action("action_ZoomOut", () -> zoom(mZoom / 1.2f));
		}
		return mZoomOutAction;
	}

	public Action getShowLinksAction() {
		if (mShowLinksAction == null) {
			// Starts checked and follows no model property; each choice goes to both utterance
			// editors.
			mShowLinksAction = toggle("action_ShowLinks", null, () -> true, show -> {
				mQuestionEditor.setShowingLinks(show);
				mAnswerEditor.setShowingLinks(show);
			});
		}
		return mShowLinksAction;
	}

	// the utterances of the dialog sessions

	public void displayAnswerUtterance(Utterance inUtterance) {
		// Every answer goes into the conversation; only an EditorUtterance is also selected in the
		// answer table.
		mChatPanel.showUtterance(inUtterance);
		if (inUtterance instanceof EditorUtterance) {
			mAnswerEditor.selectUtterance((EditorUtterance) inUtterance);
		}
	}

	/**
	 * Selects the answer without adding it to the conversation.
	 */
	public void displaySelectedUtterance(Utterance inUtterance) {
		if (inUtterance instanceof EditorUtterance) {
			mAnswerEditor.selectUtterance((EditorUtterance) inUtterance);
		}
	}

	/**
	 * Questions are only added to the conversation; the question table's selection is left as it
	 * is.
	 */
	public void displayQuestionUtterance(Utterance inUtterance) {
		mChatPanel.showUtterance(inUtterance);
	}

	// window settings

	private void restoreWindowSettings() {
		Application.Preferences prefs = Application.sharedInstance().getPreferences();
		String bounds = prefs.get("window_bounds");
		if (bounds != null) {
			// Expects "x,y,width,height", the form saveWindowSettings writes.
			String[] b = bounds.split(",");
			setBounds(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]));
			// The preferred size follows the restored bounds instead of the 1000×960 default.
			setPreferredSize(getSize());
		}
		// The divider's preference key is the split pane's name.
		String divider = prefs.get(mUtterances.getName());
		if (divider != null) {
			// Deferred with invokeLater, so it runs after the constructor has returned.
			SwingUtilities.invokeLater(() -> mUtterances.setDividerLocation(Integer.parseInt(divider)));
		}
	}

	/** Keeps the window's bounds and the divider of the utterance tables in the preferences. */
	public void saveWindowSettings() {
		Application.Preferences prefs = Application.sharedInstance().getPreferences();
		// For example, a 1000×960 window at 100,50 is stored as "100,50,1000,960".
		prefs.put("window_bounds", getX() + "," + getY() + "," + getWidth() + "," + getHeight());
		prefs.put(mUtterances.getName(), String.valueOf(mUtterances.getDividerLocation()));
	}
}
