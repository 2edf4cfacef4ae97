/*
 * Part of the replacement backend server (see ReplacementServer): songs and their files, the inns and their locations, and the web pages the app's web views load, kept in memory.
 */
package cn.solviza.backend;


public class Places {

    final ReplacementServer server;

    public Places(ReplacementServer server) {
        this.server = server;
    }
}
