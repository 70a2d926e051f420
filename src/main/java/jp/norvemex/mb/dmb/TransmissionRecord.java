/*
 * Declares an empty final class with no fields or methods.
 */
package jp.norvemex.mb.dmb;

public final class TransmissionRecord {
}
