/*
 * Models an addressed message as a base class holding sender, recipient, reply-to address and send
 * time, plus two concrete kinds that carry either text or a script. Each kind's toString puts the
 * base's "from -> to: " header in front of its payload. The send time is set only by
 * messageWasSend.
 */
package edu.bellalia.ict.npc.editor.model;

import java.net.URI;
import java.util.Date;

/**
 * A message between addresses: a text or a script.
 */
public abstract class Message {
    private URI mFromAddress;
    private URI mToAddress;
    private URI mReplyToAddress;
    private Date mSent;

    /**
     * A text, such as a question or an answer.
     */
    public static class Text extends Message {
        private String mText;

        public String getText() {
            return mText;
        }

        public void setText(String inText) {
            mText = inText;
        }

        @Override
        public String toString() {
            // For example, text "hi" from local:a to local:b prints "local:a -> local:b: hi";
            // unset addresses and an unset text print as null.
            return super.toString() + mText;
        }
    }

    /**
     * A script to run.
     */
    public static class Script extends Message {
        private String mScript;

        public String getScript() {
            return mScript;
        }

        public void setScript(String inScript) {
            mScript = inScript;
        }

        @Override
        public String toString() {
            return super.toString() + mScript;
        }
    }

    public URI getFromAddress() {
        return mFromAddress;
    }

    public void setFromAddress(URI inFromAddress) {
        mFromAddress = inFromAddress;
    }

    public URI getToAddress() {
        return mToAddress;
    }

    public void setToAddress(URI inToAddress) {
        mToAddress = inToAddress;
    }

    public URI getReplyToAddress() {
        return mReplyToAddress;
    }

    public void setReplyToAddress(URI inReplyToAddress) {
        mReplyToAddress = inReplyToAddress;
    }

    /**
     * Marks the message as sent now.
     */
    public void messageWasSend() {
        // Each call overwrites the time with the current clock, so the last call wins.
        mSent = new Date();
    }

    @Override
    public String toString() {
        return mFromAddress + " -> " + mToAddress + ": ";
    }
}
