/*
 * Maps one utterance element of the classifier XML through JAXB field access. Its id is an
 * attribute, its text and speaker are child elements, and its field elements repeat, each with a
 * name attribute and the value as the element's text. getField scans that list for one named
 * value.
 */
package edu.bellalia.ict.classifier.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * An utterance of the classifier XML: its id, text, speaker, and named fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Utterance {

    /**
     * A named value of an utterance.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Field {
        @XmlAttribute
        private String name;
        @XmlValue
        private String value;

        /**
         * JAXB builds a Field through this no-argument constructor before it sets the two members.
         */
        public Field() {
        }

        public Field(String inName, String inValue) {
            name = inName;
            value = inValue;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlAttribute
    private String id;
    @XmlElement
    private String text;
    @XmlElement
    private String speaker;
    @XmlElement(name = "field")
    private List<Field> fields = new ArrayList<Field>();

    public String getId() {
        return id;
    }

    public void setId(String inID) {
        id = inID;
    }

    public String getText() {
        return text;
    }

    public void setText(String inText) {
        text = inText;
    }

    public String getSpeaker() {
        return speaker;
    }

    public void setSpeaker(String inSpeaker) {
        speaker = inSpeaker;
    }

    /**
     * Returns the live list, so changes made through it are what gets written back out.
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * The value of the first field with this name, or null.
     */
    public String getField(String inName) {
        for (Field f : fields) {
            // When names repeat, the field earliest in document order wins; a name that matches
            // nothing falls through to null.
            if (f.getName().equals(inName)) {
                return f.getValue();
            }
        }
        return null;
    }
}
