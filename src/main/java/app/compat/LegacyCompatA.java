/*
 * Deprecated empty subclass that keeps CompatBase reachable under app.compat.
 */
package app.compat;

@Deprecated
public class LegacyCompatA extends app.core.CompatBase {}
