/*
 * Backend stand-in (see BackendServer): the admin and customer reports and the win/loss figures,
 * computed from the stored accounts and transactions.
 */
package backend;

class ReportApi {

    static void register(BackendServer server) {
    }
}
