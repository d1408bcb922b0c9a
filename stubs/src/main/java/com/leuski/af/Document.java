/*
 * Replaces the com.leuski.af library (the author's own, not served): a document with a URL, a
 * file type, an undo manager, a "changed" status and a window with the standard menus; it is read
 * and written through readFromURL and writeToURL.
 */
package com.leuski.af;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import com.leuski.util.model.PropertyChangeBroadcasterAdapter;

public abstract class Document extends PropertyChangeBroadcasterAdapter {

	public enum SaveOperation {
		kSave, kSaveAs, kSaveTo
	}

	private URL mURL;
	private FileType mFileType;
	private JFrame mWindow;
	private ObservableUndoManager mUndoManager;

	public Application getApplication() {
		return Application.sharedInstance();
	}

	public URL getURL() {
		return mURL;
	}

	public void setURL(URL inURL) {
		URL old = mURL;
		mURL = inURL;
		firePropertyChange("URL", old, inURL);
		updateTitle();
	}

	public FileType getFileType() {
		return mFileType;
	}

	public void setFileType(FileType inFileType) {
		mFileType = inFileType;
	}

	public ObservableUndoManager getUndoManager() {
		return mUndoManager;
	}

	public void setUndoManager(ObservableUndoManager inUndoManager) {
		mUndoManager = inUndoManager;
	}

	public abstract void readFromURL(URL inURL, FileType inFileType) throws IOException;

	public abstract void writeToURL(URL inURL, FileType inFileType) throws IOException;

	/** Marks the document as saved: its current state is the saved one. */
	protected void clearDocumentChangedStatus() {
		updateTitle();
	}

	public String getDisplayName() {
		if (mURL == null) {
			return "Untitled";
		}
		String path = mURL.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private void updateTitle() {
		if (mWindow != null) {
			mWindow.setTitle(getDisplayName());
		}
	}

	public JFrame getWindow() {
		return mWindow;
	}

	protected JFrame makeWindow() {
		return new JFrame();
	}

	/** Makes the window with its menu bar. */
	public void makeWindowControllers() {
		mWindow = makeWindow();
		JMenuBar bar = new JMenuBar();
		addStandardMenus(bar);
		mWindow.setJMenuBar(bar);
		mWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		updateTitle();
	}

	public void showWindows() {
		if (mWindow != null) {
			if (!mWindow.isDisplayable()) {
				mWindow.pack();
			}
			mWindow.setVisible(true);
		}
	}

	public void addStandardMenus(JMenuBar inMenuBar) {
		inMenuBar.add(getStandardFileMenu());
		inMenuBar.add(getStandardEditMenu());
		inMenuBar.add(getStandardWindowMenu());
		inMenuBar.add(getStandardHelpMenu());
	}

	/** Hook for the document's own file menu items, placed after Open. */
	protected void addFileMenuActions(JMenu inFileMenu) {
	}

	private static Action action(String inName, char inKey, Runnable inRun) {
		Action a = new AbstractAction(inName) {
			@Override
			public void actionPerformed(ActionEvent e) {
				inRun.run();
			}
		};
		if (inKey != 0 && !java.awt.GraphicsEnvironment.isHeadless()) {
			a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(inKey, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		}
		return a;
	}

	private interface IOAction {
		void run() throws IOException;
	}

	private Runnable reporting(IOAction inAction) {
		return () -> {
			try {
				inAction.run();
			} catch (IOException ex) {
				presentError(ex);
			}
		};
	}

	public JMenu getStandardFileMenu() {
		JMenu menu = new JMenu("File");
		menu.add(action("New", 'N', reporting(() -> getApplication().newDocument())));
		menu.add(action("Open...", 'O', reporting(this::open)));
		menu.addSeparator();
		addFileMenuActions(menu);
		menu.add(action("Close", 'W', this::close));
		menu.add(action("Save", 'S', reporting(this::save)));
		menu.add(action("Save As...", '\0', reporting(this::saveAs)));
		return menu;
	}

	public JMenu getStandardEditMenu() {
		JMenu menu = new JMenu("Edit");
		Action undo = menu.add(action("Undo", 'Z', () -> {
			if (mUndoManager != null && mUndoManager.canUndo()) {
				mUndoManager.undo();
			}
		})).getAction();
		Action redo = menu.add(action("Redo", 'Y', () -> {
			if (mUndoManager != null && mUndoManager.canRedo()) {
				mUndoManager.redo();
			}
		})).getAction();
		// Undo and Redo are enabled while the undo manager has something to undo or redo.
		if (mUndoManager != null) {
			PropertyChangeListener states = e -> {
				undo.setEnabled(mUndoManager.canUndo());
				redo.setEnabled(mUndoManager.canRedo());
			};
			mUndoManager.addPropertyChangeListener(states);
			states.propertyChange(null);
		}
		return menu;
	}

	public JMenu getStandardWindowMenu() {
		JMenu menu = new JMenu("Window");
		menu.add(action("Minimize", '\0', () -> mWindow.setState(JFrame.ICONIFIED)));
		return menu;
	}

	public JMenu getStandardHelpMenu() {
		JMenu menu = new JMenu("Help");
		menu.add(action("About", '\0', () -> javax.swing.JOptionPane.showMessageDialog(mWindow, getDisplayName())));
		return menu;
	}

	private void open() throws IOException {
		JFileChooser chooser = getApplication().makeOpenFileDialog(getApplication().getFileTypes());
		if (chooser.showOpenDialog(mWindow) == JFileChooser.APPROVE_OPTION) {
			getApplication().openDocumentWithContentsOfURL(chooser.getSelectedFile().toURI().toURL(), null, getApplication().newWindowState());
		}
	}

	public void save() throws IOException {
		if (mURL == null) {
			saveAs();
		} else {
			saveToURLOfTypeForSaveOperation(mURL, mFileType, SaveOperation.kSave);
		}
	}

	public void saveAs() throws IOException {
		FileType type = mFileType != null ? mFileType : getApplication().getDefaultFileType();
		JFileChooser chooser = makeSaveFileDialog(type == null ? new FileType[0] : new FileType[] {type});
		if (chooser.showSaveDialog(mWindow) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (type != null) {
				f = new File(f.getParentFile(), type.appendExtension(f.getName()));
			}
			saveToURLOfTypeForSaveOperation(f.toURI().toURL(), type, SaveOperation.kSaveAs);
		}
	}

	/** Writes the document; saving (not saving a copy) makes the URL and type the document's own. */
	protected void saveToURLOfTypeForSaveOperation(URL inURL, FileType inFileType, SaveOperation inOperation) throws IOException {
		writeToURL(inURL, inFileType);
		if (inOperation != SaveOperation.kSaveTo) {
			setFileType(inFileType);
			setURL(inURL);
			clearDocumentChangedStatus();
		}
	}

	public JFileChooser makeSaveFileDialog(FileType[] inFileTypes) {
		return getApplication().makeOpenFileDialog(inFileTypes);
	}

	protected void atomicRenameTo(File inSource, File inTarget) throws IOException {
		Files.move(inSource.toPath(), inTarget.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public void presentError(Throwable t) {
		getApplication().presentError(t);
	}

	public void close() {
		if (mWindow != null) {
			mWindow.dispose();
			mWindow = null;
		}
		getApplication().documentClosed(this);
	}
}
