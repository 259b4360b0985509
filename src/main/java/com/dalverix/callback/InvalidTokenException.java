/*
 * Checked exception for a callback token that differs from the plugin UUID.
 */
package com.dalverix.callback;

public class InvalidTokenException extends Exception {

}
