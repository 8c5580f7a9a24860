/*
 * Empty final class that declares no fields or methods.
 */
package com.elverio.player;

public final class ResourceGroup {
}
