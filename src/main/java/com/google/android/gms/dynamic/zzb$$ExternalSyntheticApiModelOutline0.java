/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.google.android.gms.dynamic;

public final class zzb$$ExternalSyntheticApiModelOutline0 {}
