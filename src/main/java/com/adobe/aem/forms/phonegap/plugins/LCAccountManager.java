/*
 * Stores a username, an encrypted password and other key/value pairs in an Android AccountManager
 * account of a caller-given type, as a Cordova plugin. execute dispatches the get, set and remove
 * actions, reads their string arguments from the JSON array and sends the PluginResult each
 * returns; a JSON error yields JSON_EXCEPTION. myKeychainAccount holds the account in use across
 * calls: getValueForKey looks it up when unset, setValueForKey creates or replaces it when the
 * username is set, and removeValueForKey clears it. The password and other keys can be set only
 * once an account exists, so the username has to be set first.
 */
package com.adobe.aem.forms.phonegap.plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;

import com.adobe.aem.forms.common.SimpleCryptoHelper;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LCAccountManager extends CordovaPlugin {
    /**
     * Account reused across calls; null until looked up or created, and set back to null when the
     * username is removed.
     */
    private Account myKeychainAccount;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean result = false;
        try {
            PluginResult pluginResult = null;
            if ("getForKey".equals(action)) {
                pluginResult = getValueForKey(args.getString(0), args.getString(1));
                result = true;
            } else if ("setForKey".equals(action)) {
                pluginResult = setValueForKey(args.getString(0), args.getString(1), args.getString(2));
                result = true;
            } else if ("removeForKey".equals(action)) {
                pluginResult = removeValueForKey(args.getString(0), args.getString(1));
                result = true;
            } else {
                // An unknown action gets INVALID_ACTION, and execute returns false.
                pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION, "");
                result = false;
            }
            callbackContext.sendPluginResult(pluginResult);
            return result;
        } catch (JSONException e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            callbackContext.sendPluginResult(pluginResult);
            return false;
        }
    }

    /**
     * Returns the account name for "username", the decrypted password for "password" and user data
     * for any other key; a null value gives ERROR with a fixed message instead of the value.
     */
    public PluginResult getValueForKey(String key, String accountType) {
        String value = null;
        PluginResult.Status status = PluginResult.Status.ERROR;
        AccountManager accountManager = AccountManager.get(cordova.getActivity().getApplicationContext());

        // With several accounts of the type, the last one listed is used; once set, the cached
        // account is used whatever accountType later calls pass.
        if (myKeychainAccount == null) {
            Account[] accounts = accountManager.getAccountsByType(accountType);
            if (accounts.length != 0) {
                myKeychainAccount = accounts[accounts.length - 1];
            }
        }

        if (myKeychainAccount != null) {
            if ("password".equals(key)) {
                value = accountManager.getPassword(myKeychainAccount);
                if (value != null) {
                    // If decryption yields null, the value stays null and the caller gets the
                    // ERROR result.
                    value = SimpleCryptoHelper.decrypt(value, cordova.getActivity());
                }
            } else  if ("username".equals(key)) {
                value = myKeychainAccount.name;
            } else {
                value = accountManager.getUserData(myKeychainAccount, key);
            }
        } 
        if (value != null){
            status = PluginResult.Status.OK;
        }
        else 
            value = "No credentials stored in keychain";
        return new PluginResult(status, value);
    }

    /**
     * Only the status matters to the caller, since the message is always empty.
     */
    private PluginResult setValueForKey(String key, String value, String accountType) {
        PluginResult.Status status = PluginResult.Status.OK;
        AccountManager accountManager = AccountManager.get(cordova.getActivity().getApplicationContext());
        if ("username".equals(key) ) {
            try{
                if (myKeychainAccount == null) {
                    myKeychainAccount = new Account(value, accountType);
                    // A SecurityException from creating the account is turned into an ERROR
                    // status, though the field has already been set to the new account.
                    accountManager.addAccountExplicitly(myKeychainAccount, "dummy", null);
                } else {
                    // The same name does nothing; a new name first removes the first account of
                    // the type, which completes later on the UI thread, then adds the new account.
                    if (!myKeychainAccount.name.equals(value))  {
                        removeValueForKey(key, accountType);
                        myKeychainAccount = new Account(value, accountType);
                        accountManager.addAccountExplicitly(myKeychainAccount, "dummy", null);
                    }
                }
            } catch(SecurityException e) {
                status = PluginResult.Status.ERROR;

            }

        } else if ("password".equals(key)) {
            // A password is stored only after SimpleCryptoHelper.encrypt returns non-null, and
            // only when an account exists.
            if (myKeychainAccount != null) {
                String encryptedPassword = SimpleCryptoHelper.encrypt(value, cordova.getActivity());
                if (encryptedPassword != null) {
                    accountManager.setPassword(myKeychainAccount, encryptedPassword);
                } else {
                    status = PluginResult.Status.ERROR;
                }
            } else {
                status = PluginResult.Status.ERROR;
            }
        } else {
            if (myKeychainAccount != null) {
                // Other keys become user data on the account and give ERROR when no account
                // exists.
                accountManager.setUserData(myKeychainAccount, key, value);
            }
            else {
                status = PluginResult.Status.ERROR;
            }
        }
        return new PluginResult(status, "");
    }

    /**
     * Only the "username" key removes anything; any other key returns OK without changing
     * anything.
     */
    private PluginResult removeValueForKey(String key, final String accountType) {
        PluginResult.Status status = PluginResult.Status.OK;
        final AccountManager accountManager = AccountManager.get(cordova.getActivity().getApplicationContext());
        if ("username".equals(key)) {
            try{
                // The removal is posted to the UI thread, and OK is returned before it completes.
                // The Handler created there runs the callback on that thread. The accounts are
                // listed now, so an account added after this call is not the one removed.
                final Account[] accounts = accountManager.getAccountsByType(accountType);
                cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                                @Override
                                public void run(AccountManagerFuture<Boolean> future) {
                                    try {
                                        // getResult raises any failure of the removal, which is
                                        // only logged, since OK was already returned.
                                        future.getResult();
                                    } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            if (accounts.length != 0) {
                                // Only the first account of the type is removed, while
                                // getValueForKey picks the last one listed.
                                accountManager.removeAccount(accounts[0], callback,
                                        new Handler());
                            }
                        }
                    });
                // The field is cleared at once, so the next get lists the accounts again and may
                // still find the one being removed.
                myKeychainAccount = null;
            } catch(SecurityException e) {
                status = PluginResult.Status.ERROR;

            }
        }
        return new PluginResult(status, "");
    }
}
