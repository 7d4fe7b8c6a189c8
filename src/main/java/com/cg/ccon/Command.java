/*
 * Lists the request commands; toString renders each as a query fragment, for example hello becomes
 * command=hello&request=send.
 */
package com.cg.ccon;

public enum Command {

    checkVersion,
    confirmFile,
    getProfiles,
    listAvailable,
    pollFile,
    Receive,
    hello;

    public static String command() {
        return "command=";
    }

    @Override
    public String toString() {
        return command() + name() + "&request=send";
    }
}
