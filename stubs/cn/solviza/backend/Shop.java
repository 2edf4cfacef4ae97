/*
 * Part of the replacement backend server (see ReplacementServer): the shop applications, withdrawals and micro-site styles, kept in memory.
 */
package cn.solviza.backend;


public class Shop {

    final ReplacementServer server;

    public Shop(ReplacementServer server) {
        this.server = server;
    }
}
