/*
 * Asks the user for an image file and sets it as the avatar of each selected person, showing any
 * read failure through the document instead of throwing.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.FileType;

import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

class LoadAvatarListener implements ActionListener {
	final PersonEditor editor;
	LoadAvatarListener(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = Application.sharedInstance()
				.makeOpenFileDialog(new FileType[0]);
		// The dialog is parented to the document window; cancelling or closing it leaves every
		// avatar unchanged.
		int returnVal = chooser.showOpenDialog(editor.getDocument().getWindow());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File f = chooser.getSelectedFile();

				// ImageIO.read returns null when no reader can decode the file, which is reported
				// as a read error.
				BufferedImage img = ImageIO.read(f);
				if (img == null)
					throw new IOException("No image reader can decode " + f);

				// All selected people receive the same image object; with no selection the decoded
				// image is simply dropped.
				for (Person p : editor.mPersonList.getSelectedObjects())
					p.setAvatar(img);
			} catch (IOException ex) {
				// The error is shown to the user and the listener returns normally.
				editor.getDocument().presentError(ex);
			}
		}
	}
}
