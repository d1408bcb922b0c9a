/*
 * Represents a speaker whose display name is the trimmed join of first and last name, and whose
 * avatar is stored as PNG bytes but read and written as a BufferedImage. Setters notify observers
 * around each change, and the name getters and avatar data are marked as feeding the dependent
 * name and avatar properties. Each person owns a NetworkIdentity created along with it.
 * getAllAddresses lists the person's default address first, then the default addresses of that
 * identity's accounts. The default address is either the remote address given at construction or a
 * local: URI built from the name.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.DependentProperties;
import com.leuski.af.model.ManagedObject;

import edu.bellalia.ict.dialog.model.Speaker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * A speaker: first and last name, an avatar, a parent speaker, and the accounts of its network
 * identity. Its own address is local:&lt;name&gt; unless it was made for a remote address.
 */
@Entity
public class Person extends ManagedObject implements Speaker {
    private String mFirstName = "";
    private String mLastName = "";
    private byte[] mAvatarData;
    private Person mParent;
    private URI mAddress;
    private final NetworkIdentity mNetworkIdentity = new NetworkIdentity();

    public Person() {
    }

    /**
     * A person met at a remote address, which is its default address.
     */
    public Person(String inName, URI inAddress) {
        // The whole remote name goes into the last name, so getName returns it unchanged while the
        // first name stays empty.
        mLastName = inName;
        mAddress = inAddress;
    }

    @Basic
    @DependentProperties("name")
    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String inFirstName) {
        willChangeValueForProperty("firstName");
        // Null becomes empty, so getName never contains "null".
        mFirstName = inFirstName == null ? "" : inFirstName;
        didChangeValueForProperty("firstName");
    }

    @Basic
    @DependentProperties("name")
    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String inLastName) {
        willChangeValueForProperty("lastName");
        mLastName = inLastName == null ? "" : inLastName;
        didChangeValueForProperty("lastName");
    }

    @Transient
    public String getName() {
        // Trimming handles empty parts: first name "Ann" with an empty last name gives "Ann", not
        // "Ann ".
        return (mFirstName + " " + mLastName).trim();
    }

    /**
     * The avatar as PNG bytes, as it is stored.
     */
    @Basic
    @DependentProperties("avatar")
    public byte[] getAvatarData() {
        return mAvatarData;
    }

    public void setAvatarData(byte[] inAvatarData) {
        willChangeValueForProperty("avatarData");
        mAvatarData = inAvatarData;
        didChangeValueForProperty("avatarData");
    }

    @Transient
    public BufferedImage getAvatar() {
        try {
            // Unreadable bytes give null, either as ImageIO.read's own null when no reader fits or
            // through the caught IOException. A null result therefore doesn't tell apart missing
            // data and unreadable data.
            return mAvatarData == null ? null : ImageIO.read(new ByteArrayInputStream(mAvatarData));
        } catch (IOException ex) {
            return null;
        }
    }

    public void setAvatar(BufferedImage inAvatar) {
        if (inAvatar == null) {
            setAvatarData(null);
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Always re-encoded as PNG, so getAvatar later returns a newly decoded image, not the
            // object passed in.
            ImageIO.write(inAvatar, "png", out);
            setAvatarData(out.toByteArray());
        } catch (IOException ex) {
            // An encoding failure becomes an unchecked IllegalArgumentException, and the previous
            // avatar data stays in place.
            throw new IllegalArgumentException(ex);
        }
    }

    public Person getParent() {
        return mParent;
    }

    public void setParent(Person inParent) {
        willChangeValueForProperty("parent");
        mParent = inParent;
        didChangeValueForProperty("parent");
    }

    public NetworkIdentity getNetworkIdentity() {
        return mNetworkIdentity;
    }

    public URI getDefaultAddress() {
        // Characters other than letters, digits and . _ ~ - become underscores, so "Ann Lee" gives
        // local:Ann_Lee. Two persons with the same name therefore get the same local address.
        return mAddress != null ? mAddress : URI.create("local:" + getName().replaceAll("[^A-Za-z0-9._~-]", "_"));
    }

    /**
     * The default address and the default address of each account.
     */
    public Collection<URI> getAllAddresses() {
        List<URI> all = new ArrayList<URI>();
        all.add(getDefaultAddress());
        for (Account a : mNetworkIdentity.getAccounts()) {
            // Accounts with no default address are skipped. Duplicates are not removed, so the
            // returned list may repeat an address.
            if (a.getDefaultAddress() != null) {
                all.add(a.getDefaultAddress());
            }
        }
        return all;
    }

    @Override
    public String toString() {
        return getName();
    }
}
