// Stand-in for Google Play services' AccountPicker: newChooseAccountIntent returns an Intent with action
// com.google.android.gms.common.account.CHOOSE_ACCOUNT. Whatever answers it returns the picked account's
// e-mail in the "authAccount" extra, as the real chooser does. The options ride along as extras
// "allowableAccountTypes" (String[]) and "selectedAccount" (Account).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        if (options.allowableAccountTypes != null) {
            intent.putExtra("allowableAccountTypes", options.allowableAccountTypes.toArray(new String[0]));
        }
        if (options.selectedAccount != null) {
            intent.putExtra("selectedAccount", options.selectedAccount);
        }
        return intent;
    }

    public static final class AccountChooserOptions {
        private final List<String> allowableAccountTypes;
        private final Account selectedAccount;

        private AccountChooserOptions(List<String> allowableAccountTypes, Account selectedAccount) {
            this.allowableAccountTypes = allowableAccountTypes;
            this.selectedAccount = selectedAccount;
        }

        public static final class Builder {
            private List<String> allowableAccountTypes;
            private Account selectedAccount;

            public Builder() {
            }

            public Builder setAllowableAccountsTypes(List<String> types) {
                this.allowableAccountTypes = types == null ? null : new ArrayList<>(types);
                return this;
            }

            public Builder setSelectedAccount(Account account) {
                this.selectedAccount = account;
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(allowableAccountTypes, selectedAccount);
            }
        }
    }
}
