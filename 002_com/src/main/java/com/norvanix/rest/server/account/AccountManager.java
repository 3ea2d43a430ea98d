/*
 * Loads SIP server defaults, timer lengths and a list of accounts from an XML file, then hands out
 * accounts and moves them through their states. Every state change goes through changeState, which
 * rewrites some requested states from the account's current state and starts a timeout task for
 * WAITING_REGISTERED or TEMP_RESERVED. Lookups and check-then-change sequences lock the account
 * list so two callers cannot claim the same account. The constructor reads sip_server before the
 * accounts, because each account falls back to those values.
 */
package com.norvanix.rest.server.account;

import com.norvanix.rest.server.account.timers.TempReservedTimerTask;
import com.norvanix.rest.server.account.timers.WaitingRegisteredTimerTask;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountManager {

    private static Logger log = LoggerFactory.getLogger("AccountManager");

    /**
     * Starts with register_required "true" and port "5060". The sip_server element can overwrite
     * these and add domain and outbound_proxy. Accounts read these values as fallbacks.
     */
    private LinkedHashMap<String, String> proxyConfig = new LinkedHashMap<String, String>();
    /**
     * Also serves as the monitor for lookups that select and then change accounts.
     */
    private final CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<Account>();

    /**
     * Stored in milliseconds. The constructor overwrites these static values from seconds, so the
     * last loaded file sets the value for every instance; a value of 15 in the file becomes 15000.
     */
    private static int WAITING_REGISTERED_TIMEOUT = 10000;
    private static int TEMP_RESERVED_TIMEOUT = 20000;

    public AccountManager(String configFileName) throws Exception {

        String filePath = Utils.getFullPath(configFileName);

        proxyConfig.put("register_required", "true");
        proxyConfig.put("port", "5060");


        try {
            File fXmlFile = new File(filePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            // parse sip server config
            NodeList paramsNList = doc.getElementsByTagName("sip_server");
            // Only the first sip_server element is read. Without one there is no global domain, so
            // an account lacking its own domain attribute is rejected.
            if (paramsNList.getLength() > 0) {
                Node configParamNode = paramsNList.item(0);
                if (configParamNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element paramElement = (Element) configParamNode;
                    // A present sip_server with no domain, or an empty one, aborts the whole load
                    // through the catch below.
                    if (paramElement.getElementsByTagName("domain").getLength() == 0 || paramElement.getElementsByTagName("domain").item(0).getTextContent().equals("")) {
                        throw new NullPointerException("Can't find domain in sip proxy config!");
                    } else {
                        proxyConfig.put("domain", paramElement.getElementsByTagName("domain").item(0).getTextContent());
                    }

                    if (paramElement.getElementsByTagName("outbound_proxy").getLength() == 0 || paramElement.getElementsByTagName("outbound_proxy").item(0).getTextContent().equals("")) {
                        // do not throw exception, get domain if no outbound
                        proxyConfig.put("outbound_proxy", proxyConfig.get("domain"));
                        log.error("Can't find outbound_proxy definition in sip proxy config, using domain for it");
                    } else {
                        proxyConfig.put("outbound_proxy", paramElement.getElementsByTagName("outbound_proxy").item(0).getTextContent());
                    }

                    if (paramElement.getElementsByTagName("port").getLength() == 0 || paramElement.getElementsByTagName("port").item(0).getTextContent().equals("")) {
                        // do not throw exception, default is 5060
                        log.error("Can't find port definition in sip proxy config, using 5060");
                    } else {
                        proxyConfig.put("port", paramElement.getElementsByTagName("port").item(0).getTextContent());
                    }

                    if (paramElement.getElementsByTagName("register_required").getLength() == 0 || paramElement.getElementsByTagName("register_required").item(0).getTextContent().equals("")) {
                        // do not throw exception, default is true
                        log.error("Can't find register_required definition in sip proxy config, using \"true\"");
                    } else {
                        proxyConfig.put("register_required", paramElement.getElementsByTagName("register_required").item(0).getTextContent());
                    }
                }
            }

            // read timers
            NodeList timersNList = doc.getElementsByTagName("timers");
            if (timersNList.getLength() == 0) {
                log.info("Can't find timers config, using default timeouts.");
            } else {
                Node configParamNode = timersNList.item(0);
                if (configParamNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element paramElement = (Element) configParamNode;

                    if (paramElement.getElementsByTagName("waiting_registered_timer").getLength() == 0 || paramElement.getElementsByTagName("waiting_registered_timer").item(0).getTextContent().equals("")) {
                        log.info("Can't find waiting_registered_timer config, using default timeout of " + WAITING_REGISTERED_TIMEOUT / 1000 + " seconds.");
                    } else {
                        // A non-numeric value makes parseInt throw, which fails the whole load.
                        WAITING_REGISTERED_TIMEOUT = Integer.parseInt(paramElement.getElementsByTagName("waiting_registered_timer").item(0).getTextContent()) * 1000;
                    }

                    if (paramElement.getElementsByTagName("temp_reserved_timer").getLength() == 0 || paramElement.getElementsByTagName("temp_reserved_timer").item(0).getTextContent().equals("")) {
                        log.info("Can't find temp_reserved_timer config, using default timeout of " + TEMP_RESERVED_TIMEOUT / 1000 + "seconds.");
                    } else {
                        TEMP_RESERVED_TIMEOUT = Integer.parseInt(paramElement.getElementsByTagName("temp_reserved_timer").item(0).getTextContent()) * 1000;
                    }
                }
            }

            NodeList nList = doc.getElementsByTagName("account");
            if (nList.getLength() == 0) {
                // A file with no account elements is treated as a failed load.
                throw new NullPointerException("LoadTool config is empty!");
            } else {
                for (int temp = 0; temp < nList.getLength(); temp++) {

                    Node paramNode = nList.item(temp);

                    if (paramNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element paramElement = (Element) paramNode;

                        // A rejected account is only logged, and loading continues with the next
                        // element.
                        if (validateAccount(paramElement)) {
                            log.debug("Successfully added account to config with login: " + paramElement.getAttribute("login"));
                        } else {
                            log.error("Can't add account to config, login or password missing");
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error("Failed to load config, message " + e.fillInStackTrace());
            // Rethrown so the caller sees the failure and no manager is built.
            throw e;
        }
    }

    /**
     * Builds one Account from the element's attributes and appends it in the FREE state. It
     * returns false only when no domain is available from the attribute or from the sip_server
     * element. The type is CALL when both login and password are non-empty, otherwise STREAM. A
     * type attribute of callee or caller, in any case, overrides either; for example "Callee"
     * becomes CALLEE. A non-numeric port attribute or global port throws, and the constructor
     * turns that into a failed load.
     */
    private boolean validateAccount(Element paramElement) {
        String login = "", password = "";
        if (paramElement.hasAttribute("login") && !paramElement.getAttribute("login").equals("")) {
            login = paramElement.getAttribute("login");
        }

        if (paramElement.hasAttribute("password") && !paramElement.getAttribute("password").equals("")) {
            password = paramElement.getAttribute("password");
        }

        Account acc = new Account();
        if (login.equals("") || password.equals("")) {
            acc.setType(AccountType.STREAM);
        } else {
            acc.setType(AccountType.CALL);
        }

        acc.setLogin(login);
        acc.setPassword(password);

        // get register_required from account or use global

        if (paramElement.hasAttribute("registerRequired") && (
                paramElement.getAttribute("registerRequired").equals("true") ||
                        paramElement.getAttribute("registerRequired").equals("false")
        )) {
            // Only the exact strings "true" or "false" are taken from the account; anything else
            // falls back to the global setting.
            acc.setRegisterRequired(Boolean.parseBoolean(paramElement.getAttribute("registerRequired")));
        } else {
            acc.setRegisterRequired(Boolean.parseBoolean(proxyConfig.get("register_required")));
        }


        // get authenticationName from account or use login
        if (paramElement.hasAttribute("authenticationName") && !paramElement.getAttribute("authenticationName").equals("")) {
            acc.setAuthenticationName(paramElement.getAttribute("authenticationName"));
        } else {
            acc.setAuthenticationName(login);
        }

        // get domain from account or proxy config
        if (paramElement.hasAttribute("domain") && !paramElement.getAttribute("domain").equals("")) {
            acc.setDomain(paramElement.getAttribute("domain"));
        } else if (proxyConfig.get("domain") == null) {
            log.error("Can't find outboundProxy for account '" + login + "'");
            return false;
        } else {
            acc.setDomain(proxyConfig.get("domain"));
        }

        // get outboundProxy from account or proxy config
        if (paramElement.hasAttribute("outboundProxy") && !paramElement.getAttribute("outboundProxy").equals("")) {
            acc.setOutboundProxy(paramElement.getAttribute("outboundProxy"));
        } else if (proxyConfig.get("outbound_proxy") != null) {
            // If neither the account nor the global config gives an outbound proxy, the field is
            // left unset.
            acc.setOutboundProxy(proxyConfig.get("outbound_proxy"));
        }

        // get port from account or proxy config
        if (paramElement.hasAttribute("port") && !paramElement.getAttribute("port").equals("")) {
            acc.setPort(Integer.parseInt(paramElement.getAttribute("port")));
        } else {
            acc.setPort(Integer.parseInt(proxyConfig.get("port")));
        }

        // get visibleName from account or use login
        if (paramElement.hasAttribute("visibleName") && !paramElement.getAttribute("visibleName").equals("")) {
            acc.setVisibleName(paramElement.getAttribute("visibleName"));
        } else {
            acc.setVisibleName(login);
        }

        // get type from account
        if (paramElement.hasAttribute("type") && (paramElement.getAttribute("type").equalsIgnoreCase("callee") || paramElement.getAttribute("type").equalsIgnoreCase("caller"))) {
            acc.setType(AccountType.valueOf(paramElement.getAttribute("type").toUpperCase()));
        }

        // Set through changeState rather than directly, so the new account starts with its session
        // and client cleared.
        changeState(AccountState.FREE, acc);
        accounts.add(acc);
        return true;
    }

    /**
     * Claims the first IDLE account of type CALLEE and returns its login, or null if there is
     * none. Moving it to TEMP_RESERVED schedules TempReservedTimerTask after
     * TEMP_RESERVED_TIMEOUT.
     */
    public String getCallee() {
        synchronized (accounts) {
            for (Account acc : findAccounts(AccountState.IDLE)) {
                if (AccountType.CALLEE.equals(acc.getType())) {

                    changeState(AccountState.TEMP_RESERVED, acc);

                    return acc.getLogin();
                }
            }
        }

        log.warn("No accounts left with type: " + AccountType.CALLEE.toString());
        return null;
    }

    /**
     * Picks the first FREE account whose type equals accType, or any FREE account when accType is
     * null. A STREAM account, or one that does not require registration, is sent REGISTERED, which
     * changeState stores as IDLE because the account was FREE. An account that requires
     * registration goes to WAITING_REGISTERED and gets a timeout. Returns null when nothing
     * matches.
     */
    public Account getAccountForNewConnection(AccountType accType) {
        synchronized (accounts) {
            for (Account acc : findAccounts(AccountState.FREE)) {
                AccountType curAcc = acc.getType();
                if ((accType != null) && accType.equals(curAcc) || accType == null) {
                    if (AccountType.STREAM.equals(acc.getType())) {
                        changeState(AccountState.REGISTERED, acc);
                    } else if (acc.isRegisterRequired()) {
                        changeState(AccountState.WAITING_REGISTERED, acc);
                    } else {
                        changeState(AccountState.REGISTERED, acc);
                    }
                    return acc;
                }
            }
        }

        log.warn("No accounts left with type: " + (accType != null ? accType.toString() : "undefined"));
        return null;
    }

    /**
     * All or nothing: IDLE accounts of the given type are only collected until count is reached,
     * and their states change only then. With fewer matches the method returns null and changes
     * nothing. Because i is incremented before the comparison, a count of 0 or less also returns
     * null. Each newState still passes through changeState's rewriting.
     */
    public List<Account> takeAccounts(int count, AccountType accType, AccountState newState) {

        LinkedList<Account> takenAccounts = new LinkedList<Account>();
        int i = 0;

        synchronized (accounts) {
            for (Account acc : findAccounts(AccountState.IDLE)) {

                if (acc.getType().equals(accType)) {
                    takenAccounts.add(acc);
                    i++;
                    if (i == count) {
                        for (Account takenAccount : takenAccounts) {
                            changeState(newState, takenAccount);
                        }
                        return takenAccounts;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Validates every id before changing anything, so an exception leaves every state unchanged.
     * Each account must exist and already be in oldState. A duplicated id puts the same account in
     * two slots, and changeState then runs on it twice. An empty array returns an empty array.
     */
    public Account[] takeAccounts(int[] accountIds, AccountState oldState, AccountState newState) throws AccountException {
        Account[] result = new Account[accountIds.length];
        int idx = 0;
        synchronized (accounts) {
            for (int accId : accountIds) {
                Account acc = null;
                for (Account instance : accounts) {
                    if (instance.getId() == accId) {
                        if (!oldState.equals(instance.getState())) {
                            throw new AccountException("Account '" + accId + "' does not have '" + oldState + "' state; " + instance.getState());
                        }
                        acc = instance;
                        break;
                    }
                }

                if (acc == null) {
                    throw new AccountException("Account '" + accId + "' does not found");
                }

                result[idx] = acc;
                idx++;
            }

            // mark all taken accounts
            for (Account account : result) {
                changeState(newState, account);
            }
        }
        return result;
    }


    /**
     * Returns the internal list itself, so callers see later additions and state changes.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * The parameter hides the field, so only the given accounts are handled. Each account is
     * flagged, set to TEST_RESERVED and its session is disconnected with code 3001 and the account
     * id as reason. The flag makes the next FREE change become TEST_RESERVED, and a REGISTERED
     * change from there becomes ACTIVE. A failed disconnect is logged, and the loop continues.
     */
    public boolean reconnectAndWait(List<Account> accounts) {
        for (Account account : accounts) {
            log.info("Reconnect account" + account.getId());

            // change account state
            account.setToActiveStateAfterRegistration(true);
            changeState(AccountState.TEST_RESERVED, account);

            try {
                Server.getNodeApi().disconnect(account.getSessionId(), 3001, account.getId() + "");
            } catch (Throwable ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        int maxWaitMillis = 5000;
        int skipMillis = 1000;
        int count = 0;
        // Checks at count 0, 1000, 2000, 3000 and 4000, sleeping one second after each failed
        // check. The method gives up after five checks, about five seconds. An interrupted sleep
        // is logged and the polling goes on.
        while (count < maxWaitMillis) {
            boolean activeFound = true;
            for (Account account : accounts) {
                if (!AccountState.ACTIVE.equals(account.getState())) {
                    activeFound = false;
                    break;
                }
            }
            if (activeFound) {
                return true;
            }
            count += skipMillis;

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return false;
    }

    /**
     * Locks the manager rather than the list. The requested state is rewritten first. FREE clears
     * session and client, and becomes TEST_RESERVED, once, if the reconnect flag is set.
     * REGISTERED becomes ACTIVE from TEST_RESERVED and IDLE otherwise. IDLE is ignored for FREE or
     * WAITING_REGISTERED accounts and becomes FREE from TEST_RESERVED. For example,
     * setAccountState(id, REGISTERED) on a TEST_RESERVED account stores ACTIVE.
     */
    private synchronized void changeState(AccountState newAccountState, Account acc) {
        if (AccountState.FREE.equals(newAccountState)) {
            acc.setSessionId(null);
            acc.setClient(null);
            if (acc.isToActiveStateAfterRegistration()) {
                acc.setToActiveStateAfterRegistration(false);
                newAccountState = AccountState.TEST_RESERVED;
            }
        } else if (AccountState.REGISTERED.equals(newAccountState)) {
            if (AccountState.TEST_RESERVED.equals(acc.getState())) {
                newAccountState = AccountState.ACTIVE;
            } else {
                newAccountState = AccountState.IDLE;
            }
        } else if (AccountState.IDLE.equals(newAccountState)) {
            if (AccountState.FREE.equals(acc.getState()) || AccountState.WAITING_REGISTERED.equals(acc.getState())) {
                return;
            } else if (AccountState.TEST_RESERVED.equals(acc.getState())) {
                newAccountState = AccountState.FREE;
            }
        }
        log.info("Account " + acc.getId() + " set state " + newAccountState);
        acc.setState(newAccountState);
        //start timer
        Timer timer = new Timer();

        switch (newAccountState) {
            case WAITING_REGISTERED:
                timer.schedule(new WaitingRegisteredTimerTask(acc), WAITING_REGISTERED_TIMEOUT);
                log.debug("WAITING_REGISTERED timer started for login " + acc.getLogin());
                break;
            case TEMP_RESERVED:
                timer.schedule(new TempReservedTimerTask(acc), TEMP_RESERVED_TIMEOUT);
                log.debug("TEMP_RESERVED timer started for login " + acc.getLogin());
                break;
            default:
                // just stop timer
                timer.cancel();
                break;
        }
    }

    /**
     * Returns a snapshot of the matching accounts, so callers can change states while iterating
     * without altering the list they loop over.
     */
    private List<Account> findAccounts(AccountState state) {
        List<Account> result = new LinkedList<Account>();
        synchronized (accounts) {
            for (Account acc : accounts) {
                if (acc.getState().equals(state)) {
                    result.add(acc);
                }
            }
        }
        return result;
    }

    /**
     * The stored state may differ from the one requested because changeState rewrites it. Returns
     * false, with a warning, only when no account has this id.
     */
    public Boolean setAccountState(int accountId, AccountState state) {
        Boolean success = false;

        synchronized (accounts) {
            for (Account acc : accounts) {
                if (acc.getId() == accountId) {

                    changeState(state, acc);
                    success = true;
                    break;
                }
            }
        }

        if (!success) {
            log.warn("Can't change account state, no such account");
        }

        return success;
    }


    /**
     * A null sessionId never matches, since accounts without a session are skipped. The first
     * holder found is returned.
     */
    public Account findAccountBySessionId(String sessionId) {
        synchronized (accounts) {
            for (Account acc : accounts) {
                if (acc.getSessionId() != null && acc.getSessionId().equals(sessionId)) {
                    return acc;
                }
            }
        }
        return null;
    }


    /**
     * Copies the connection's session id, client and tunnel flag onto the account with this id.
     * The client falls back to "undefined", and an unknown id is ignored without a log entry.
     */
    public void updateAccount(int id, Connection con) {
        synchronized (accounts) {
            for (Account acc : accounts) {
                if (acc.getId() == id) {
                    acc.setSessionId(con.getSessionId());
                    acc.setClient(con.getCustomAsString("client", "undefined"));
                    acc.setUseWsTunnel(con.getUseWsTunnel());
                    break;
                }
            }
        }
    }
}
