/*
 * Editable, persistable category of dialog tokens: it holds an ID, a name, a description, a set of
 * boolean flags and the list of tokens it owns. The flags cover classifier use, read-only, the
 * answer and question roles, column visibility and editing permissions. Each setter compares the
 * new value with the current one. Only when they differ does it put the assignment between
 * willChangeValueForProperty and didChangeValueForProperty with the matching key, so setting the
 * same value again raises no notice. The writable flag has no field of its own and is read and
 * written through readOnly. Tokens are found by a linear scan of the list, by name or by ID.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.DependentProperties;
import com.leuski.af.model.ManagedObject;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.Token;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class EditorCategory extends ManagedObject implements Category {
    /**
     * Property keys passed to the change notices; each equals the bean name of the flag it
     * reports, without the is/set prefix.
     */
    public static final String kPropertyReadOnly = "readOnly";
    public static final String kPropertyWritable = "writable";
    public static final String kPropertyAnswerCategory = "answerCategory";
    public static final String kPropertyQuestionCategory =
        "questionCategory";
    public static final String kPropertyAnswerColumnVisible =
        "answerColumnVisible";
    public static final String kPropertyQuestionColumnVisible =
        "questionColumnVisible";
    public static final String kPropertyAnswerEditingAllowed =
        "answerEditingAllowed";
    public static final String kPropertyQuestionEditingAllowed =
        "questionEditingAllowed";
    public static final String kPropertyClassifierCategory =
        "classifierCategory";

    public static final String kPropertyChatEditingAllowed =
        "chatEditingAllowed";


    /**
     * Defaults: not a classifier category, not read-only, used for both answers and questions with
     * both columns shown and editable, and chat editing off.
     */
    private boolean mClassifierCategory = false;
    private boolean mReadOnly = false;

    private boolean mAnswerCategory = true;
    private boolean mQuestionCategory = true;
    private boolean mAnswerColumnVisible = true;
    private boolean mQuestionColumnVisible = true;
    private boolean mAnswerEditingAllowed = true;
    private boolean mQuestionEditingAllowed = true;
    private boolean mChatEditingAllowed = false;


    private String mDescription;
    private String mID;
    private String mName;
    /**
     * Built once by createObservableList under the key "tokens". getTokens hands out this same
     * list, so callers add or remove tokens through it; there is no setter.
     */
    private List<Token> mTokens =
        createObservableList(new ArrayList<Token>(), "tokens");

    /**
     * The name is set before the ID, both through their setters, so each assignment that changes a
     * value also raises its notice during construction.
     */
    public EditorCategory(String inID, String inName) {
        setName(inName);
        setID(inID);
    }

    /**
     * Takes a fresh ID from Misc.uniqueID and leaves the name null, so toString returns null until
     * a name is set.
     */
    public EditorCategory() {
        this(Misc.uniqueID(), null);
    }

    @Basic
    public boolean isClassifierCategory() {
        return mClassifierCategory;
    }

    public void setClassifierCategory(boolean inValue) {
        if (mClassifierCategory != inValue) {
            willChangeValueForProperty(kPropertyClassifierCategory);
            mClassifierCategory = inValue;
            didChangeValueForProperty(kPropertyClassifierCategory);
        }
    }

    /**
     * readOnly is the only stored source of writable, so the annotation names writable as
     * depending on this property.
     */
    @Basic
    @DependentProperties(kPropertyWritable)
    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean inValue) {
        if (mReadOnly != inValue) {
            willChangeValueForProperty(kPropertyReadOnly);
            mReadOnly = inValue;
            didChangeValueForProperty(kPropertyReadOnly);
        }
    }

    @Basic
    @Transient
    public boolean isWritable() {
        return !isReadOnly();
    }

    /**
     * Delegates to setReadOnly, so notices fire under the readOnly key; setWritable(true) on a
     * category that is already writable changes nothing.
     */
    public void setWritable(boolean inWritable) {
        setReadOnly(!inWritable);
    }

    @Basic
    public boolean isAnswerCategory() {
        return mAnswerCategory;
    }

    public void setAnswerCategory(boolean inValue) {
        if (mAnswerCategory != inValue) {
            willChangeValueForProperty(kPropertyAnswerCategory);
            mAnswerCategory = inValue;
            didChangeValueForProperty(kPropertyAnswerCategory);
        }
    }

    @Basic
    public boolean isQuestionCategory() {
        return mQuestionCategory;
    }

    public void setQuestionCategory(boolean inValue) {
        if (mQuestionCategory != inValue) {
            willChangeValueForProperty(kPropertyQuestionCategory);
            mQuestionCategory = inValue;
            didChangeValueForProperty(kPropertyQuestionCategory);
        }
    }

    @Basic
    public boolean isAnswerColumnVisible() {
        return mAnswerColumnVisible;
    }

    public void setAnswerColumnVisible(boolean inValue) {
        if (mAnswerColumnVisible != inValue) {
            willChangeValueForProperty(kPropertyAnswerColumnVisible);
            mAnswerColumnVisible = inValue;
            didChangeValueForProperty(kPropertyAnswerColumnVisible);
        }
    }

    @Basic
    public boolean isQuestionColumnVisible() {
        return mQuestionColumnVisible;
    }

    public void setQuestionColumnVisible(boolean inValue) {
        if (mQuestionColumnVisible != inValue) {
            willChangeValueForProperty(kPropertyQuestionColumnVisible);
            mQuestionColumnVisible = inValue;
            didChangeValueForProperty(kPropertyQuestionColumnVisible);
        }
    }

    @Basic
    public boolean isAnswerEditingAllowed() {
        return mAnswerEditingAllowed;
    }

    public void setAnswerEditingAllowed(boolean inValue) {
        if (mAnswerEditingAllowed != inValue) {
            willChangeValueForProperty(kPropertyAnswerEditingAllowed);
            mAnswerEditingAllowed = inValue;
            didChangeValueForProperty(kPropertyAnswerEditingAllowed);
        }
    }

    @Basic
    public boolean isQuestionEditingAllowed() {
        return mQuestionEditingAllowed;
    }

    public void setQuestionEditingAllowed(boolean inValue) {
        if (mQuestionEditingAllowed != inValue) {
            willChangeValueForProperty(kPropertyQuestionEditingAllowed);
            mQuestionEditingAllowed = inValue;
            didChangeValueForProperty(kPropertyQuestionEditingAllowed);
        }
    }

    @Basic
    public boolean isChatEditingAllowed() {
        return mChatEditingAllowed;
    }

    public void setChatEditingAllowed(boolean inValue) {
        if (mChatEditingAllowed != inValue) {
            willChangeValueForProperty(kPropertyChatEditingAllowed);
            mChatEditingAllowed = inValue;
            didChangeValueForProperty(kPropertyChatEditingAllowed);
        }
    }

    @Basic
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String inDescription) {
        if (!Misc.equals(inDescription, mDescription)) {
            willChangeValueForProperty("description");
            mDescription = inDescription;
            didChangeValueForProperty("description");
        }
    }

    @Basic
    @Override
    public String getID() {
        return mID;
    }

    public void setID(String inID) {
        if (!Misc.equals(inID, mID)) {
            willChangeValueForProperty("ID");
            mID = inID;
            didChangeValueForProperty("ID");
        }
    }

    @Basic
    @Override
    public String getName() {
        return mName;
    }

    public void setName(String inName) {
        if (!Misc.equals(inName, mName)) {
            willChangeValueForProperty("name");
            mName = inName;
            didChangeValueForProperty("name");
        }
    }

    @OneToMany(mappedBy = "category")
    @Override
    public List<Token> getTokens() {
        return mTokens;
    }

    /**
     * Returns the first token whose name equals inName, or null for null input or no match. A
     * token with a null name never matches, because String.equals(null) is false.
     */
    public Token tokenWithName(String inName) {
        if (inName == null) {
            return null;
        }
        for (Token t : getTokens()) {
            if (inName.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same scan as tokenWithName but on getID; if two tokens share an ID, the one earlier in the
     * list is returned.
     */
    @Override
    public Token tokenWithID(String inID) {
        if (inID == null) {
            return null;
        }
        for (Token t : getTokens()) {
            if (inID.equals(t.getID())) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Orders by the difference of hash codes. A null argument returns 1 and so sorts before this;
     * the same object gives 0. Example: this.hashCode() is 10 and o's is 4, so the result is 4 -
     * 10 = -6 and this sorts first.
     */
    @Override
    public int compareTo(Category o) {
        if (o == null) {
            return 1;
        }
        if (o == this) {
            return 0;
        }
        return o.hashCode() - hashCode();
    }

}
