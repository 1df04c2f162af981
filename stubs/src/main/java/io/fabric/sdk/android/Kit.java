package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's Kit (not served by any registry): the base type of the kits that
 * {@link Fabric#with} is given. Plain stand-in; no service is reached.
 */
public abstract class Kit {
}
