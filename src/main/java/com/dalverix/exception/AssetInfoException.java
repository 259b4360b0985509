/*
 * Checked DalverixException subtype; only the implicit constructor exists, so it carries no
 * message or cause.
 */
package com.dalverix.exception;

public class AssetInfoException extends DalverixException {

}
