/*
 * Declares one shared string constant, SUCCESS, and nothing else.
 */
package com.ps.journal.net;

public class NetCode {
    public final static String SUCCESS = "00000";

}
