/*
 * Stand-in for the enterprise-logging client (not available here): the
 * ATH (application transaction header) type that ApplicationRecord takes.
 * A type only; MOM never creates one.
 */
package IceATH;

public class ATH {
}
