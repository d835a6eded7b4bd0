package app.core;

/**
 * The base of LegacyCompatA; it adds nothing.
 */
public class CompatBase {
}
