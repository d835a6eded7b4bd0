package app.support;

/**
 * The base of LegacyCompatB; it adds nothing.
 */
public class SupportBase {
}
