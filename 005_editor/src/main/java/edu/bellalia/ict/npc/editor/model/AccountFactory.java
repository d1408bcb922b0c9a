package edu.bellalia.ict.npc.editor.model;

import com.leuski.util.ServiceFactory;

/**
 * Looks up the providers of the account types (META-INF/services).
 */
public class AccountFactory extends ServiceFactory<AccountFactory.AccountProvider> {

    /**
     * Makes accounts of one type; its text names the type in the new account dialog.
     */
    public static abstract class AccountProvider extends ServiceFactory.AbstractSingleServiceProvider<Account> {
    }

    private static AccountFactory sFactory;

    /**
     * Synchronized so that concurrent first calls share one lazily made factory.
     */
    public static synchronized AccountFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new AccountFactory();
        }
        return sFactory;
    }

    /**
     * Public, so factories other than the shared default can be made.
     */
    public AccountFactory() {
        super(AccountProvider.class);
    }
}
