/*
 * When its timer fires, moves an account from TEMP_RESERVED back to IDLE; an account already in
 * any other state is left as is and only logged.
 */
package com.norvanix.rest.server.account.timers;

import com.norvanix.rest.server.account.Account;
import com.norvanix.rest.server.account.AccountState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempReservedTimerTask extends AbstractTimerTask {
    private static Logger log = LoggerFactory.getLogger("TempReservedTimerTask");

    public TempReservedTimerTask(Account account) {
        super(account);
    }

    @Override
    public void changeState() {
        // Checking the state first keeps the timer from overwriting a transition that happened
        // before it fired.
        if (account.getState().equals(AccountState.TEMP_RESERVED)) {
            account.setState(AccountState.IDLE);
            log.debug("Change state for login " + account.getLogin() + " to IDLE");
        } else {
            log.debug("State for login " + account.getLogin() + " already changed to " + account.getState());
        }
    }
}
