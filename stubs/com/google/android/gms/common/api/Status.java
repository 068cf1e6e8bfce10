// Compile-only stand-in for an outside library's API status (dead path in this app).
package com.google.android.gms.common.api;

public class Status {
}
