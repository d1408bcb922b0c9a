/*
 * Replaces the com.leuski.af library (the author's own, not served): the application that owns
 * the resource bundle, the file types, the document class, the preferences and the log, and opens
 * documents in windows.
 */
package com.leuski.af;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import com.leuski.util.ResourceBundle;

public class Application {

	/** Preferences with defaults for the person and log folders, kept through java.util.prefs. */
	public static class Preferences {
		private final java.util.prefs.Preferences mNode = java.util.prefs.Preferences.userNodeForPackage(Application.class);

		public String get(String inKey) {
			File home = new File(System.getProperty("user.home"), ".ict-toolkit");
			String def = "person_directory".equals(inKey) ? new File(home, "persons").getPath()
					: "log_directory".equals(inKey) ? new File(home, "logs").getPath() : null;
			return mNode.get(inKey, def);
		}

		public void put(String inKey, String inValue) {
			mNode.put(inKey, inValue);
		}
	}

	/** Where a document window opens; the platform decides. */
	public static class WindowState {
	}

	private static Application sInstance;

	private ResourceBundle mResourceBundle;
	private FileType[] mFileTypes = new FileType[0];
	private Class<? extends Document> mDocumentClass;
	private final Preferences mPreferences = new Preferences();
	private final List<Document> mDocuments = new ArrayList<Document>();
	private boolean mClosingLastDocumentQuitsApplication = true;

	public static synchronized Application sharedInstance() {
		if (sInstance == null) {
			sInstance = new Application();
		}
		return sInstance;
	}

	public ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	public void setResourceBundle(ResourceBundle inBundle) {
		mResourceBundle = inBundle;
	}

	public FileType[] getFileTypes() {
		return mFileTypes;
	}

	/** The first file type is the default one. */
	public void setFileTypes(FileType... inFileTypes) {
		mFileTypes = inFileTypes;
	}

	public FileType getDefaultFileType() {
		return mFileTypes.length > 0 ? mFileTypes[0] : null;
	}

	public FileType fileTypeForURL(URL inURL) {
		for (FileType t : mFileTypes) {
			if (t.accept(new File(inURL.getPath()))) {
				return t;
			}
		}
		return getDefaultFileType();
	}

	public void setDocumentClass(Class<? extends Document> inDocumentClass) {
		mDocumentClass = inDocumentClass;
	}

	public Preferences getPreferences() {
		return mPreferences;
	}

	public static Logger getLogger() {
		return Logger.getLogger(Application.class.getName());
	}

	public static void logThrowable(Throwable t) {
		getLogger().log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}

	/** Logs the error and, where there is a display, shows it. */
	public void presentError(Throwable t) {
		logThrowable(t);
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, String.valueOf(t.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public JFileChooser makeOpenFileDialog(FileType[] inFileTypes) {
		JFileChooser chooser = new JFileChooser();
		for (FileType t : inFileTypes) {
			chooser.addChoosableFileFilter(t);
		}
		if (inFileTypes.length > 0) {
			chooser.setFileFilter(inFileTypes[0]);
		}
		return chooser;
	}

	/** Names the action from the bundle key and gives it the menu shortcut with this key. */
	public static Action makeResourceAction(String inKey, char inAccelerator, BindableAction inAction) {
		inAction.putValue(Action.NAME, sharedInstance().getResourceBundle().getString(inKey));
		inAction.putValue(Action.ACTION_COMMAND_KEY, inAction.getActionKey());
		if (!GraphicsEnvironment.isHeadless()) {
			inAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(inAccelerator, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		}
		return inAction;
	}

	public boolean isClosingLastDocumentQuitsApplication() {
		return mClosingLastDocumentQuitsApplication;
	}

	public void setClosingLastDocumentQuitsApplication(boolean inValue) {
		mClosingLastDocumentQuitsApplication = inValue;
	}

	public WindowState newWindowState() {
		return new WindowState();
	}

	private Document makeDocument() throws IOException {
		try {
			return mDocumentClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IOException("Cannot make a document of " + mDocumentClass, ex);
		}
	}

	private Document show(Document inDocument) {
		mDocuments.add(inDocument);
		inDocument.makeWindowControllers();
		inDocument.showWindows();
		return inDocument;
	}

	/** Opens a new, empty document in a window. */
	public Document newDocument() throws IOException {
		return show(makeDocument());
	}

	public Document openDocumentWithContentsOfURL(URL inURL, FileType inFileType, WindowState inWindowState) throws IOException {
		Document doc = makeDocument();
		FileType type = inFileType != null ? inFileType : fileTypeForURL(inURL);
		doc.readFromURL(inURL, type);
		// Undo starts from the state read from the file.
		if (doc.getUndoManager() != null) {
			doc.getUndoManager().discardAllEdits();
		}
		doc.setFileType(type);
		doc.setURL(inURL);
		doc.clearDocumentChangedStatus();
		return show(doc);
	}

	/** Called by a document as it closes; closing the last one may quit. */
	void documentClosed(Document inDocument) {
		if (mDocuments.remove(inDocument) && mDocuments.isEmpty() && mClosingLastDocumentQuitsApplication && !GraphicsEnvironment.isHeadless()) {
			System.exit(0);
		}
	}
}
