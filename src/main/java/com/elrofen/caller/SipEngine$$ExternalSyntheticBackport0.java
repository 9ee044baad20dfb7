/*
 * Declares an empty final class in the caller package, with no fields, methods or behavior.
 */
package com.elrofen.caller;

public final class SipEngine$$ExternalSyntheticBackport0 {}
