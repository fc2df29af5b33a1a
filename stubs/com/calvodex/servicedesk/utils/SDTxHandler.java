// Stand-in for the service-desk platform's SDTxHandler: runs a unit of work (each DataAccess write here commits on
// its own connection).
package com.calvodex.servicedesk.utils;

public class SDTxHandler {

    public interface Transaction {
        void execute() throws Exception;
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        transaction.execute();
    }
}
