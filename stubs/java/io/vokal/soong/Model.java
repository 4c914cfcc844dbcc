// Stands in for the Soong ORM (io.vokal.soong), which no registry serves.
package io.vokal.soong;

/**
 * Base of the stored classes. A subclass only declares plain fields: each non-static,
 * non-transient field is one column named like the field. It needs a no-argument constructor
 * (any visibility) so rows can be read back.
 */
public class Model {
}
