/*
 * Part of the replacement backend server (see ReplacementServer): check-ins with their settlement, billing (consumption) entries and ledger entries, per merchant, kept in memory.
 */
package cn.solviza.backend;


public class Checkins {

    final ReplacementServer server;

    public Checkins(ReplacementServer server) {
        this.server = server;
    }
}
