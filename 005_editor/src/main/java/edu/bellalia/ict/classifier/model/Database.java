/*
 * JAXB root of the classifier XML: a database element whose utterance children fill one list.
 */
package edu.bellalia.ict.classifier.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The classifier XML document: a list of utterances.
 */
@XmlRootElement(name = "database")
@XmlAccessorType(XmlAccessType.FIELD)
public class Database {
    @XmlElement(name = "utterance")
    private List<Utterance> utterances = new ArrayList<Utterance>();

    /**
     * Returns the live list, so callers add or remove utterances in place.
     */
    public List<Utterance> getUtterances() {
        return utterances;
    }
}
