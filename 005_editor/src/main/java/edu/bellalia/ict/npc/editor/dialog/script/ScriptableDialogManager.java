/*
 * Adds the script settings to the dialog manager: inline text or a file location with its root
 * rule, the engine language, and the last compile error and time. Each persistent setter brackets
 * its change with will/did notifications, then calls scriptChanged to bump a version counter.
 * getScript picks the source that applies and reads it. The engine factory is looked up by name in
 * one shared ScriptEngineManager.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import com.leuski.af.model.DependentProperties;

import edu.bellalia.ict.npc.editor.EditorPanel;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.persistence.Basic;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * A dialog manager whose behaviour is a script, given as text or in a file, in one of the JSR-223
 * languages (Groovy by default). The default script answers each question with the best answer
 * the classifier accepts.
 */
public class ScriptableDialogManager extends DialogSessionManager {
    /**
     * Created on first use and shared by every instance; the synchronized getter builds only one.
     */
    private static ScriptEngineManager sScriptEngineManager;

    /**
     * Every new manager starts with the script bundled next to this class, read during
     * construction.
     */
    private String mScriptText = defaultScript();
    private String mScriptEngineName = "Groovy";
    private boolean mUseScriptFile;
    private URI mScriptFileLocation;
    private int mScriptFileNameRoot;
    private Exception mScriptException;
    private Date mLastCompilationTime;
    private int mScriptVersion;

    public static synchronized ScriptEngineManager getScriptEngineManager() {
        if (sScriptEngineManager == null) {
            sScriptEngineManager = new ScriptEngineManager();
        }
        return sScriptEngineManager;
    }

    private static String defaultScript() {
        // Read as UTF-8; an IOException becomes an IllegalStateException, so construction fails
        // instead of leaving an empty script.
        try (InputStream in = ScriptableDialogManager.class.getResourceAsStream("default.groovy")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Basic
    public String getScriptText() {
        return mScriptText;
    }

    public void setScriptText(String inScriptText) {
        // The will/did pair brackets the assignment so observers see the old and new values;
        // scriptChanged runs afterwards, so the version moves even when the text is unchanged.
        willChangeValueForProperty("scriptText");
        mScriptText = inScriptText;
        didChangeValueForProperty("scriptText");
        scriptChanged();
    }

    @Basic
    @DependentProperties("scriptEngineFactory")
    public String getScriptEngineName() {
        return mScriptEngineName;
    }

    public void setScriptEngineName(String inName) {
        willChangeValueForProperty("scriptEngineName");
        mScriptEngineName = inName;
        didChangeValueForProperty("scriptEngineName");
        scriptChanged();
    }

    /**
     * The engine factory of the language; the first of its names is stored.
     */
    public ScriptEngineFactory getScriptEngineFactory() {
        // Matches any alias in a factory's name list and takes the first such factory in the
        // manager's order; returns null when no installed engine knows the name.
        for (ScriptEngineFactory f : getScriptEngineManager().getEngineFactories()) {
            if (f.getNames().contains(mScriptEngineName)) {
                return f;
            }
        }
        return null;
    }

    public void setScriptEngineFactory(ScriptEngineFactory inFactory) {
        // Keeps the stored name when it is already one of the factory's aliases, so choosing the
        // current language again changes nothing and bumps no version; a null factory is ignored.
        if (inFactory != null && !inFactory.getNames().contains(mScriptEngineName)) {
            setScriptEngineName(inFactory.getNames().get(0));
        }
    }

    @Basic
    public boolean isUseScriptFile() {
        return mUseScriptFile;
    }

    public void setUseScriptFile(boolean inValue) {
        willChangeValueForProperty("useScriptFile");
        mUseScriptFile = inValue;
        didChangeValueForProperty("useScriptFile");
        scriptChanged();
    }

    @Basic
    public URI getScriptFileLocation() {
        return mScriptFileLocation;
    }

    public void setScriptFileLocation(URI inLocation) {
        willChangeValueForProperty("scriptFileLocation");
        mScriptFileLocation = inLocation;
        didChangeValueForProperty("scriptFileLocation");
        scriptChanged();
    }

    /**
     * How a relative script file is found: 0 absolute, 1 relative to the working folder, 2
     * relative to the model's file.
     */
    @Basic
    public int getScriptFileNameRoot() {
        return mScriptFileNameRoot;
    }

    public void setScriptFileNameRoot(int inRoot) {
        willChangeValueForProperty("scriptFileNameRoot");
        mScriptFileNameRoot = inRoot;
        didChangeValueForProperty("scriptFileNameRoot");
        scriptChanged();
    }

    /**
     * The script text, or the script file's contents.
     */
    public String getScript() throws IOException {
        // When the file is off, the inline text is returned even if a location is set.
        if (!mUseScriptFile) {
            return mScriptText;
        }
        if (mScriptFileLocation == null) {
            throw new IOException("No script file");
        }
        // An absolute URI becomes its file; otherwise only the path is used, which java.io.File
        // resolves against the working folder unless the next step applies.
        File file = mScriptFileLocation.isAbsolute() ? new File(mScriptFileLocation) : new File(mScriptFileLocation.getPath());
        // Only root 2 with a saved model moves a relative path: for a model at /data/m.xml and the
        // location scripts/a.groovy, resolve gives /data/scripts/a.groovy.
        if (!file.isAbsolute() && mScriptFileNameRoot == 2 && getModel().getURI() != null) {
            file = new File(getModel().getURI().resolve(mScriptFileLocation));
        }
        // Reads the whole file as UTF-8; a missing or unreadable file throws IOException to the
        // caller.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public Exception getScriptException() {
        return mScriptException;
    }

    public void setScriptException(Exception inException) {
        Exception old = mScriptException;
        mScriptException = inException;
        firePropertyChange("scriptException", old, inException);
    }

    public Date getLastCompilationTime() {
        return mLastCompilationTime;
    }

    public void setLastCompilationTime(Date inTime) {
        Date old = mLastCompilationTime;
        mLastCompilationTime = inTime;
        firePropertyChange("lastCompilationTime", old, inTime);
    }

    /**
     * Changes with each change of the script's settings and with each Compile: a conversation
     * compiles the script again for its next question when the version differs from its own.
     */
    int getScriptVersion() {
        return mScriptVersion;
    }

    void scriptChanged() {
        // Counts changes, not values, so a setting put back to its old value still gives a new
        // version.
        mScriptVersion++;
    }

    @Override
    protected DialogSession makeDialogSession(Person inSpeaker, Person inOpponent) {
        // Returns the scriptable kind of session, so the base createDialogSession gives sessions
        // that run this manager's script.
        return new ScriptableDialogSession(this, inSpeaker, inOpponent);
    }

    @Override
    public EditorPanel makeEditorPanel() {
        return new ScriptableDialogManagerEditor(this);
    }
}
