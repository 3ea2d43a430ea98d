/*
 * Lazily creates a single shared facade that loads the account configuration from
 * conf/accounts.xml and forwards every account operation to the manager built from it.
 * getInstance() builds the instance on first use under the class lock. reload() can replace the
 * manager later while callers keep the same facade. All other methods delegate straight to the
 * current manager.
 */
package com.norvanix.rest.server.account;

import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountController {
    private static Logger log =LoggerFactory.getLogger("AccountController");

    /**
     * Set only once construction succeeds, so it stays null after a failed load.
     */
    private static AccountController accountController;

    private AccountManager accountManager;

    private AccountController()
    {
        // If loading fails here, construction fails so that a later getInstance() tries again.
        reload();
        if (accountManager == null) {
            throw new IllegalStateException("Cant start AccountController, failed to load config!");
        }

    }


    /**
     * Synchronized, so concurrent first calls construct at most one instance.
     */
    public static synchronized AccountController getInstance() {
        if(accountController == null)
        {
            accountController = new AccountController();
        }
        return accountController;
    }

    /**
     * When loading throws, the error is logged and the previously loaded manager, if any, is kept.
     */
    public void reload()
    {
        try {
            accountManager = new AccountManager("conf/accounts.xml");

        } catch (Exception ex)
        {
            log.error("Cant start AccountController, failed to load config!", ex);
        }
    }



    /**
     * Passing null asks the manager for the first free account of any type.
     */
    public Account getAccountForNewConnection()
    {
        return accountManager.getAccountForNewConnection(null);
    }

    public Account getAccountForNewConnection(AccountType accType) {
        log.debug("Received account type: " + accType.toString());
        return accountManager.getAccountForNewConnection(accType);
    }

    public List<Account> takeAccounts(int count, AccountType type, AccountState state) {
        return accountManager.takeAccounts(count, type, state);
    }

    public Account[] takeAccounts(int[] ids, AccountState oldState, AccountState newState) throws AccountException {
        return accountManager.takeAccounts(ids, oldState, newState);
    }

    public List<Account> getAccounts()
    {
        return accountManager.getAccounts();
    }


    public Boolean setState(int accountId, AccountState state)
    {
        return accountManager.setAccountState(accountId, state);
    }

    /**
     * Returns null when no account currently holds this session id.
     */
    public Account getAccountBySessionId(String sessionId) {
        Account account = accountManager.findAccountBySessionId(sessionId);
        if (account != null) return account;

        return null;
    }

    public void updateAccount(int id, Connection con) {
        accountManager.updateAccount(id, con);
    }

    /**
     * Reconnect websocket connections
     * @param accounts list of accounts for which must reconnect
     * @return result of reconnect, true if successful
     */
    public boolean reconnectAndWait(List<Account> accounts) {
        return accountManager.reconnectAndWait(accounts);
    }

    public String getCallee() {
        return accountManager.getCallee();
    }

}
