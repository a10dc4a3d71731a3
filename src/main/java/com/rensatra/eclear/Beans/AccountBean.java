/*
 * A mutable holder for an account number and name, filled either through the two-argument
 * constructor or through the setters.
 */
package com.rensatra.eclear.Beans;

/**
 * One trading account of the user: its number and its name.
 */
public class AccountBean {
    private String accountNo;
    private String accountName;

    /**
     * Leaves both fields null until the setters are called.
     */
    public AccountBean() {
    }

    public AccountBean(String accountNo, String accountName) {
        this.accountNo = accountNo;
        this.accountName = accountName;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
