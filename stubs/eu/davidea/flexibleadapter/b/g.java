/*
 * Stand-in for FlexibleAdapter's ISectionable (5.0.0-rc3), shrunk name
 * eu.davidea.flexibleadapter.b.g: an item that knows its section header.
 * a(f) = setHeader, j() = getHeader.
 */
package eu.davidea.flexibleadapter.b;

public interface g extends e {

    void a(f header);

    f j();
}
