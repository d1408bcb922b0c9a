package edu.bellalia.ict.nl.asr.web.bbn;

import edu.bellalia.ict.nl.asr.ASRResult;
import edu.bellalia.ict.nl.vhmsg.VHBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running transcript of one BBN transaction, merged poll by poll. A reply is a JSON object
 * whose "tokens" array lists tokens {"pos", "text", "stable"} from some position on; they replace
 * the log from that position. The sentences already announced on the VH message bus are kept with
 * the recognizer, for the whole conversation: a new poller, or a poll still in flight when its
 * poller is killed, announces none of them again.
 */
public class BBNResponse {

	/** The sentences announced in a conversation. */
	static class Announcements {
		/** sentence start position to the text last sent for it */
		private final Map<Integer, String> announced = new HashMap<Integer, String>();
		/**
		 * Starts whose interp and asr-complete were sent. They are never announced again nor
		 * retracted.
		 */
		private final Set<Integer> completed = new HashSet<Integer>();
	}

	private final List<Token> log = new ArrayList<Token>();

	public static BBNResponse parseResponse(String response, BBNResponse previous) throws JSONException {
		JSONArray tokens = new JSONObject(response).getJSONArray("tokens");
		BBNResponse merged = new BBNResponse();
		// Everything from the reply's first position on is replaced. An empty reply uses
		// MAX_VALUE, so the whole previous log is kept.
		int from = tokens.length() > 0 ? tokens.getJSONObject(0).getInt("pos") : Integer.MAX_VALUE;
		if (previous != null) {
			for (Token t : previous.log) {
				// E.g. previous positions 0..4 and a reply from 3: 0..2 are kept and the reply
				// supplies 3 on.
				if (t.getPos() < from) {
					merged.log.add(t);
				}
			}
		}
		for (int i = 0; i < tokens.length(); i++) {
			JSONObject t = tokens.getJSONObject(i);
			merged.log.add(new Token(t.getInt("pos"), t.getString("text"), t.getBoolean("stable")));
		}
		return merged;
	}

	public Token getMostRecentSentenceStartFromConversationLog(boolean stableOnly) {
		// Scans from the end. stableOnly skips pending starts, giving 0 rather than a pending 3.
		for (int i = log.size() - 1; i >= 0; i--) {
			Token t = log.get(i);
			if (t.getText().equals(Token.SENTENCE_START) && (t.getStable() || !stableOnly)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Sends what changed on the VH message bus as speaker asr.getVhSpeaker(): "vrSpeech start" for
	 * a new sentence, "vrSpeech partial" while it is pending (empty once retracted), and
	 * "vrSpeech interp" then "vrSpeech asr-complete" once it is stable. Returns the sentences
	 * completed by this response, or null.
	 */
	public List<ASRResult> sendVHMessage(BBN asr, boolean pendingContentRetracted) {
		// Locking the shared announcements keeps two pollers of one recognizer from announcing a
		// sentence twice.
		synchronized (asr.announcements) {
			return sendVHMessage(asr, pendingContentRetracted, asr.announcements.announced, asr.announcements.completed);
		}
	}

	private List<ASRResult> sendVHMessage(BBN asr, boolean pendingContentRetracted, Map<Integer, String> announced, Set<Integer> completed) {
		VHBridge bus = asr.getVhBridge();
		List<ASRResult> results = null;
		Map<Integer, String> sentences = new HashMap<Integer, String>();
		List<Integer> starts = new ArrayList<Integer>();
		Set<Integer> complete = new HashSet<Integer>();
		Integer start = null;
		boolean stable = true;
		// Sentence texts are keyed by start position; tokens outside <s>..</s> are ignored.
		for (Token t : log) {
			if (t.getText().equals(Token.SENTENCE_START)) {
				start = t.getPos();
				// A sentence is stable only if its start, every word and its end are stable.
				stable = t.getStable();
				starts.add(start);
				sentences.put(start, "");
			} else if (start != null) {
				stable &= t.getStable();
				// Without </s>, a sentence is never complete, only partial.
				if (t.getText().equals(Token.SENTENCE_END)) {
					if (stable) {
						complete.add(start);
					}
					start = null;
				} else {
					// Words are joined by single spaces; trim drops the space before the first
					// word.
					sentences.put(start, (sentences.get(start) + " " + t.getText()).trim());
				}
			}
		}
		// A start announced earlier but absent now was retracted. An empty partial clears it,
		// unless it was already completed.
		if (pendingContentRetracted) {
			for (Integer gone : new ArrayList<Integer>(announced.keySet())) {
				if (!sentences.containsKey(gone) && !completed.contains(gone)) {
					bus.send("vrSpeech", "partial " + utteranceId(asr, gone) + " 1 1.0 normal");
					announced.remove(gone);
				}
			}
		}
		for (Integer s : starts) {
			String id = utteranceId(asr, s);
			String text = sentences.get(s);
			// start is sent once per position for the whole conversation.
			if (!announced.containsKey(s)) {
				bus.send("vrSpeech", "start " + id + " " + asr.getVhSpeaker());
				// Empty text is recorded, so the first non-empty pending text differs and gets a
				// partial.
				announced.put(s, "");
			}
			// completed.add is false for a finished sentence, so interp and asr-complete go out
			// once.
			if (complete.contains(s) && completed.add(s)) {
				bus.send("vrSpeech", "interp " + id + " 1 1.0 normal " + text);
				bus.send("vrSpeech", "asr-complete " + id);
				if (results == null) {
					results = new ArrayList<ASRResult>();
				}
				// The rank counts the sentences completed in this response; the score is always
				// 1.0.
				results.add(new ASRResult(text, results.size(), 1.0f, asr.getID()));
			} else if (!complete.contains(s) && !text.equals(announced.get(s))) {
				bus.send("vrSpeech", "partial " + id + " 1 1.0 normal " + text);
				announced.put(s, text);
			}
		}
		return results;
	}

	private static String utteranceId(BBN asr, int sentenceStart) {
		// E.g. BBN-3 for the sentence starting at position 3.
		return asr.getID() + "-" + sentenceStart;
	}
}
