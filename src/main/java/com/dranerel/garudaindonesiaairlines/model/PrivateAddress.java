/*
 * Subclass of Address that adds nothing, so it differs from Address only by its type.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class PrivateAddress extends Address{
}
