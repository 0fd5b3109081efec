/*
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.CommParameter: the link
 * parameters an audio calibration hands back and openDevice takes. The project only passes it on
 * and reads none of its members, so here it carries none.
 */
package com.landicorp.emv.comm.api;

public class CommParameter {
}
