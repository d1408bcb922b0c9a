package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.Basic;
import javax.persistence.Transient;

/**
 * A messaging account of a person: it logs in and out for the person, has a connection state,
 * sends messages, and reports the text and script messages it receives to its listeners.
 */
public abstract class Account extends ManagedObject {

    public enum State {
        kDisconnected, kConnecting, kConnected
    }

    /**
     * Receives the messages an account gets.
     */
    public interface Listener {
        void messageReceived(Account inAccount, Message.Text inMessage);

        void commandReceived(Account inAccount, Message.Script inMessage);
    }

    private State mState = State.kDisconnected;
    private boolean mConnectOnStartup = false;
    /**
     * Copy-on-write lets a listener add or remove listeners while a message is delivered, since
     * firing walks a snapshot. The list is transient, so it is not saved.
     */
    private final transient List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    /**
     * The state is not persisted.
     */
    @Transient
    public State getState() {
        return mState;
    }

    protected void setState(State inState) {
        // The will/did pair brackets the change so observers see the property change.
        // setConnectOnStartup does the same.
        willChangeValueForProperty("state");
        mState = inState;
        didChangeValueForProperty("state");
    }

    public boolean isDisconnected() {
        return mState == State.kDisconnected;
    }

    @Basic
    public boolean isConnectOnStartup() {
        return mConnectOnStartup;
    }

    public void setConnectOnStartup(boolean inValue) {
        willChangeValueForProperty("connectOnStartup");
        mConnectOnStartup = inValue;
        didChangeValueForProperty("connectOnStartup");
    }

    @Transient
    public abstract String getDescription();

    public abstract void login(Person inPerson) throws IOException;

    public abstract void logout(Person inPerson) throws IOException;

    public abstract void send(Message inMessage) throws IOException;

    @Transient
    public abstract URI getDefaultAddress();

    public abstract boolean isAcceptableAddress(URI inAddress);

    /**
     * Both directions default to isAcceptableAddress. A subclass overrides one to limit sending in
     * that direction.
     */
    public boolean canSendFromAddress(URI inAddress) {
        return isAcceptableAddress(inAddress);
    }

    public boolean canSendToAddress(URI inAddress) {
        return isAcceptableAddress(inAddress);
    }

    /**
     * A person for a remote address this account met.
     */
    public abstract Person makePersonForURI(URI inAddress);

    /**
     * Whether the account sends to everybody on its network rather than to one address.
     */
    public boolean isBroadcasting() {
        // False unless a subclass overrides it. getDefaultPerson likewise returns null unless
        // overridden.
        return false;
    }

    /**
     * The person who stands for everybody on a broadcasting account's network.
     */
    @Transient
    public Person getDefaultPerson() {
        return null;
    }

    public void addAccountListener(Listener inListener) {
        mListeners.add(inListener);
    }

    public void removeAccountListener(Listener inListener) {
        mListeners.remove(inListener);
    }

    protected void fireMessageReceived(Message.Text inMessage) {
        for (Listener l : mListeners) {
            l.messageReceived(this, inMessage);
        }
    }

    protected void fireCommandReceived(Message.Script inMessage) {
        for (Listener l : mListeners) {
            l.commandReceived(this, inMessage);
        }
    }

    @Override
    public String toString() {
        // The account shows as its description wherever it is turned into text.
        return getDescription();
    }
}
