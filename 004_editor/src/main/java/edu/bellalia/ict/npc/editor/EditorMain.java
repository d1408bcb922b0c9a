/*
 * Configures the shared application with the editor's resource bundle, its two readable file types
 * and its document class. Then, on the Swing event thread, it opens one empty document when no
 * arguments are given, or one window per command-line path.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.util.ResourceBundle;

import edu.bellalia.ict.npc.editor.io.ClassifierJAXBFileType;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Starts the editor: a window with a new document, or one for each .plist file named.
 */
public class EditorMain {
	public static void main(String[] args) {
		Application app = Application.sharedInstance();
		app.setResourceBundle(new ResourceBundle("edu/bellalia/ict/npc/editor/EditorMain"));
		app.setFileTypes(new PlistModelFileType(), new ClassifierJAXBFileType());
		app.setDocumentClass(EditorDocument.class);
		SwingUtilities.invokeLater(() -> {
			try {
				if (args.length == 0) {
					app.newDocument();
				}
				for (String file : args) {
					app.openDocumentWithContentsOfURL(new File(file).toURI().toURL(), null, app.newWindowState());
				}
			} catch (IOException ex) {
				// An I/O failure on one path leaves the loop, so the paths after it are not
				// opened; the error is shown instead of thrown.
				app.presentError(ex);
			}
		});
	}
}
