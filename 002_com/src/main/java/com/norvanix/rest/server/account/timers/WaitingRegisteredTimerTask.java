/*
 * When its timer fires, moves an account from WAITING_REGISTERED to FREE; an account already in
 * any other state is left as is and only logged.
 */
package com.norvanix.rest.server.account.timers;

import com.norvanix.rest.server.account.Account;
import com.norvanix.rest.server.account.AccountState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingRegisteredTimerTask extends AbstractTimerTask {
    private static Logger log = LoggerFactory.getLogger("WaitingRegisteredTimerTask");

    public WaitingRegisteredTimerTask(Account account) {
        super(account);
    }

    @Override
    public void changeState() {
        // Checking the state first keeps the timer from overwriting a transition that happened
        // before it fired.
        if (account.getState().equals(AccountState.WAITING_REGISTERED)) {
            account.setState(AccountState.FREE);
            log.debug("Change state for login " + account.getLogin() + " to FREE");
        } else {
            log.debug("State for login " + account.getLogin() + " already changed to " + account.getState());
        }
    }
}
