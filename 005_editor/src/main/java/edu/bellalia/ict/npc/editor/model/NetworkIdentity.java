package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;
import com.leuski.af.model.ManagedObjectContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of one person, kept in a managed object context of their own, since they are saved
 * in a file of their own.
 */
public class NetworkIdentity extends ManagedObject {
    private final ManagedObjectContext mContext = new ManagedObjectContext();
    private final List<Account> mAccounts = createObservableList(new ArrayList<Account>(), "accounts");

    public NetworkIdentity() {
        // The identity registers itself in its own context at construction and processes the
        // pending insertion right away.
        mContext.insertObject(this);
        mContext.processPendingChanges();
    }

    public List<Account> getAccounts() {
        return mAccounts;
    }
}
