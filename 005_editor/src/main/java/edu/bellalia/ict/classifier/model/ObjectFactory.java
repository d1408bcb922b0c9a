package edu.bellalia.ict.classifier.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Makes the elements of the classifier XML.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * JAXB calls these to make each element while reading the XML.
     */
    public Database createDatabase() {
        return new Database();
    }

    public Utterance createUtterance() {
        return new Utterance();
    }
}
