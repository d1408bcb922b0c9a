/*
 * Holds the classifier parameters for one sender and addressee pair as a double array that is
 * copied on both set and get, so no caller can change the stored values in place. The nested
 * UtteranceList collects question utterances in insertion order. It can also narrow a link map to
 * those utterances while keeping that order.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search parameters (the classifier's features) for questions from a sender to an addressee.
 */
public class SearcherSession extends ManagedObject {

    /**
     * Question utterances for training and testing, each standing for itself.
     */
    public static class UtteranceList {
        /**
         * Plain, unobserved list. add is package-private, so entries come only from code in this
         * package, such as SearcherSessionBuilder.
         */
        private final List<EditorUtterance> mUtterances = new ArrayList<EditorUtterance>();

        public static UtteranceList newQuestionList() {
            return new UtteranceList();
        }

        void add(EditorUtterance inUtterance) {
            mUtterances.add(inUtterance);
        }

        public List<EditorUtterance> getExpandedUtterances() {
            return mUtterances;
        }

        /**
         * The links of the listed utterances.
         */
        public <T> Map<EditorUtterance, Set<T>> expandLinkMap(Map<EditorUtterance, Set<T>> inLinks) {
            Map<EditorUtterance, Set<T>> map = new LinkedHashMap<EditorUtterance, Set<T>>();
            for (EditorUtterance u : mUtterances) {
                if (inLinks.containsKey(u)) {
                    // Utterances missing from the input map are dropped rather than given empty
                    // sets. The sets themselves are shared with the input map, not copied.
                    map.put(u, inLinks.get(u));
                }
            }
            return map;
        }
    }

    private final Person mSender;
    private final Person mAddressee;
    /**
     * Starts as an empty array, so getParameters never returns null before setParameters is
     * called.
     */
    private double[] mParameters = new double[0];

    public SearcherSession(Person inSender, Person inAddressee) {
        mSender = inSender;
        mAddressee = inAddressee;
    }

    public Person getSender() {
        return mSender;
    }

    public Person getAddressee() {
        return mAddressee;
    }

    public double[] getParameters() {
        return mParameters.clone();
    }

    public void setParameters(double[] inParameters) {
        willChangeValueForProperty("parameters");
        // Cloned, so later writes to the caller's array don't change the stored parameters.
        mParameters = inParameters.clone();
        didChangeValueForProperty("parameters");
    }
}
