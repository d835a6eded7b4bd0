/*
 * Deprecated empty subclass that keeps SupportBase reachable under app.compat.
 */
package app.compat;

@Deprecated
public class LegacyCompatB extends app.support.SupportBase {}
