/*
 * Part of the replacement backend server (see ReplacementServer): the photo editor's catalogues (label effects, web effects, animations, fonts with their files) and uploaded images, kept in memory.
 */
package cn.solviza.backend;


public class PhotoEditor {

    final ReplacementServer server;

    public PhotoEditor(ReplacementServer server) {
        this.server = server;
    }
}
