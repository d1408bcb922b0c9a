/*
 * Declares the file formats that load into and save from an EditorModel. A subclass supplies a
 * reader and a writer, each handling the model and a network identity's accounts over streams.
 */
package edu.bellalia.ict.npc.editor.io;

import com.leuski.af.FileType;
import com.leuski.util.ResourceBundle;

import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.NetworkIdentity;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file type that reads and writes an EditorModel, and a person's accounts, through its reader
 * and writer.
 */
public abstract class ModelFileType extends FileType {

    /**
     * Reads a model, or a person's accounts.
     */
    public static abstract class ModelReader {
        public abstract void readModel(InputStream inInputStream, EditorModel inModel) throws IOException;

        public abstract void readAccounts(InputStream inInputStream, NetworkIdentity inNetworkIdentity) throws IOException;

        /**
         * Opens the URL's stream and closes it with try-with-resources whether or not the stream
         * form of readModel throws.
         */
        public void readModel(URL inURL, EditorModel inModel) throws IOException {
            try (InputStream in = inURL.openStream()) {
                readModel(in, inModel);
            }
        }
    }

    /**
     * Writes a model, or a person's accounts.
     */
    public static abstract class ModelWriter {
        public abstract void writeModel(OutputStream inOutputStream, EditorModel inModel) throws IOException;

        public abstract void writeAccounts(OutputStream inOutputStream, NetworkIdentity inNetworkIdentity) throws IOException;
    }

    protected ModelFileType(FileType.Role inRole, String inExtension) {
        super(inRole, inExtension);
    }

    public abstract ModelReader getReader(Component inParentComponent);

    public abstract ModelWriter getWriter(Component inParentComponent);

    public ResourceBundle getBundle() {
        // Wraps a new bundle on each call, loaded from the ModelFileType resources of this
        // package; the JDK lookup throws MissingResourceException if none is found.
        return new ResourceBundle(java.util.ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/io/ModelFileType"));
    }
}
