/*
 * Writes one tab-separated line per message to an open log file. Every method is synchronized on
 * the logger, so lines from different threads do not interleave. startLogging must come first;
 * until then, and after close, log does nothing.
 */
package edu.bellalia.ict.npc.server;

import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each message (time, account, from, to, text) as a tab-separated line to a log file in
 * the log folder, one file per document and day.
 */
public class MessageLogger {
	private PrintWriter mOut;

	public synchronized boolean isLogging() {
		return mOut != null;
	}

	public synchronized void startLogging(URL inDocumentURL, File inLogDirectory) throws IOException {
		close();
		if (!inLogDirectory.isDirectory() && !inLogDirectory.mkdirs()) {
			throw new IOException("Cannot make the log folder " + inLogDirectory);
		}
		// The name is the document's file name without its last extension, so notes.plist becomes
		// notes; with no URL the name is untitled.
		String name = inDocumentURL == null ? "untitled" : new File(inDocumentURL.getPath()).getName().replaceFirst("\\.[^.]*$", "");
		File file = new File(inLogDirectory, name + "-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		// The file is opened for appending with automatic flushing, so each println reaches the
		// file at once and a second start on the same day adds to the same file.
		mOut = new PrintWriter(new FileWriter(file, true), true);
	}

	public synchronized void log(Account inAccount, Message inMessage) {
		if (mOut != null) {
			// Any message that is not a Text is cast to Script to get its text.
			String text = inMessage instanceof Message.Text ? ((Message.Text) inMessage).getText() : ((Message.Script) inMessage).getScript();
			mOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + (inAccount == null ? "local" : inAccount.getDescription())
					+ "\t" + inMessage.getFromAddress() + "\t" + inMessage.getToAddress() + "\t" + text);
		}
	}

	public synchronized void close() {
		if (mOut != null) {
			mOut.close();
			mOut = null;
		}
	}
}
