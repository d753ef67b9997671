package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A bank account given for a bonus: the account number, the bank's code (the first four digits
 * of a Venezuelan account number) and the type, 1 checking or 0 savings (-1 while none is chosen).
 */
public class BankAccount {
    public String number = "";
    public String bankCode = "";
    public int accountType = -1;
}
