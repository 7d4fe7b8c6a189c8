/*
 * Builds header names by joining a fixed prefix, CCP- by default, to From, To, Filename, Hash and
 * Version, so one instance per prefix gives a whole matching set.
 */
package com.cg.ccp;

public class HTTPHeaderConst {

    private final String prefix;

    public HTTPHeaderConst() {
        this("CCP-");
    }

    public HTTPHeaderConst(String prefix) {
        this.prefix = prefix;
    }

    public String From() {
        return prefix + "From";
    }

    public String To() {
        return prefix + "To";
    }

    public String Filename() {
        return prefix + "Filename";
    }

    public String Hash() {
        return prefix + "Hash";
    }

    public String Version() {
        return prefix + "Version";
    }
}
