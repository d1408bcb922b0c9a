/*
 * Editable, persistable token that belongs to at most one category and holds an ID, a name, a
 * description and a colour. Static factories build a token and insert it into a
 * ManagedObjectContext when one is given; only the AndToCategory variants also append it to the
 * category's token list. Setters raise change notices only when the value changes. The Color
 * property is transient and is persisted as a packed ARGB int through colorAsInt. Tokens order by
 * category and then by position in that category's list.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.DependentProperties;
import com.leuski.af.model.ManagedObject;
import com.leuski.af.model.ManagedObjectContext;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.Token;

import java.awt.Color;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class EditorToken extends ManagedObject implements Token {
    public static final String kPropertyColorAsInt = "colorAsInt";
    /**
     * Packed ARGB 0 with alpha on, which is fully transparent black; getColorAsInt also gives 0
     * for a null colour, so both store the same int.
     */
    private static final Color kDefaultColor = new Color(0, true);
    private Category mCategory;
    private Color mColor = kDefaultColor;
    private String mDescription;
    private String mName = "";
    private String mID = "";

    /**
     * Sets the ID, name and category but does not add the token to the category's token list; a
     * null context skips the insert.
     */
    public static EditorToken insertTokenIntoObjectContext(
    ManagedObjectContext inContext,
    Category inCategory,
    String inID,
    String inName) {
        EditorToken et = new EditorToken();
        et.setID(inID);
        et.setName(inName);
        et.setCategory(inCategory);

        if (inContext != null) {
            inContext.insertObject(et);
        }
        return et;
    }
    
    /**
     * Same as the five-argument form with a null description.
     */
    public static EditorToken 
    insertTokenIntoObjectContextAndToCategory(
            ManagedObjectContext inContext,
            Category inCategory,
            String inID,
            String inName) {
        return
          insertTokenIntoObjectContextAndToCategory(
              inContext, inCategory, inID, inName, null);
    }

    /**
     * Unlike insertTokenIntoObjectContext, this appends the token to inCategory.getTokens(), so
     * inCategory must not be null. The insert into a non-null context comes before the append.
     */
    public static EditorToken 
    insertTokenIntoObjectContextAndToCategory(
    ManagedObjectContext inContext,
    Category inCategory,
    String inID,
    String inName,
    String inDescription) {
        EditorToken et = new EditorToken();
        et.setCategory(inCategory);
        et.setID(inID);
        et.setName(inName);
        et.setDescription(inDescription);
    
        if (inContext != null) {
            inContext.insertObject(et);
        }
        inCategory.getTokens().add(et);
        return et;
    }
    
    @ManyToOne
    @Override
    public Category getCategory() {
        return mCategory;
    }

    /**
     * Compares by reference, so a distinct category object with the same ID still counts as a
     * change.
     */
    public void setCategory(Category inCategory) {
        if (inCategory != mCategory) {
            willChangeValueForProperty("category");
            mCategory = inCategory;
            didChangeValueForProperty("category");
        }
    }

    @Basic
    @Transient
    @DependentProperties(kPropertyColorAsInt)
    public Color getColor() {
        return mColor;
    }

    public void setColor(Color inColor) {
        if (!Misc.equals(inColor, mColor)) {
            willChangeValueForProperty("color");
            mColor = inColor;
            didChangeValueForProperty("color");
        }
    }

    /**
     * Persisted form of the colour: getRGB packs alpha, red, green and blue into one int. For
     * example, opaque red (255,0,0) becomes 0xFFFF0000, which is -65536.
     */
    @Basic
    public int getColorAsInt() {
        return (getColor() == null ? 0 : getColor().getRGB());
    }

    /**
     * Creates a Color with alpha, so a stored 0 reads back as the transparent default rather than
     * null.
     */
    public void setColorAsInt(int inColor) {
        setColor(new Color(inColor, true));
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
    @DependentProperties("ID")
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String inName) {
        if (!Misc.equals(inName, mName)) {
            willChangeValueForProperty("name");
            mName = inName;
            didChangeValueForProperty("name");
        }
    }

    @Basic
    @Override
    public String getID() {
        return mID;
    }

    @Override
    public void setID(String inID) {
        if (!Misc.equals(inID, mID)) {
            willChangeValueForProperty("ID");
            mID = inID;
            didChangeValueForProperty("ID");
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * o is dereferenced at once, so it must not be null. In the same category, tokens with no
     * category order by name, and otherwise by index in the category's list, found through equals;
     * indexes 2 and 5 give -3. A token without a category sorts after one that has a category.
     * Different categories fall back to Category.compareTo.
     */
    @Override
    public int compareTo(Token o) {
        if (getCategory() == o.getCategory()) {
            if (getCategory() == null) {
                return getName().compareTo(o.getName());
            } else {
                return getCategory().getTokens().indexOf(this) -
                           getCategory().getTokens().indexOf(o);
            }
        } else if (getCategory() == null) {
            return 1;
        } else if (o.getCategory() == null) {
            return -1;
        } else {
            return getCategory().compareTo(o.getCategory());
        }
    }

    /**
     * Only the exact class, the category's ID and the token's own ID count; name, colour and
     * description are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        EditorToken that = (EditorToken)o;

        if (mCategory != null ? (that.mCategory == null || !mCategory.getID().equals(
          that.mCategory.getID())) : (that.mCategory != null)) {
            return false;
        }

        if (mID != null ? !mID.equals(that.mID) : (that.mID != null)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same two fields as equals: 31 times the category-ID hash plus the token-ID hash.
     * With no category and an ID hash of h, the result is h.
     */
    @Override
    public int hashCode() {
        int result = (mCategory != null ? mCategory.getID().hashCode() : 0);
        result = (31 * result) + ((mID != null) ? mID.hashCode() : 0);
        return result;
    }
}
